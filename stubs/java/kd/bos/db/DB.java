// Stand-in for the Kingdee Cosmic platform: raw SQL on the one H2 in-memory database (all routes), plus a raw-SQL helper for tests.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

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

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		return Store.batch(sql, params);
	}

	// ------------------------------------------------ stand-in helper for tests

	/** Runs any SQL (DDL, insert, update, delete) with ? parameters; returns the update count. */
	public static int exec(String sql, Object... params) {
		return Store.update(sql, params == null ? null : Arrays.asList(params));
	}
}
