// Stand-in for the Kingdee Cosmic platform: the type of a chart axis
package kd.bos.form.chart;

public enum AxisType {
	category, value, time, log
}
