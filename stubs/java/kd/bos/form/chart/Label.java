// Stand-in for the Kingdee Cosmic platform: the value label of a chart series
package kd.bos.form.chart;

public class Label {
	private boolean show;

	public void setShow(boolean show) {
		this.show = show;
	}
}
