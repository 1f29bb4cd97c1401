// Stand-in for the Kingdee Cosmic platform: a filter grid's condition (saved as JSON, e.g. in areajson_tag).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<SimpleFilterRow> filterRow) {
		this.filterRow = filterRow;
	}
}
