// Stand-in for the Kingdee Cosmic platform: a control of a form (kept by its view, keeps what plug-ins set on it)
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
	protected String key;
	protected IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	/** Host action: the user clicks the control. */
	public void click() {
		EventObject evt = new EventObject(this);
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(evt);
		}
	}
}
