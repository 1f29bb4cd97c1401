// Stand-in for the Kingdee Cosmic platform: hears row clicks of an entry grid
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent evt) {
	}

	default void entryRowDoubleClick(RowClickEvent evt) {
	}
}
