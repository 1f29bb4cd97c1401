// Stand-in for the Kingdee Cosmic platform: translates entity queries (select paths with aliases, QFilters, order-by) into SQL with left joins.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class QueryBuilder {

	/** A resolved column: its SQL and the metadata type of its values. */
	public static final class Col {
		public final String sql;
		public final String fieldType;
		public final boolean textPk;

		Col(String sql, String fieldType, boolean textPk) {
			this.sql = sql;
			this.fieldType = fieldType;
			this.textPk = textPk;
		}
	}

	/** A select item: the SQL, the result column name, the type (null: as the database gives it). */
	public static final class Item {
		public final String sql;
		public final String name;
		public final Col col;

		Item(String sql, String name, Col col) {
			this.sql = sql;
			this.name = name;
			this.col = col;
		}
	}

	private static final class Level {
		final DynamicObjectType type;
		final String alias;
		final String prefix;

		Level(DynamicObjectType type, String alias, String prefix) {
			this.type = type;
			this.alias = alias;
			this.prefix = prefix;
		}
	}

	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "null", "is", "in",
			"like", "between", "case", "when", "then", "else", "end", "as", "asc", "desc", "distinct", "true", "false",
			"exists", "escape"));

	private final MainEntityType root;
	private final List<String> joins = new ArrayList<>();
	private final Map<String, String> aliases = new HashMap<>();
	private int aliasSeq;
	private boolean touchedEntry;
	private final List<String> entryAliases = new ArrayList<>();

	public QueryBuilder(MainEntityType root) {
		if (root.getTableName() == null) {
			throw new IllegalArgumentException("stand-in: entity " + root.getName() + " has no table in its metadata");
		}
		this.root = root;
	}

	public boolean touchedEntry() {
		return touchedEntry;
	}

	public String from() {
		StringBuilder sb = new StringBuilder(Store.q(root.getTableName())).append(" t0");
		for (String j : joins) {
			sb.append(' ').append(j);
		}
		return sb.toString();
	}

	public String pkSql() {
		return "t0." + Store.q(root.getPkColumn());
	}

	/** The order when none is asked: header pk, then entry rows in their order (deterministic results). */
	public String defaultOrder() {
		StringBuilder sb = new StringBuilder(" ORDER BY ").append(pkSql());
		for (String a : entryAliases) {
			sb.append(", ").append(a);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ paths

	public Col resolve(String path) {
		String p = path.trim();
		try {
			return resolve(p.split("\\s*\\.\\s*"), 0, new Level(root, "t0", ""));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("stand-in: cannot resolve '" + p + "' on " + root.getName() + ": " + e.getMessage(), e);
		}
	}

	private Col resolve(String[] segs, int i, Level ctx) {
		String seg = segs[i];
		boolean last = i == segs.length - 1;
		DynamicObjectType lv = ctx.type;
		DynamicProperty p = lv.getProperty(seg);
		if (p == null) {
			if (("number".equalsIgnoreCase(seg) && lv.isTextPk()) || "masterid".equalsIgnoreCase(seg)) {
				p = lv.getPrimaryKey();
			} else if (ctx.prefix.isEmpty() || ctx.prefix.endsWith(">")) {
				// an entry field named without its entry key
				String entryPath = findEntryPath(lv, seg, "");
				if (entryPath != null) {
					String[] rest = Arrays.copyOfRange(segs, i, segs.length);
					String[] all = (entryPath + String.join(".", rest)).split("\\.");
					return resolve(all, 0, ctx);
				}
			}
			if (p == null) {
				throw new IllegalArgumentException("no property '" + seg + "' in " + lv.getName());
			}
		}
		if (p instanceof DynamicCollectionProperty) {
			Level next = joinEntry(ctx, (DynamicCollectionProperty) p);
			if (last) {
				return new Col(next.alias + "." + Store.q(next.type.getPkColumn()), "pk", false);
			}
			return resolve(segs, i + 1, next);
		}
		String ft = p.getFieldType();
		if ("pk".equals(ft) || "seq".equals(ft)) {
			if (!last) {
				throw new IllegalArgumentException("nothing follows '" + seg + "'");
			}
			String col = "pk".equals(ft) ? lv.getPkColumn() : "fseq";
			return new Col(ctx.alias + "." + Store.q(col), ft, "pk".equals(ft) && lv.isTextPk());
		}
		String colSql = columnOf(ctx, p);
		if (p instanceof BasedataProp) {
			boolean refText = MetaRegistry.refTextPk(p);
			if (last) {
				return new Col(colSql, "basedata", refText);
			}
			MainEntityType ref = MetaRegistry.require(((BasedataProp) p).getBaseEntityId());
			if (ref.getTableName() == null) {
				throw new IllegalArgumentException("entity " + ref.getName() + " has no table");
			}
			String key = ctx.prefix + p.getName() + ">";
			String a = aliases.get(key);
			if (a == null) {
				a = "t" + (++aliasSeq);
				aliases.put(key, a);
				joins.add("LEFT JOIN " + Store.q(ref.getTableName()) + " " + a + " ON " + a + "." + Store.q(ref.getPkColumn()) + " = " + colSql);
			}
			return resolve(segs, i + 1, new Level(ref, a, key));
		}
		if (!last) {
			throw new IllegalArgumentException("'" + seg + "' is a " + ft + " field, nothing can follow it");
		}
		return new Col(colSql, ft, false);
	}

	private static String findEntryPath(DynamicObjectType lv, String field, String prefix) {
		for (DynamicCollectionProperty cp : lv.getCollectionProperties()) {
			DynamicObjectType it = cp.getItemType();
			DynamicProperty f = it.getProperty(field);
			if (f != null && !"pk".equals(f.getFieldType()) && !"seq".equals(f.getFieldType())) {
				return prefix + cp.getName() + ".";
			}
			String deeper = findEntryPath(it, field, prefix + cp.getName() + ".");
			if (deeper != null) {
				return deeper;
			}
		}
		return null;
	}

	private Level joinEntry(Level ctx, DynamicCollectionProperty cp) {
		touchedEntry = true;
		DynamicObjectType it = cp.getItemType();
		String key = ctx.prefix + cp.getName() + ".";
		String a = aliases.get(key);
		if (a == null) {
			a = "t" + (++aliasSeq);
			aliases.put(key, a);
			joins.add("LEFT JOIN " + Store.q(it.getTableName()) + " " + a + " ON " + a + "." + Store.q(it.getParentColumn())
					+ " = " + ctx.alias + "." + Store.q(ctx.type.getPkColumn()));
			entryAliases.add(a + ".FSEQ, " + a + "." + Store.q(it.getPkColumn()));
		}
		return new Level(it, a, key);
	}

	private String columnOf(Level ctx, DynamicProperty p) {
		String table = p.getTableName();
		if (table == null || table.equalsIgnoreCase(ctx.type.getTableName())) {
			return ctx.alias + "." + Store.q(p.getAlias());
		}
		String key = ctx.prefix + "#" + table.toUpperCase(Locale.ROOT);
		String a = aliases.get(key);
		if (a == null) {
			a = "t" + (++aliasSeq);
			aliases.put(key, a);
			String pk = Store.q(ctx.type.getPkColumn());
			joins.add("LEFT JOIN " + Store.q(table) + " " + a + " ON " + a + "." + pk + " = " + ctx.alias + "." + pk);
		}
		return a + "." + Store.q(p.getAlias());
	}

	// ------------------------------------------------------------ expressions

	/** Translates an expression over entity paths (functions, literals, operators kept) into SQL. */
	public String translate(String expr) {
		StringBuilder out = new StringBuilder();
		int n = expr.length();
		int i = 0;
		while (i < n) {
			char c = expr.charAt(i);
			if (c == '\'') {
				int j = i + 1;
				while (j < n) {
					if (expr.charAt(j) == '\'') {
						if (j + 1 < n && expr.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				out.append(expr, i, Math.min(j + 1, n));
				i = j + 1;
			} else if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
					j++;
				}
				String word = expr.substring(i, j);
				int k = j;
				while (k < n && Character.isWhitespace(expr.charAt(k))) {
					k++;
				}
				if (k < n && expr.charAt(k) == '(' || KEYWORDS.contains(word.toLowerCase(Locale.ROOT))) {
					out.append(word);
				} else {
					out.append(resolve(word).sql);
				}
				i = j;
			} else if (c == '!' && i + 1 < n && expr.charAt(i + 1) == '=') {
				out.append("<>");
				i += 2;
			} else if (c == '=' && i + 1 < n && expr.charAt(i + 1) == '=') {
				out.append("=");
				i += 2;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static boolean isPath(String s) {
		return s.matches("[A-Za-z_][A-Za-z0-9_]*(\\s*\\.\\s*[A-Za-z_][A-Za-z0-9_]*)*");
	}

	/** Splits at top-level commas (outside parentheses and quotes). */
	public static List<String> splitTop(String s, char sep) {
		List<String> parts = new ArrayList<>();
		if (s == null) {
			return parts;
		}
		int depth = 0;
		boolean quote = false;
		StringBuilder cur = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\'') {
				quote = !quote;
			} else if (!quote && c == '(') {
				depth++;
			} else if (!quote && c == ')') {
				depth--;
			} else if (!quote && depth == 0 && c == sep) {
				if (cur.toString().trim().length() > 0) {
					parts.add(cur.toString().trim());
				}
				cur.setLength(0);
				continue;
			}
			cur.append(c);
		}
		if (cur.toString().trim().length() > 0) {
			parts.add(cur.toString().trim());
		}
		return parts;
	}

	/** Top-level whitespace-separated tokens. */
	private static List<String> tokens(String s) {
		List<String> toks = new ArrayList<>();
		int depth = 0;
		boolean quote = false;
		StringBuilder cur = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\'') {
				quote = !quote;
			} else if (!quote && c == '(') {
				depth++;
			} else if (!quote && c == ')') {
				depth--;
			} else if (!quote && depth == 0 && Character.isWhitespace(c)) {
				if (cur.length() > 0) {
					toks.add(cur.toString());
				}
				cur.setLength(0);
				continue;
			}
			cur.append(c);
		}
		if (cur.length() > 0) {
			toks.add(cur.toString());
		}
		return toks;
	}

	/** Select items: "path", "path alias", "path as alias", expressions with functions. */
	public List<Item> selectItems(String selectFields) {
		List<Item> items = new ArrayList<>();
		for (String raw : splitTop(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields, ',')) {
			List<String> toks = tokens(raw);
			String expr = raw;
			String alias = null;
			int n = toks.size();
			if (n >= 3 && "as".equalsIgnoreCase(toks.get(n - 2))) {
				alias = toks.get(n - 1);
				expr = String.join(" ", toks.subList(0, n - 2));
			} else if (n >= 2 && toks.get(n - 1).matches("[A-Za-z_][A-Za-z0-9_]*")
					&& !KEYWORDS.contains(toks.get(n - 1).toLowerCase(Locale.ROOT))
					&& !toks.get(n - 2).matches(".*[-+*/=<>!,]$") && !"as".equalsIgnoreCase(toks.get(n - 2))) {
				alias = toks.get(n - 1);
				expr = String.join(" ", toks.subList(0, n - 1));
			}
			expr = expr.trim();
			String name = alias != null ? alias : isPath(expr) ? expr.replaceAll("\\s+", "") : expr;
			boolean dup = false;
			for (Item it : items) {
				dup |= it.name.equals(name);
			}
			if (dup) {
				continue; // a field selected twice is read once
			}
			if (isPath(expr)) {
				Col c = resolve(expr);
				items.add(new Item(c.sql, alias != null ? alias : expr.replaceAll("\\s+", ""), c));
			} else {
				items.add(new Item(translate(expr), alias != null ? alias : expr, null));
			}
		}
		return items;
	}

	/** ORDER BY SQL for an order-by string ("billno desc, id"); select names map to their columns. */
	public String orderBy(String orderBy, List<Item> items) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return "";
		}
		List<String> parts = new ArrayList<>();
		for (String raw : splitTop(orderBy, ',')) {
			List<String> toks = tokens(raw);
			String dir = "";
			if (toks.size() > 1 && ("asc".equalsIgnoreCase(toks.get(toks.size() - 1)) || "desc".equalsIgnoreCase(toks.get(toks.size() - 1)))) {
				dir = " " + toks.get(toks.size() - 1).toUpperCase(Locale.ROOT);
				toks = toks.subList(0, toks.size() - 1);
			}
			String expr = String.join(" ", toks);
			String sql = null;
			if (items != null) {
				for (Item it : items) {
					if (it.name.equalsIgnoreCase(expr)) {
						sql = it.sql;
						break;
					}
				}
			}
			if (sql == null) {
				sql = isPath(expr) ? resolve(expr).sql : translate(expr);
			}
			parts.add(sql + dir);
		}
		return " ORDER BY " + String.join(", ", parts);
	}

	// ---------------------------------------------------------------- filters

	/** The WHERE condition of filters (AND-ed), "" when none; parameters are added to params. */
	public String where(QFilter[] filters, List<Object> params) {
		List<String> conds = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					conds.add(filter(f, params));
				}
			}
		}
		return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
	}

	public String filter(QFilter f, List<Object> params) {
		String s = single(f, params);
		for (QFilter.QFilterNest n : f.getNests(true)) {
			s = "(" + s + ("or".equalsIgnoreCase(n.getOp()) ? " OR " : " AND ") + filter(n.getFilter(), params) + ")";
		}
		return s;
	}

	private String single(QFilter f, List<Object> params) {
		String cp = f.getCP();
		Object value = f.getValue();
		if (f.getProperty() == null || f.getProperty().isEmpty() || "1".equals(f.getProperty())) {
			// new QFilter("1", "=", 1) and the like: always true / false
			return "1".equals(String.valueOf(value)) || value == null ? "1=1" : "1=0";
		}
		Col c = resolve(f.getProperty());
		if ("==".equals(cp)) {
			cp = "=";
		}
		switch (cp) {
		case "=":
		case "!=":
		case "<>":
		case ">":
		case ">=":
		case "<":
		case "<=":
			if (value == null) {
				return c.sql + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
			}
			if (value instanceof Collection || value instanceof Object[]) {
				return in(c, "=".equals(cp) ? "in" : "not in", value, params);
			}
			params.add(param(value, c));
			return c.sql + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
		case "in":
		case "not in":
			return in(c, cp, value, params);
		case "like":
		case "not like":
			params.add(String.valueOf(value));
			return "CAST(" + c.sql + " AS VARCHAR) " + cp.toUpperCase(Locale.ROOT) + " ?";
		case "ftlike":
		case "match":
			params.add("%" + value + "%");
			return "CAST(" + c.sql + " AS VARCHAR) LIKE ?";
		case "is null":
			return isNull(c, true);
		case "is not null":
			return isNull(c, false);
		default:
			throw new IllegalArgumentException("stand-in: QFilter operator '" + cp + "' is not supported (" + f + ")");
		}
	}

	private static String isNull(Col c, boolean isNull) {
		String cond;
		if ("text".equals(c.fieldType) || "localestring".equals(c.fieldType) || ("basedata".equals(c.fieldType) && c.textPk)) {
			cond = "(" + c.sql + " IS NULL OR TRIM(" + c.sql + ") = '')";
		} else if ("basedata".equals(c.fieldType)) {
			cond = "(" + c.sql + " IS NULL OR " + c.sql + " = 0)";
		} else {
			cond = c.sql + " IS NULL";
		}
		return isNull ? cond : "NOT " + cond;
	}

	private String in(Col c, String cp, Object value, List<Object> params) {
		List<Object> vals = new ArrayList<>();
		if (value instanceof Collection) {
			vals.addAll((Collection<?>) value);
		} else if (value instanceof Object[]) {
			vals.addAll(Arrays.asList((Object[]) value));
		} else if (value != null && value.getClass().isArray()) {
			int len = java.lang.reflect.Array.getLength(value);
			for (int i = 0; i < len; i++) {
				vals.add(java.lang.reflect.Array.get(value, i));
			}
		} else if (value != null) {
			vals.add(value);
		}
		boolean not = cp.startsWith("not");
		Set<Object> distinct = new LinkedHashSet<>();
		for (Object v : vals) {
			if (v != null) {
				distinct.add(param(v, c));
			}
		}
		if (distinct.isEmpty()) {
			return not ? "1=1" : "1=0";
		}
		StringBuilder sb = new StringBuilder(c.sql).append(not ? " NOT IN (" : " IN (");
		boolean first = true;
		for (Object v : distinct) {
			sb.append(first ? "?" : ",?");
			first = false;
			params.add(v);
		}
		return sb.append(')').toString();
	}

	private static Object param(Object v, Col c) {
		if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
			v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
		}
		try {
			switch (c.fieldType) {
			case "long":
			case "int":
			case "seq":
				return v instanceof String && !((String) v).trim().matches("-?\\d+(\\.\\d+)?") ? v : Values.toLong(v);
			case "decimal":
				return v instanceof String && !((String) v).trim().matches("-?\\d+(\\.\\d+)?") ? v : Values.toBigDecimal(v);
			case "boolean":
				return Values.toBoolean(v);
			case "date":
				return Values.toDate(v);
			case "text":
			case "localestring":
				return Values.convert(v, "text", false);
			case "pk":
			case "basedata":
				if (c.textPk) {
					return String.valueOf(v);
				}
				return v instanceof String && !((String) v).trim().matches("-?\\d+") ? v : Values.toLong(v);
			default:
				return v;
			}
		} catch (RuntimeException e) {
			return v;
		}
	}
}
