// Stand-in for the Kingdee Cosmic platform: the one H2 in-memory database behind every DBRoute (tables made from metadata at first use).
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Store {

	public static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

	private static volatile boolean ready;

	private Store() {
	}

	private static final ThreadLocal<Connection> CACHED = new ThreadLocal<>();

	/** The calling thread's open connection (kept open: opening one costs more than most queries). */
	static Connection shared() throws SQLException {
		ensureReady();
		Connection c = CACHED.get();
		if (c == null || c.isClosed()) {
			c = rawConnection();
			CACHED.set(c);
		}
		return c;
	}

	static Connection rawConnection() {
		try {
			return DriverManager.getConnection(URL, "sa", "");
		} catch (SQLException e) {
			throw new IllegalStateException("cannot open the stand-in database: " + e.getMessage(), e);
		}
	}

	public static void ensureReady() {
		if (!ready) {
			synchronized (Store.class) {
				if (!ready) {
					try {
						org.h2.Driver.load();
					} catch (Throwable ignore) {
						// driver registers itself
					}
					MetaRegistry.createTables();
					ready = true;
				}
			}
		}
	}

	/** A value as JDBC takes it. */
	public static Object toDb(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Timestamp) {
			return v;
		}
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		if (v instanceof ILocaleString) {
			return v.toString();
		}
		if (v instanceof DynamicObject) {
			return toDb(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Character || v instanceof Enum || v instanceof StringBuilder) {
			return v.toString();
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		return v;
	}

	/** A value as read from JDBC, in the platform's Java types. */
	public static Object fromDb(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Timestamp || v instanceof java.sql.Date) {
			return new Date(((Date) v).getTime());
		}
		if (v instanceof java.time.LocalDateTime) {
			return new Date(Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
		}
		if (v instanceof Clob) {
			try {
				Clob c = (Clob) v;
				return c.getSubString(1, (int) c.length());
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		if (v instanceof Short || v instanceof Byte) {
			return ((Number) v).intValue();
		}
		if (v instanceof BigDecimal) {
			return plain((BigDecimal) v);
		}
		return v;
	}

	/** A decimal without the column's trailing zeros (30.0000000000 -> 30, 5.5000000000 -> 5.5, never 1E+2). */
	public static BigDecimal plain(BigDecimal d) {
		if (d.scale() <= 0) {
			return d;
		}
		BigDecimal s = d.stripTrailingZeros();
		return s.scale() < 0 ? s.setScale(0) : s;
	}

	static void bind(PreparedStatement ps, Collection<?> params) throws SQLException {
		int i = 1;
		if (params != null) {
			for (Object p : params) {
				ps.setObject(i++, toDb(p));
			}
		}
	}

	public static int update(String sql, Collection<?> params) {
		try (PreparedStatement ps = shared().prepareStatement(sql)) {
			bind(ps, params);
			ps.execute();
			return Math.max(ps.getUpdateCount(), 0);
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + " -> " + e.getMessage(), e);
		}
	}

	public static int[] batch(String sql, List<Object[]> paramList) {
		if (paramList == null || paramList.isEmpty()) {
			return new int[0];
		}
		try (PreparedStatement ps = shared().prepareStatement(sql)) {
			for (Object[] params : paramList) {
				bind(ps, params == null ? null : java.util.Arrays.asList(params));
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + " -> " + e.getMessage(), e);
		}
	}

	/** The result of a query: column labels (as given by the database) and rows. */
	public static final class Result {
		public final List<String> labels = new ArrayList<>();
		public final List<Object[]> rows = new ArrayList<>();
	}

	public static Result query(String sql, Collection<?> params) {
		try (PreparedStatement ps = shared().prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				Result r = new Result();
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				for (int i = 1; i <= n; i++) {
					r.labels.add(md.getColumnLabel(i));
				}
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) {
						row[i] = fromDb(rs.getObject(i + 1));
					}
					r.rows.add(row);
				}
				return r;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("SQL failed: " + sql + " -> " + e.getMessage(), e);
		}
	}

	/** Empties every table of the database (metadata tables and any other stand-in tables). */
	public static void truncateAll() {
		Result r = query("select table_name from information_schema.tables where table_schema = 'PUBLIC' and table_type in ('BASE TABLE', 'TABLE')", null);
		try {
			Connection c = shared();
			for (Object[] row : r.rows) {
				try (PreparedStatement ps = c.prepareStatement("TRUNCATE TABLE \"" + row[0] + "\"")) {
					ps.execute();
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot empty the tables: " + e.getMessage(), e);
		}
	}

	/** An identifier as written in generated SQL (upper case, quoted: same as unquoted raw SQL in any case). */
	public static String q(String ident) {
		return "\"" + ident.toUpperCase() + "\"";
	}
}
