// Stand-in for the Kingdee Cosmic platform: reads every metadata/<number>.json on the classpath into entity types and creates their tables.
package kd.bos.orm.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class MetaRegistry {

	private static volatile Map<String, MainEntityType> types;

	private MetaRegistry() {
	}

	/** The entity type of a number, or null. */
	public static MainEntityType find(String number) {
		if (number == null) {
			return null;
		}
		return all().get(number);
	}

	/** The entity type of a number; fails when there is no metadata file for it. */
	public static MainEntityType require(String number) {
		MainEntityType t = find(number);
		if (t == null) {
			throw new IllegalArgumentException("stand-in: no metadata/" + number + ".json on the classpath");
		}
		return t;
	}

	public static Map<String, MainEntityType> all() {
		Map<String, MainEntityType> t = types;
		if (t == null) {
			synchronized (MetaRegistry.class) {
				if (types == null) {
					types = Collections.unmodifiableMap(loadAll());
				}
				t = types;
			}
		}
		return t;
	}

	// ---------------------------------------------------------------- reading

	private static Map<String, MainEntityType> loadAll() {
		Map<String, String> files = new TreeMap<>();
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				cl = MetaRegistry.class.getClassLoader();
			}
			Enumeration<URL> urls = cl.getResources("metadata");
			while (urls.hasMoreElements()) {
				scan(urls.nextElement(), files);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot list metadata/: " + e.getMessage(), e);
		}
		Map<String, JSONObject> jsons = new LinkedHashMap<>();
		for (Map.Entry<String, String> f : files.entrySet()) {
			JSONObject o = JSON.parseObject(f.getValue(), Feature.OrderedField);
			String number = o.getString("number");
			if (number == null) {
				number = f.getKey();
			}
			if (jsons.containsKey(number)) {
				System.err.println("[stand-in] metadata " + number + " found twice; the first is kept");
				continue;
			}
			jsons.put(number, o);
		}
		Map<String, MainEntityType> map = new LinkedHashMap<>();
		for (Map.Entry<String, JSONObject> e : jsons.entrySet()) {
			map.put(e.getKey(), build(e.getKey(), e.getValue(), jsons));
		}
		return map;
	}

	private static void scan(URL url, Map<String, String> files) throws IOException {
		if ("file".equals(url.getProtocol())) {
			File dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
			File[] list = dir.listFiles((d, n) -> n.endsWith(".json"));
			if (list == null) {
				return;
			}
			for (File f : list) {
				String n = f.getName().substring(0, f.getName().length() - 5);
				files.putIfAbsent(n, new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
		} else if ("jar".equals(url.getProtocol())) {
			URLConnection con = url.openConnection();
			if (!(con instanceof JarURLConnection)) {
				return;
			}
			JarFile jar = ((JarURLConnection) con).getJarFile();
			Enumeration<JarEntry> en = jar.entries();
			while (en.hasMoreElements()) {
				JarEntry je = en.nextElement();
				String name = je.getName();
				if (name.startsWith("metadata/") && name.endsWith(".json") && name.indexOf('/', 9) < 0) {
					try (InputStream in = jar.getInputStream(je)) {
						files.putIfAbsent(name.substring(9, name.length() - 5), readAll(in));
					}
				}
			}
		}
	}

	static String readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static MainEntityType build(String number, JSONObject o, Map<String, JSONObject> all) {
		MainEntityType t = new MainEntityType(number, o);
		t.setDisplayName(o.getString("name") == null ? number : o.getString("name"));
		boolean textPk = "text".equalsIgnoreCase(o.getString("pk"));
		t.setStorage(o.getString("table"), "fid", null, textPk, null);
		t.addProperty(new DynamicProperty("id", "pk", "fid", null, "ID"));
		fillLevel(t, o, all, 0);
		return t;
	}

	private static void fillLevel(DynamicObjectType level, JSONObject o, Map<String, JSONObject> all, int depth) {
		JSONObject fields = o.getJSONObject("fields");
		if (fields != null) {
			for (Map.Entry<String, Object> f : fields.entrySet()) {
				if ("id".equalsIgnoreCase(f.getKey()) || ("seq".equalsIgnoreCase(f.getKey()) && level.getParentColumn() != null)) {
					continue; // the level's own pk / order column
				}
				level.addProperty(field(f.getKey(), f.getValue(), all));
			}
		}
		JSONObject entries = o.getJSONObject("entries");
		if (entries != null) {
			for (Map.Entry<String, Object> e : entries.entrySet()) {
				JSONObject eo = (JSONObject) e.getValue();
				EntryType et = new EntryType(e.getKey());
				et.setDisplayName(eo.getString("name") == null ? e.getKey() : eo.getString("name"));
				String pkCol = depth == 0 ? "fentryid" : "fdetailid";
				et.setStorage(eo.getString("table"), pkCol, level.getPkColumn(), false, level);
				et.addProperty(new DynamicProperty("id", "pk", pkCol, null, "ID"));
				et.addProperty(new DynamicProperty("seq", "seq", "fseq", null, "seq"));
				fillLevel(et, eo, all, depth + 1);
				level.addProperty(new EntryProp(e.getKey(), et, eo.getString("name")));
			}
		}
	}

	private static DynamicProperty field(String key, Object spec, Map<String, JSONObject> all) {
		String type;
		String table = null;
		String column = null;
		String name = null;
		if (spec instanceof JSONObject) {
			JSONObject so = (JSONObject) spec;
			type = so.getString("type");
			table = so.getString("table");
			column = so.getString("column");
			name = so.getString("name");
		} else {
			type = String.valueOf(spec);
		}
		if (type == null) {
			type = "text";
		}
		if (column == null) {
			column = "f" + key;
		}
		if (type.startsWith("basedata:")) {
			return new BasedataProp(key, type.substring(9).trim(), column, table, name);
		}
		return new DynamicProperty(key, normalize(type), column, table, name);
	}

	private static String normalize(String type) {
		switch (type.toLowerCase()) {
		case "long":
		case "bigint":
			return "long";
		case "int":
		case "integer":
			return "int";
		case "decimal":
		case "amount":
		case "qty":
		case "price":
			return "decimal";
		case "boolean":
		case "bool":
			return "boolean";
		case "date":
		case "datetime":
			return "date";
		case "localestring":
			return "localestring";
		case "text":
		case "string":
			return "text";
		default:
			System.err.println("[stand-in] unknown metadata type '" + type + "', taken as text");
			return "text";
		}
	}

	// ---------------------------------------------------------------- tables

	private static final class TableDef {
		final List<String> indexed = new ArrayList<>();
		final String pk;
		final Map<String, String> cols = new LinkedHashMap<>();

		TableDef(String pk, String pkType) {
			this.pk = pk.toUpperCase();
			cols.put(this.pk, pkType + " PRIMARY KEY");
		}
	}

	/** The SQL type (with default) of a stored property. */
	public static String sqlType(DynamicProperty p) {
		switch (p.getFieldType()) {
		case "long":
			return "BIGINT DEFAULT 0";
		case "int":
		case "seq":
			return "INT DEFAULT 0";
		case "decimal":
			return "DECIMAL(38,10) DEFAULT 0";
		case "boolean":
			return "BOOLEAN DEFAULT FALSE";
		case "date":
			return "TIMESTAMP";
		case "basedata":
			return refTextPk(p) ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
		default:
			return "VARCHAR DEFAULT ''";
		}
	}

	/** Whether a basedata property refers to an entity with a text pk. */
	public static boolean refTextPk(DynamicProperty p) {
		if (!(p instanceof BasedataProp)) {
			return false;
		}
		MainEntityType ref = all().get(((BasedataProp) p).getBaseEntityId());
		return ref != null && ref.isTextPk();
	}

	static void createTables() {
		Map<String, TableDef> tables = new LinkedHashMap<>();
		for (MainEntityType t : all().values()) {
			if (t.getTableName() != null) {
				define(t, tables, t.isTextPk() ? "VARCHAR" : "BIGINT");
			}
		}
		List<String> ddl = new ArrayList<>();
		for (Map.Entry<String, TableDef> e : tables.entrySet()) {
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(Store.q(e.getKey())).append(" (");
			boolean first = true;
			for (Map.Entry<String, String> c : e.getValue().cols.entrySet()) {
				if (!first) {
					sb.append(", ");
				}
				first = false;
				sb.append(Store.q(c.getKey())).append(' ').append(c.getValue());
			}
			ddl.add(sb.append(')').toString());
			for (String col : e.getValue().indexed) {
				ddl.add("CREATE INDEX IF NOT EXISTS " + Store.q("IDX_" + e.getKey() + "_" + col) + " ON " + Store.q(e.getKey())
						+ " (" + Store.q(col) + ")");
			}
		}
		try (Connection c = Store.rawConnection(); Statement st = c.createStatement()) {
			for (String sql : ddl) {
				st.execute(sql);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot create the stand-in tables: " + e.getMessage(), e);
		}
	}

	private static void define(DynamicObjectType level, Map<String, TableDef> tables, String pkType) {
		String main = level.getTableName();
		if (main == null) {
			return;
		}
		TableDef td = table(tables, main, level.getPkColumn(), pkType);
		if (level.getParentColumn() != null) {
			String parentType = level.getParent() != null && level.getParent().isTextPk() ? "VARCHAR" : "BIGINT";
			if (td.cols.putIfAbsent(level.getParentColumn().toUpperCase(), parentType) == null) {
				td.indexed.add(level.getParentColumn().toUpperCase());
			}
			td.cols.putIfAbsent("FSEQ", "INT DEFAULT 0");
		}
		for (DynamicProperty p : level.getStoredFields()) {
			String tn = p.getTableName() == null ? main : p.getTableName();
			TableDef d = table(tables, tn, level.getPkColumn(), pkType);
			d.cols.putIfAbsent(p.getAlias().toUpperCase(), sqlType(p));
		}
		for (DynamicCollectionProperty cp : level.getCollectionProperties()) {
			define(cp.getItemType(), tables, "BIGINT");
		}
	}

	private static TableDef table(Map<String, TableDef> tables, String name, String pk, String pkType) {
		return tables.computeIfAbsent(name.toUpperCase(), k -> new TableDef(pk, pkType));
	}
}
