// Stand-in for the Kingdee Cosmic platform: hears item clicks of a toolbar
package kd.bos.form.control.events;

public interface ItemClickListener {
	default void itemClick(ItemClickEvent evt) {
	}
}
