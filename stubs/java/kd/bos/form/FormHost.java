// Stand-in for the Kingdee Cosmic platform: the entry point of the form host (what the platform does when a user opens a form)
package kd.bos.form;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

/**
 * Opens forms as the platform does; the returned FormView is then acted on as a user would:
 * view.invokeOperation(key), view.getModel().setValue(...), grid.entryRowClick(row), grid.hyperLinkClick(field, row),
 * toolbar.itemClick(item, operation), child.returnDataToParent(data) + child.close(); and read back through
 * getNotifications(), getVisible/getEnable(key), getShownForms()/getLastShownForm(), a chart's x axes and series,
 * SessionManager.getCurrent().getView(pageId).
 */
public final class FormHost {

	private FormHost() {
	}

	/** Opens a form: new data, or the stored object when the parameter is a BillShowParameter with a pk. */
	public static FormView open(FormShowParameter parameter) {
		return FormView.open(parameter, null);
	}

	/** Opens a bill form on a stored object, in EDIT status. */
	public static FormView openBill(String formId, Object pkId) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pkId);
		parameter.setStatus(OperationStatus.EDIT);
		return open(parameter);
	}
}
