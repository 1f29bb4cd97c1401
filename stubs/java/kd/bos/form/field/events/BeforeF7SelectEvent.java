// Stand-in for the Kingdee Cosmic platform: a basedata field's F7 list is about to be shown; the source is the field's edit
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient IDataEntityProperty property;
	private final transient FormShowParameter formShowParameter;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	/** The basedata field. */
	public IDataEntityProperty getProperty() {
		return property;
	}

	/** The list to be shown (a ListShowParameter). */
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}
}
