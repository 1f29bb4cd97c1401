// Stand-in for the Kingdee Cosmic platform: the open style of a form (its show type)
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.MainNewTabPage;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
