// Stand-in for the Kingdee Cosmic platform: value conversions and comparisons shared by DataSet rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/** Converts row values (numbers may come as Integer, Long or BigDecimal) and compares them by value. */
public final class AlgoValues {

	private AlgoValues() {
	}

	public static boolean isIntegral(Object v) {
		return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
				|| v instanceof BigInteger;
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (isIntegral(v)) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static Long toLong(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s).longValue();
	}

	public static Integer toInteger(Object v) {
		Long l = toLong(v);
		return l == null ? null : Integer.valueOf(l.intValue());
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	public static Boolean toBoolean(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return toBigDecimal(v).signum() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static Date toDate(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) v);
		}
		if (v instanceof LocalDate) {
			return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		throw new IllegalArgumentException("Cannot convert to date: " + v);
	}

	/** Key for grouping, distinct and joins: numbers by value (10.00 equals 10), dates by time. */
	public static Object keyOf(Object v) {
		if (v instanceof Number) {
			BigDecimal d = toBigDecimal(v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		return v;
	}

	/** Equality by value; null equals only null. */
	public static boolean valueEquals(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		return compare(a, b) == 0;
	}

	/** Compares two non-null values: numbers by value, dates by time, booleans as 1/0, else as text. Nulls first. */
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		boolean an = a instanceof Number || a instanceof Boolean;
		boolean bn = b instanceof Number || b instanceof Boolean;
		if (an && bn) {
			return toBigDecimal(a).compareTo(toBigDecimal(b));
		}
		if (an || bn) {
			// a number against a text: compare as numbers when the text is a number
			try {
				return toBigDecimal(a).compareTo(toBigDecimal(b));
			} catch (RuntimeException e) {
				return a.toString().compareTo(b.toString());
			}
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			@SuppressWarnings("unchecked")
			Comparable<Object> ca = (Comparable<Object>) a;
			return ca.compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
