// Stand-in for the Kingdee Cosmic platform: the key of an application's parameters (app, org view type, account book).
package kd.bos.entity.param;

public class AppParam {
	private String appId;
	private String viewType;
	private Long actBookId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public Long getActBookId() {
		return actBookId;
	}

	public void setActBookId(Long actBookId) {
		this.actBookId = actBookId;
	}
}
