// Stand-in for the Kingdee Cosmic platform: a grid over an entry of the model; keeps focus and column properties
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public abstract class AbstractGrid extends Control {
	private final EntryState entryState = new EntryState();
	private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

	/** The entry this grid shows; its control key. */
	public String getEntryKey() {
		return key;
	}

	public EntryState getEntryState() {
		return entryState;
	}

	public void setColumnProperty(String columnKey, String property, Object value) {
		columnProperties.computeIfAbsent(columnKey, k -> new HashMap<>()).put(property, value);
	}

	/** Host read-back: what a plug-in set on a column (null if nothing). */
	public Object getColumnProperty(String columnKey, String property) {
		Map<String, Object> m = columnProperties.get(columnKey);
		return m == null ? null : m.get(property);
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkListeners.add(listener);
	}

	/** Focuses a row; the model's current row of the entry follows the focus. */
	public void selectRows(int row) {
		entryState.setFocusRow(row);
		if (view != null && row >= 0) {
			view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
		}
	}

	/** Host action: the user clicks a row (the focus moves to it, then row-click listeners hear it). */
	public void entryRowClick(int row) {
		selectRows(row);
		RowClickEvent evt = new RowClickEvent(this);
		for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
			l.entryRowClick(evt);
		}
	}

	/** Host action: the user double-clicks a row. */
	public void entryRowDoubleClick(int row) {
		selectRows(row);
		RowClickEvent evt = new RowClickEvent(this);
		for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
			l.entryRowDoubleClick(evt);
		}
	}

	/** Host action: the user clicks the hyperlink of a column in a row (the row gets the focus first). */
	public void hyperLinkClick(String fieldName, int row) {
		selectRows(row);
		HyperLinkClickEvent evt = new HyperLinkClickEvent(this);
		for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
			l.hyperLinkClick(evt);
		}
	}
}
