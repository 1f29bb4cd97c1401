// Stand-in for the Kingdee Cosmic platform: what to open (form id, custom params, show type, status, callback)
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private String formId;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new HashMap<>();
	private OperationStatus status = OperationStatus.ADDNEW;
	private CloseCallBack closeCallBack;

	/** A parameter from a map: "formId", and "customParams" (a map) if given. */
	@SuppressWarnings("unchecked")
	public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId((String) map.get("formId"));
		if (map.get("customParams") instanceof Map) {
			parameter.getCustomParams().putAll((Map<String, Object>) map.get("customParams"));
		}
		return parameter;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	/** The runtime config of the form to open. */
	public FormConfig getFormConfig() {
		return new FormConfig(formId);
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
