// Stand-in for the Kingdee Cosmic platform: horizontal alignment of a chart's legend
package kd.bos.form.chart;

public enum XAlign {
	left, center, right
}
