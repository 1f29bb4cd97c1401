// Stand-in for the Kingdee Cosmic platform: hears that the user selected a tab page
package kd.bos.form.control.events;

public interface TabSelectListener {

	void tabSelected(TabSelectEvent evt);
}
