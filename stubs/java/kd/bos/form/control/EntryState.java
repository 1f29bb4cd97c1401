// Stand-in for the Kingdee Cosmic platform: the state of an entry grid (focused row)
package kd.bos.form.control;

public class EntryState {
	private int focusRow = -1;

	public int getFocusRow() {
		return focusRow;
	}

	public void setFocusRow(int focusRow) {
		this.focusRow = focusRow;
	}
}
