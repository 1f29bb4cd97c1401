// Stand-in for the Kingdee Cosmic platform: one row of an AlgoX data set.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.AlgoValues;

public class RowX implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Object[] values;

	public RowX(int size) {
		this.values = new Object[size];
	}

	public RowX(Object[] values) {
		this.values = values;
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public Object get(int index) {
		return values[index];
	}

	public Long getLong(int index) {
		return AlgoValues.toLong(values[index]);
	}

	public Object[] values() {
		return values;
	}
}
