// Stand-in for the Kingdee Cosmic platform: one error of an operation (a plain bean; the inspection log's sub-entry is written from it).
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String message;
	private String title;
	private Object pkValue;
	private Object entryPkValue;
	private String entityKey;

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	public Object getEntryPkValue() {
		return entryPkValue;
	}

	public void setEntryPkValue(Object entryPkValue) {
		this.entryPkValue = entryPkValue;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	@Override
	public String toString() {
		return "OperateErrorInfo{errorCode=" + errorCode + ", pkValue=" + pkValue + ", entryPkValue=" + entryPkValue
				+ ", entityKey=" + entityKey + ", title=" + title + ", message=" + message + "}";
	}
}
