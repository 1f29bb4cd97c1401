// Stand-in for the Kingdee Cosmic platform: a side of a chart (margins, axis position)
package kd.bos.form.chart;

public enum Position {
	left, right, top, bottom
}
