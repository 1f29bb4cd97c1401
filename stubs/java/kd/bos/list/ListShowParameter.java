// Stand-in for the Kingdee Cosmic platform: opens a list (form id bos_list / bos_listf7) of the bills of an entity
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
