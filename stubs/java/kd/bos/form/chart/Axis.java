// Stand-in for the Kingdee Cosmic platform: an axis of a chart; keeps what is set on it
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Axis {
	private String name;
	private final AxisType type;
	private List<String> categorys = new ArrayList<>();
	private Position position;
	private final Map<String, Object> propValues = new HashMap<>();

	public Axis(String name, AxisType type) {
		this.name = name;
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getCategorys() {
		return categorys;
	}

	public void setCategorys(List<String> categorys) {
		this.categorys = new ArrayList<>(categorys);
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public void setPropValue(String prop, Object value) {
		propValues.put(prop, value);
	}
}
