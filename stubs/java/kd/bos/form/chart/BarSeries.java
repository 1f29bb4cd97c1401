// Stand-in for the Kingdee Cosmic platform: a bar series of a chart; keeps what is set on it
package kd.bos.form.chart;

public class BarSeries {
	private final String name;
	private String barWidth;
	private int animationDuration;
	private String color;
	private Number[] data = new Number[0];
	private Label label;

	public BarSeries(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setBarWidth(String barWidth) {
		this.barWidth = barWidth;
	}

	public void setAnimationDuration(int animationDuration) {
		this.animationDuration = animationDuration;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Number[] getData() {
		return data.clone();
	}

	public void setData(Number[] data) {
		this.data = data == null ? new Number[0] : data.clone();
	}

	public void setLabel(Label label) {
		this.label = label;
	}
}
