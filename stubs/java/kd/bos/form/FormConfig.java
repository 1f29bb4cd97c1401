// Stand-in for the Kingdee Cosmic platform: the runtime config of a form (its application)
package kd.bos.form;

public class FormConfig {
	private final String appId;

	/** The config of a form; its app is the form number's prefix (msbd_inspectplan -> msbd), as the platform names forms. */
	public FormConfig(String formId) {
		this.appId = formId == null || formId.indexOf('_') < 0 ? formId : formId.substring(0, formId.indexOf('_'));
	}

	public String getAppId() {
		return appId;
	}
}
