// Stand-in for the Kingdee Cosmic platform: the platform's part of an operation by its key:
// save saves the model's data, refresh reloads it and binds again, close closes the form; any other key does nothing more
package kd.bos.form.operate;

import kd.bos.mvc.form.FormView;

public class PlatformOperate extends AbstractOperate {

	public PlatformOperate(String operateKey, FormView view) {
		setOperateKey(operateKey);
		setView(view);
	}

	@Override
	protected void doOperate() {
		FormView view = (FormView) getView();
		switch (getOperateKey()) {
		case "save":
			// Only the model's data is saved here; the platform's save also runs the entity's
			// operation plug-ins and validations first.
			view.saveData();
			break;
		case "refresh":
			view.refreshData();
			break;
		case "close":
			view.close();
			break;
		default:
			break;
		}
	}
}
