// Stand-in for the Kingdee Cosmic platform: an AlgoX data set, held in memory; select, groupBy and filter are those of the in-memory DataSet.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetX {
	private final JobSession session;
	private final RowMeta rowMeta;
	private final List<Object[]> rows;

	DataSetX(JobSession session, RowMeta rowMeta, List<Object[]> rows) {
		this.session = session;
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	private static List<Object[]> rowsOf(DataSet dataSet) {
		List<Object[]> rows = new ArrayList<>();
		int size = dataSet.getRowMeta().getFieldCount();
		for (Row row : dataSet) {
			Object[] values = new Object[size];
			for (int i = 0; i < size; i++) {
				values[i] = row.get(i);
			}
			rows.add(values);
		}
		return rows;
	}

	private DataSet toDataSet() {
		return new MemoryDataSet(rowMeta, new ArrayList<>(rows));
	}

	private DataSetX of(DataSet dataSet) {
		return new DataSetX(session, dataSet.getRowMeta(), rowsOf(dataSet));
	}

	List<Object[]> rows() {
		return rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public DataSetX select(String[] fields) {
		return of(toDataSet().select(fields));
	}

	public DataSetX filter(String expr) {
		return of(toDataSet().filter(expr));
	}

	public GroupedDataSetX groupBy() {
		return new GroupedDataSetX(new String[0]);
	}

	public GroupedDataSetX groupBy(String[] groupFields) {
		return new GroupedDataSetX(groupFields);
	}

	public DataSetX map(MapFunction function) {
		List<Object[]> result = new ArrayList<>();
		for (Object[] values : rows) {
			result.add(function.map(new RowX(values.clone())).values());
		}
		return new DataSetX(session, function.getResultRowMeta(), result);
	}

	public DataSetX union(DataSetX other) {
		List<Object[]> result = new ArrayList<>(rows);
		result.addAll(other.rows);
		return new DataSetX(session, rowMeta, result);
	}

	/** 输出在会话提交时写出 */
	public void output(Output output) {
		session.addOutput(this, output);
	}

	public class GroupedDataSetX {
		private final String[] groupFields;

		GroupedDataSetX(String[] groupFields) {
			this.groupFields = groupFields;
		}

		public DataSetX sum(String field) {
			GroupbyDataSet grouped = groupFields.length == 0 ? toDataSet().groupBy() : toDataSet().groupBy(groupFields);
			return of(grouped.sum(field).finish());
		}

		/** 按分组字段把行分组后逐组归约；无分组字段时全部行为一组 */
		public DataSetX reduceGroup(GroupReduceFunction function) {
			int[] keyIndexes = new int[groupFields.length];
			for (int i = 0; i < groupFields.length; i++) {
				keyIndexes[i] = rowMeta.getFieldIndex(groupFields[i]);
			}
			java.util.Map<List<Object>, List<RowX>> groups = new java.util.LinkedHashMap<>();
			for (Object[] values : rows) {
				List<Object> key = new ArrayList<>();
				for (int index : keyIndexes) {
					key.add(values[index]);
				}
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(values));
			}
			List<Object[]> result = new ArrayList<>();
			for (List<RowX> group : groups.values()) {
				function.reduce(group, row -> result.add(row.values()));
			}
			return new DataSetX(session, function.getResultRowMeta(), result);
		}
	}
}
