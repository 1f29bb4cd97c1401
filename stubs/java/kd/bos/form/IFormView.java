// Stand-in for the Kingdee Cosmic platform: the view of an open form (kd.bos.mvc.form.FormView is the host's one)
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	String getPageId();

	IDataModel getModel();

	/** The control of a key as the form's metadata declares it ("controls"), or null. */
	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	/** Opens a child form (the host keeps it readable). */
	void showForm(FormShowParameter parameter);

	/** Runs an operation: beforeDoOperation to the plug-ins, then unless cancelled the platform's part. */
	OperationResult invokeOperation(String operationKey);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView(String key);
}
