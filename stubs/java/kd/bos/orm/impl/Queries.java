// Stand-in for the Kingdee Cosmic platform: runs entity queries (rows, counts, primary keys) on the database.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Queries {

	private Queries() {
	}

	/** Query result: column names (aliases, else paths as written) and typed rows. */
	public static final class Rows {
		public final List<String> names = new ArrayList<>();
		public final List<Object[]> rows = new ArrayList<>();
	}

	public static Rows query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
		MainEntityType t = MetaRegistry.require(entityName);
		List<Object> params = new ArrayList<>();
		QueryBuilder filterBuilder = new QueryBuilder(t);
		String where = filterBuilder.where(filters, params);
		QueryBuilder selectBuilder = new QueryBuilder(t);
		QueryBuilder last = selectBuilder;
		List<QueryBuilder.Item> items = selectBuilder.selectItems(selectFields);
		String order = selectBuilder.orderBy(orderBy, items);
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < items.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(items.get(i).sql).append(" AS c").append(i);
		}
		if (!selectBuilder.touchedEntry() && filterBuilder.touchedEntry()) {
			// header-level select with filters on entries: one row per matching header
			sql.append(" FROM ").append(selectBuilder.from());
			if (!where.isEmpty()) {
				sql.append(" WHERE ").append(selectBuilder.pkSql()).append(" IN (SELECT ").append(filterBuilder.pkSql()).append(" FROM ")
						.append(filterBuilder.from()).append(where).append(')');
			}
		} else {
			// one builder for all, so that select and filters share the entry rows
			params.clear();
			QueryBuilder b = new QueryBuilder(t);
			last = b;
			items = b.selectItems(selectFields);
			where = b.where(filters, params);
			order = b.orderBy(orderBy, items);
			sql.setLength(0);
			sql.append("SELECT ");
			for (int i = 0; i < items.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(items.get(i).sql).append(" AS c").append(i);
			}
			sql.append(" FROM ").append(b.from()).append(where);
		}
		if (order.isEmpty()) {
			order = (!selectBuilder.touchedEntry() && filterBuilder.touchedEntry() ? selectBuilder : last).defaultOrder();
		}
		sql.append(order);
		if (top > 0) {
			sql.append(" LIMIT ").append(top);
		}
		Store.Result r = Store.query(sql.toString(), params);
		Rows out = new Rows();
		for (QueryBuilder.Item it : items) {
			out.names.add(it.name);
		}
		for (Object[] row : r.rows) {
			for (int i = 0; i < items.size(); i++) {
				QueryBuilder.Col c = items.get(i).col;
				if (c != null && row[i] != null) {
					if ("localestring".equals(c.fieldType)) {
						row[i] = row[i].toString();
					} else if (!"object".equals(c.fieldType)) {
						row[i] = Values.convert(row[i], c.fieldType, c.textPk);
					}
				}
			}
			out.rows.add(row);
		}
		return out;
	}

	/** Counts (distinct) values of a select field (usually "id") under filters. */
	public static int count(String entityName, String selectField, QFilter[] filters, boolean distinct) {
		MainEntityType t = MetaRegistry.require(entityName);
		QueryBuilder b = new QueryBuilder(t);
		List<Object> params = new ArrayList<>();
		String col = selectField == null || selectField.trim().isEmpty() ? b.pkSql() : b.selectItems(selectField).get(0).sql;
		String where = b.where(filters, params);
		String sql = "SELECT COUNT(" + (distinct ? "DISTINCT " : "") + col + ") FROM " + b.from() + where;
		Object v = Store.query(sql, params).rows.get(0)[0];
		return ((Number) v).intValue();
	}

	/** The distinct primary keys of the headers matching filters, in order, at most top (top <= 0: all). */
	public static List<Object> primaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
		MainEntityType t = MetaRegistry.require(entityName);
		QueryBuilder b = new QueryBuilder(t);
		List<Object> params = new ArrayList<>();
		String where = b.where(filters, params);
		String order = b.orderBy(orderBy, null);
		if (order.isEmpty()) {
			order = " ORDER BY " + b.pkSql();
		}
		String sql = "SELECT " + b.pkSql() + " FROM " + b.from() + where + order;
		Set<Object> pks = new LinkedHashSet<>();
		for (Object[] row : Store.query(sql, params).rows) {
			pks.add(Values.convert(row[0], "pk", t.isTextPk()));
			if (top > 0 && pks.size() >= top) {
				break;
			}
		}
		return new ArrayList<>(pks);
	}
}
