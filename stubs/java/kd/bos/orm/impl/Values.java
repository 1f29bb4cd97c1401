// Stand-in for the Kingdee Cosmic platform: converts values to the Java types the metadata says (Long, Integer, BigDecimal, Boolean, Date, String).
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.AlgoValues;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Values {

	private Values() {
	}

	/** The value a property has when nothing was set (as the platform's column defaults). */
	public static Object defaultOf(DynamicProperty p) {
		switch (p.getFieldType()) {
		case "long":
			return 0L;
		case "int":
		case "seq":
			return 0;
		case "decimal":
			return BigDecimal.ZERO;
		case "boolean":
			return Boolean.FALSE;
		case "text":
			return "";
		case "pk":
			return p.getParent() != null && p.getParent().isTextPk() ? "" : 0L;
		default:
			return null;
		}
	}

	/** A value converted to the Java type of a property type (basedata: the referenced pk). */
	public static Object convert(Object v, String fieldType, boolean textPk) {
		if (v == null) {
			return null;
		}
		switch (fieldType) {
		case "long":
			return toLong(v);
		case "int":
		case "seq":
			return toInt(v);
		case "decimal":
			return toBigDecimal(v);
		case "boolean":
			return toBoolean(v);
		case "date":
			return toDate(v);
		case "text":
			return v instanceof String ? v : String.valueOf(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
		case "localestring":
			return v instanceof ILocaleString ? v : new LocaleString(String.valueOf(v));
		case "pk":
		case "basedata":
			if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			}
			return textPk ? String.valueOf(v) : toLong(v);
		default:
			return v;
		}
	}

	public static Long toLong(Object v) {
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		Long l = AlgoValues.toLong(v);
		return l == null && v != null ? Long.valueOf(0L) : l;
	}

	public static Integer toInt(Object v) {
		Long l = toLong(v);
		return l == null ? null : l.intValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		BigDecimal d = AlgoValues.toBigDecimal(v);
		return d == null && v != null ? BigDecimal.ZERO : d;
	}

	public static Boolean toBoolean(Object v) {
		return AlgoValues.toBoolean(v);
	}

	public static Date toDate(Object v) {
		if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
			return new Date(((Date) v).getTime());
		}
		return v instanceof String ? parseDate((String) v) : AlgoValues.toDate(v);
	}

	/** Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss" (also with a 'T'). */
	public static Date parseDate(String s) {
		String t = s.trim().replace('T', ' ');
		if (t.isEmpty()) {
			return null;
		}
		String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String p : patterns) {
			if (t.length() == p.length() || (p.endsWith("SSS") && t.length() > 19)) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(p);
					f.setLenient(false);
					return f.parse(t);
				} catch (ParseException ignore) {
					// next pattern
				}
			}
		}
		throw new IllegalArgumentException("not a date (yyyy-MM-dd[ HH:mm:ss]): " + s);
	}

	/** Whether a pk value means "not assigned yet" (null, 0, blank). */
	public static boolean isEmptyPk(Object v) {
		if (v == null) {
			return true;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue() == 0L;
		}
		return v.toString().trim().isEmpty();
	}
}
