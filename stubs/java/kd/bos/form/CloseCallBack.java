// Stand-in for the Kingdee Cosmic platform: which parent plug-in hears that a child form closed, and under what action id
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
	private final String className;
	private final String actionId;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this(plugin.getClass().getName(), actionId);
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
