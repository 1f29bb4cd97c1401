// Stand-in for the Kingdee Cosmic platform: the edit of a basedata field (its F7 list and the before-F7 listeners)
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.impl.MetaRegistry;

public class BasedataEdit extends Control {
	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	/**
	 * Host action: the user clicks the field's F7 button. The list of the field's basedata entity is prepared
	 * (form bos_listf7), the before-F7 listeners may filter it; returned as it would be shown.
	 */
	public ListShowParameter clickF7() {
		IDataEntityProperty property = MetaRegistry.require(view.getFormShowParameter().getFormId()).findProperty(key);
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(((BasedataProp) property).getBaseEntityId());
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, parameter);
		for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
			l.beforeF7Select(evt);
		}
		return parameter;
	}
}
