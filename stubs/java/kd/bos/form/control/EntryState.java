// Stand-in for the Kingdee Cosmic platform: the state of an entry grid (focused row, selected rows)
package kd.bos.form.control;

public class EntryState {
	private int focusRow = -1;
	private int[] selectedRows = new int[0];

	public int getFocusRow() {
		return focusRow;
	}

	public void setFocusRow(int focusRow) {
		this.focusRow = focusRow;
	}

	public int[] getSelectedRows() {
		return selectedRows.clone();
	}

	public void setSelectedRows(int[] selectedRows) {
		this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone();
	}
}
