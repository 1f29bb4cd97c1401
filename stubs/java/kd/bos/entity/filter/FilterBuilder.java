// Stand-in for the Kingdee Cosmic platform: turns a filter condition into a QFilter on an entity.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(FilterCondition condition) {
		this.condition = condition;
	}

	public void buildFilter() {
		qFilter = null;
		if (condition == null || condition.getFilterRow() == null) {
			return;
		}
		for (SimpleFilterRow row : condition.getFilterRow()) {
			String op = row.getCompareType();
			Object value;
			if ("in".equalsIgnoreCase(op) || "not in".equalsIgnoreCase(op)) {
				value = row.getValue();
			} else {
				value = row.getValue().isEmpty() ? null : row.getValue().get(0);
			}
			QFilter one = new QFilter(row.getFieldName(), op, value);
			if (qFilter == null) {
				qFilter = one;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				qFilter = qFilter.or(one);
			} else {
				qFilter = qFilter.and(one);
			}
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}
}
