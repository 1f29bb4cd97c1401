// Stand-in for the Kingdee Cosmic platform: an operation of a form; the source of BeforeDoOperationEventArgs
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;

public abstract class FormOperate {
	private String operateKey;
	private IFormView view;

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/** beforeDoOperation to the view's plug-ins; unless one cancels, the platform's part (doOperate). */
	public OperationResult invokeOperation() {
		// Only beforeDoOperation reaches the plug-ins here; unlike the platform, no
		// afterDoOperation event follows the operation.
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(this);
		((FormView) view).firePlugins(p -> p.beforeDoOperation(args));
		if (args.isCancel()) {
			return new OperationResult(false);
		}
		doOperate();
		return new OperationResult(true);
	}

	/** The platform's part of the operation. */
	protected abstract void doOperate();
}
