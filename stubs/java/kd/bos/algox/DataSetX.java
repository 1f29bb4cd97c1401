// Stand-in for the Kingdee Cosmic platform: an AlgoX data set, in memory and lazy (its rows are computed when the session commits); select, groupBy and filter are those of the in-memory DataSet.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.AlgoValues;
import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetX {
	private final JobSession session;
	private final RowMeta rowMeta;
	private final Supplier<List<Object[]>> source;
	private List<Object[]> rows;

	DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> source) {
		this.session = session;
		this.rowMeta = rowMeta;
		this.source = source;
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

	/** The rows, computed once (at commit). */
	List<Object[]> rows() {
		if (rows == null) {
			rows = source.get();
		}
		return rows;
	}

	/** A DataSet operation: its row meta now (an empty input checks the fields), its rows at commit. */
	private DataSetX derive(Function<DataSet, DataSet> op) {
		RowMeta meta = op.apply(new MemoryDataSet(rowMeta, new ArrayList<Object[]>())).getRowMeta();
		return new DataSetX(session, meta, () -> rowsOf(op.apply(new MemoryDataSet(rowMeta, new ArrayList<>(rows())))));
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public DataSetX select(String[] fields) {
		return derive(ds -> ds.select(fields));
	}

	public DataSetX filter(String expr) {
		return derive(ds -> ds.filter(expr));
	}

	public GroupedDataSetX groupBy() {
		return new GroupedDataSetX(new String[0]);
	}

	public GroupedDataSetX groupBy(String[] groupFields) {
		return new GroupedDataSetX(groupFields);
	}

	public DataSetX map(MapFunction function) {
		return new DataSetX(session, function.getResultRowMeta(), () -> {
			List<Object[]> result = new ArrayList<>();
			for (Object[] values : rows()) {
				result.add(function.map(new RowX(values.clone())).values());
			}
			return result;
		});
	}

	public DataSetX union(DataSetX other) {
		return new DataSetX(session, rowMeta, () -> {
			List<Object[]> result = new ArrayList<>(rows());
			result.addAll(other.rows());
			return result;
		});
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
			return derive(ds -> (groupFields.length == 0 ? ds.groupBy() : ds.groupBy(groupFields)).sum(field).finish());
		}

		/** 按分组字段把行分组后逐组归约；无分组字段时全部行为一组 */
		public DataSetX reduceGroup(GroupReduceFunction function) {
			int[] keyIndexes = new int[groupFields.length];
			for (int i = 0; i < groupFields.length; i++) {
				keyIndexes[i] = rowMeta.getFieldIndex(groupFields[i]);
			}
			return new DataSetX(session, function.getResultRowMeta(), () -> {
				Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
				for (Object[] values : rows()) {
					List<Object> key = new ArrayList<>();
					for (int index : keyIndexes) {
						key.add(AlgoValues.keyOf(values[index]));
					}
					groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(values));
				}
				List<Object[]> result = new ArrayList<>();
				for (List<RowX> group : groups.values()) {
					function.reduce(group, row -> result.add(row.values()));
				}
				return result;
			});
		}
	}
}
