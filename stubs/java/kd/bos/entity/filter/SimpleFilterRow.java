// Stand-in for the Kingdee Cosmic platform: one row of a filter condition (field, compare type, values, and/or).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
	private String fieldName;
	/** 比较符，QFilter 的写法：=, !=, >, >=, <, <=, in, not in, like, is null, is not null */
	private String compareType;
	private List<Object> value = new ArrayList<>();
	/** 与上一行的连接：and（缺省）或 or */
	private String logic;

	public SimpleFilterRow() {
	}

	public SimpleFilterRow(String fieldName, String compareType, Object... values) {
		this.fieldName = fieldName;
		this.compareType = compareType;
		for (Object v : values) {
			value.add(v);
		}
	}

	public String getFieldName() { return fieldName; }
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
	public String getCompareType() { return compareType; }
	public void setCompareType(String compareType) { this.compareType = compareType; }
	public List<Object> getValue() { return value; }
	public void setValue(List<Object> value) { this.value = value; }
	public String getLogic() { return logic; }
	public void setLogic(String logic) { this.logic = logic; }
}
