/*
 * AlgoX output that buffers rows and batch-inserts them with a given SQL statement and DB route.
 */
package kd.mpscmm.msbd.datamanage.business.function.algoxoutput;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Output;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * AlgoX 的输出：按给定的插入语句，每 1000 行批量写入数据库。
 */
public class InspectCustomizedOutput implements Output {

	private static final long serialVersionUID = 1L;

	private static final int BATCH_SIZE = 1000;

	private final RowMeta rowMeta;

	private final String insertSql;

	private final String dbRoute;

	/**
	 * Created in open, so open must precede write.
	 */
	private transient List<Object[]> params;

	public InspectCustomizedOutput(RowMeta rowMeta, String insertSql, String dbRoute) {
		this.rowMeta = rowMeta;
		this.insertSql = insertSql;
		this.dbRoute = dbRoute;
	}

	@Override
	public void open() {
		params = new ArrayList<>(BATCH_SIZE);
	}

	@Override
	public void write(RowX row) {
		// Values are copied by position up to the row meta's field count, so the placeholders in
		// insertSql must follow the same order.
		Object[] values = new Object[rowMeta.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = row.get(i);
		}
		params.add(values);
		// For 2500 rows: writes flush 1000 and 1000, and close flushes the last 500.
		if (params.size() >= BATCH_SIZE) {
			flush();
		}
	}

	@Override
	public void close() {
		flush();
	}

	private void flush() {
		if (!params.isEmpty()) {
			DB.executeBatch(DBRoute.of(dbRoute), insertSql, params);
			params = new ArrayList<>(BATCH_SIZE);
		}
	}
}
