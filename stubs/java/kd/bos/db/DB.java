// Stand-in for the Kingdee Cosmic platform: raw SQL on the one H2 in-memory database (all routes), plus raw-SQL helpers for tests and the example.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.impl.Store;

public final class DB {

	private DB() {
	}

	public static boolean execute(DBRoute route, String sql) {
		Store.update(sql, null);
		return true;
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		Store.update(sql, params == null ? null : Arrays.asList(params));
		return true;
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		return Store.update(sql, params == null ? null : Arrays.asList(params));
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		return Store.batch(sql, params);
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection c = Store.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, Store.toDb(params[i]));
				}
			}
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("SQL failed: " + sql + " -> " + e.getMessage(), e);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	/** A query as a DataSet; column names are the labels in lower case. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		Store.Result r = Store.query(sql, params == null ? null : Arrays.asList(params));
		String[] names = new String[r.labels.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = r.labels.get(i).toLowerCase(Locale.ROOT);
		}
		return new MemoryDataSet(new RowMeta(names), r.rows);
	}

	// ------------------------------------------------ stand-in helpers for tests and the example

	/** Runs any SQL (DDL, insert, update, delete) with ? parameters; returns the update count. */
	public static int exec(String sql, Object... params) {
		return Store.update(sql, params == null ? null : Arrays.asList(params));
	}

	/** Rows of a raw query, each a map from the lower-case column label to the value (BigDecimal, Long, Boolean, Date, String). */
	public static List<Map<String, Object>> queryList(String sql, Object... params) {
		Store.Result r = Store.query(sql, params == null ? null : Arrays.asList(params));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object[] row : r.rows) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < row.length; i++) {
				m.put(r.labels.get(i).toLowerCase(Locale.ROOT), row[i]);
			}
			out.add(m);
		}
		return out;
	}

	/** The first column of the first row of a raw query, or null. */
	public static Object queryValue(String sql, Object... params) {
		Store.Result r = Store.query(sql, params == null ? null : Arrays.asList(params));
		return r.rows.isEmpty() ? null : r.rows.get(0)[0];
	}

	/** A new connection to the stand-in database (close it). */
	public static Connection getConnection() {
		return Store.connect();
	}

	static List<Object> list(Object[] params) {
		return params == null ? Collections.emptyList() : Arrays.asList(params);
	}
}
