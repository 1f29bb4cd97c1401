// Stand-in for the Kingdee Cosmic platform: opens a bill form, new or on the bill with a given pk
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}
}
