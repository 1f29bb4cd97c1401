// Stand-in for the Kingdee Cosmic platform: a chart control; keeps what is set on it; its x axes and series are read back
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class CustomChart extends Control {
	private final List<Axis> xAxes = new ArrayList<>();
	private final List<Axis> yAxes = new ArrayList<>();
	private final List<BarSeries> series = new ArrayList<>();
	private final Map<Position, String> margins = new EnumMap<>(Position.class);
	private final Map<String, Object> legendProps = new HashMap<>();
	private boolean showLegend;
	private XAlign legendXAlign;
	private YAlign legendYAlign;
	private boolean legendVertical;
	private boolean showTitle;
	private boolean showTooltip;

	public Axis createXAxis(String name, AxisType type) {
		Axis axis = new Axis(name, type);
		xAxes.add(axis);
		return axis;
	}

	public Axis createYAxis(String name, AxisType type) {
		Axis axis = new Axis(name, type);
		yAxes.add(axis);
		return axis;
	}

	public BarSeries createBarSeries(String name) {
		BarSeries barSeries = new BarSeries(name);
		series.add(barSeries);
		return barSeries;
	}

	public void setMargin(Position position, String value) {
		margins.put(position, value);
	}

	public void setLegendPropValue(String prop, Object value) {
		legendProps.put(prop, value);
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setLegendAlign(XAlign xAlign, YAlign yAlign) {
		this.legendXAlign = xAlign;
		this.legendYAlign = yAlign;
	}

	public void setLegendVertical(boolean legendVertical) {
		this.legendVertical = legendVertical;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public void setShowTooltip(boolean showTooltip) {
		this.showTooltip = showTooltip;
	}

	// ---- host read-back ----

	public List<Axis> getXAxes() {
		return Collections.unmodifiableList(xAxes);
	}

	/** The bar series of a name, or null. */
	public BarSeries getSeries(String name) {
		for (BarSeries s : series) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}
}
