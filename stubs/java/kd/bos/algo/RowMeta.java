// Stand-in for the Kingdee Cosmic platform: the column names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Column names as selected (dots and aliases kept, e.g. "billentry.amount"); lookup exact, then ignoring case. */
public class RowMeta {
	private final String[] fieldNames;
	private final Map<String, Integer> exact = new HashMap<>();
	private final Map<String, Integer> lower = new HashMap<>();

	public RowMeta(String[] fieldNames) {
		this.fieldNames = fieldNames.clone();
		for (int i = 0; i < this.fieldNames.length; i++) {
			exact.putIfAbsent(this.fieldNames[i], i);
			lower.putIfAbsent(this.fieldNames[i].toLowerCase(), i);
		}
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	/** Index of the field; an unknown name is an error. */
	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	/** Index of the field, or -1 for an unknown name when {@code throwIfAbsent} is false. */
	public int getFieldIndex(String name, boolean throwIfAbsent) {
		Integer i = exact.get(name);
		if (i == null && name != null) {
			i = lower.get(name.trim().toLowerCase());
		}
		if (i == null) {
			if (throwIfAbsent) {
				throw new IllegalArgumentException("Field '" + name + "' not found in DataSet " + Arrays.toString(fieldNames));
			}
			return -1;
		}
		return i;
	}

	@Override
	public String toString() {
		return Arrays.toString(fieldNames);
	}
}
