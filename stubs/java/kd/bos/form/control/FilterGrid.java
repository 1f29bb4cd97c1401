// Stand-in for the Kingdee Cosmic platform: the filter grid control (entity, filter columns, the condition it shows and the user's one)
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterGrid extends Control {
	private String entityNumber;
	private List<Map<String, Object>> filterColumns = Collections.emptyList();
	private final FilterGridState filterGridState = new FilterGridState();

	public String getEntityNumber() {
		return entityNumber;
	}

	/** Binds the grid to an entity; its filter columns are what a plug-in sets. */
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/** The columns the user may filter on (maps with "fieldName", "caption", "type"). */
	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns == null ? Collections.<Map<String, Object>>emptyList() : new ArrayList<>(filterColumns);
	}

	/** Host read-back: the columns a plug-in set. */
	public List<Map<String, Object>> getFilterColumns() {
		return Collections.unmodifiableList(filterColumns);
	}

	/** Shows a condition in the grid; until the user changes it, it is also the grid's state. */
	public void SetValue(FilterCondition condition) {
		filterGridState.setFilterCondition(condition);
	}

	/** What the grid holds now (the condition the user entered, else the one shown). */
	public FilterGridState getFilterGridState() {
		return filterGridState;
	}

	/** Host action: the user enters a condition; each row must be on one of the grid's filter columns. */
	public void enterCondition(FilterCondition condition) {
		for (SimpleFilterRow row : condition.getFilterRow()) {
			boolean offered = false;
			for (Map<String, Object> col : filterColumns) {
				offered = offered || row.getFieldName().equals(col.get("fieldName"));
			}
			if (!offered) {
				throw new IllegalArgumentException("stand-in: filter grid " + key + " (" + entityNumber + ") has no column '"
						+ row.getFieldName() + "'");
			}
		}
		filterGridState.setFilterCondition(condition);
	}

	/** The state of a filter grid: its condition (an empty one before anything is shown or entered). */
	public static class FilterGridState {
		private FilterCondition filterCondition = new FilterCondition();

		public FilterCondition getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
		}
	}
}
