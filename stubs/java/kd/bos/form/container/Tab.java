// Stand-in for the Kingdee Cosmic platform: a tab container (its active page; the user's tab selection goes to its listeners)
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	/** Shows a tab page (the listeners do not hear it). */
	public void activeTab(String tabKey) {
		currentTab = tabKey;
	}

	/** Host action: the user selects a tab page. */
	public void selectTab(String tabKey) {
		currentTab = tabKey;
		TabSelectEvent evt = new TabSelectEvent(this, tabKey);
		for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
			l.tabSelected(evt);
		}
	}
}
