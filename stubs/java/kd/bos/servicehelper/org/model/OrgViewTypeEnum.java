// Stand-in for the Kingdee Cosmic platform: the organisation view types (only those the module names).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
	/** 核算组织 */
	IS_ACCOUNTING("10");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
