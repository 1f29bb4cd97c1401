// Stand-in for the Kingdee Cosmic platform: loads DynamicObjects (header, extension tables, entries, sub-entries) and saves them back.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

public final class ObjectStore {

	private static final int CHUNK = 1000;

	private ObjectStore() {
	}

	// ------------------------------------------------------------------ load

	/** The object of an entity by pk, or null. */
	public static DynamicObject loadOne(String entityName, Object pk) {
		MainEntityType t = MetaRegistry.require(entityName);
		List<DynamicObject> l = load(t, Collections.singletonList(pk));
		return l.isEmpty() ? null : l.get(0);
	}

	/** The objects of pks (in the order of pks, missing ones left out), with entries. */
	public static List<DynamicObject> load(MainEntityType t, Collection<?> pks) {
		if (t.getTableName() == null) {
			throw new IllegalArgumentException("stand-in: entity " + t.getName() + " has no table in its metadata");
		}
		List<Object> keys = new ArrayList<>();
		for (Object pk : pks) {
			if (pk instanceof DynamicObject) {
				pk = ((DynamicObject) pk).getPkValue();
			}
			if (pk != null) {
				keys.add(Values.convert(pk, "pk", t.isTextPk()));
			}
		}
		Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
		for (DynamicObject o : selectLevel(t, t.getPkColumn(), keys, null)) {
			byPk.put(o.getPkValue(), o);
		}
		loadChildren(t, byPk);
		List<DynamicObject> out = new ArrayList<>();
		for (Object k : keys) {
			DynamicObject o = byPk.get(k);
			if (o != null) {
				out.add(o);
			}
		}
		return out;
	}

	private static void loadChildren(DynamicObjectType level, Map<Object, DynamicObject> parents) {
		for (DynamicCollectionProperty cp : level.getCollectionProperties()) {
			DynamicObjectType it = cp.getItemType();
			for (DynamicObject p : parents.values()) {
				p.setRawValue(cp.getName(), new DynamicObjectCollection(it));
			}
			if (parents.isEmpty()) {
				continue;
			}
			Map<Object, DynamicObject> rows = new LinkedHashMap<>();
			Map<DynamicObject, Object> parentOf = new java.util.IdentityHashMap<>();
			for (DynamicObject row : selectLevel(it, it.getParentColumn(), new ArrayList<>(parents.keySet()), parentOf)) {
				Object parentPk = parentOf.get(row);
				DynamicObject parent = parents.get(parentPk);
				if (parent != null) {
					((DynamicObjectCollection) parent.getRawValue(cp.getName())).add(row);
				}
				rows.put(row.getPkValue(), row);
			}
			for (DynamicObject p : parents.values()) {
				DynamicObjectCollection c = (DynamicObjectCollection) p.getRawValue(cp.getName());
				Set<Object> ids = new HashSet<>();
				for (DynamicObject r : c) {
					ids.add(r.getPkValue());
				}
				c.setStoredPks(ids);
			}
			loadChildren(it, rows);
		}
	}

	private static List<DynamicObject> selectLevel(DynamicObjectType level, String byColumn, List<Object> ids,
			Map<DynamicObject, Object> parentOf) {
		List<DynamicObject> out = new ArrayList<>();
		if (ids.isEmpty()) {
			return out;
		}
		List<DynamicProperty> fields = level.getStoredFields();
		StringBuilder sel = new StringBuilder("SELECT m.").append(Store.q(level.getPkColumn()));
		boolean entry = level.getParentColumn() != null;
		if (entry) {
			sel.append(", m.").append(Store.q(level.getParentColumn())).append(", m.FSEQ");
		}
		Map<String, String> extAlias = new LinkedHashMap<>();
		StringBuilder from = new StringBuilder(" FROM ").append(Store.q(level.getTableName())).append(" m");
		for (DynamicProperty f : fields) {
			String tn = f.getTableName();
			String a = "m";
			if (tn != null && !tn.equalsIgnoreCase(level.getTableName())) {
				a = extAlias.get(tn.toUpperCase());
				if (a == null) {
					a = "e" + extAlias.size();
					extAlias.put(tn.toUpperCase(), a);
					String pk = Store.q(level.getPkColumn());
					from.append(" LEFT JOIN ").append(Store.q(tn)).append(' ').append(a).append(" ON ").append(a).append('.')
							.append(pk).append(" = m.").append(pk);
				}
			}
			sel.append(", ").append(a).append('.').append(Store.q(f.getAlias()));
		}
		String order = entry ? " ORDER BY m." + Store.q(level.getParentColumn()) + ", m.FSEQ" : "";
		boolean parentText = entry && level.getParent() != null && level.getParent().isTextPk();
		for (int start = 0; start < ids.size(); start += CHUNK) {
			List<Object> chunk = ids.subList(start, Math.min(ids.size(), start + CHUNK));
			StringBuilder sql = new StringBuilder(sel).append(from).append(" WHERE m.").append(Store.q(byColumn)).append(" IN (");
			for (int i = 0; i < chunk.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
			}
			sql.append(')').append(order);
			for (Object[] row : Store.query(sql.toString(), chunk).rows) {
				DynamicObject o = new DynamicObject(level);
				int c = 0;
				o.setRawValue("id", Values.convert(row[c++], "pk", level.isTextPk()));
				if (entry) {
					parentOf.put(o, Values.convert(row[c++], "pk", parentText));
					o.setRawValue("seq", Values.toInt(row[c++]));
				}
				for (DynamicProperty f : fields) {
					Object v = row[c++];
					if ("localestring".equals(f.getFieldType())) {
						v = new LocaleString(v == null ? "" : v.toString());
					} else if ("basedata".equals(f.getFieldType())) {
						v = v == null ? null : Values.convert(v, "basedata", MetaRegistry.refTextPk(f));
					} else {
						v = Values.convert(v, f.getFieldType(), false);
					}
					o.setRawValue(f.getName(), v);
				}
				o.setFromDatabase(true);
				out.add(o);
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ save

	/** Saves objects: new ones get ids (entries too), existing ones are updated; entry rows gone from a collection are deleted. */
	public static void save(DynamicObject[] objs) {
		if (objs == null) {
			return;
		}
		for (DynamicObject o : objs) {
			if (o == null) {
				continue;
			}
			DynamicObjectType t = o.getDataEntityType();
			if (!(t instanceof MainEntityType) || t.getTableName() == null) {
				throw new IllegalArgumentException("stand-in: cannot save an object of " + t.getName() + " (no entity table)");
			}
			saveLevel(t, o, null, 0);
		}
	}

	private static void saveLevel(DynamicObjectType level, DynamicObject o, Object parentPk, int seq) {
		Object pk = o.getRawValue("id");
		if (Values.isEmptyPk(pk)) {
			pk = level.isTextPk() ? ID.genStringId() : ID.genLongId();
		}
		pk = Values.convert(pk, "pk", level.isTextPk());
		o.setRawValue("id", pk);
		boolean entry = level.getParentColumn() != null;
		Map<String, List<String>> cols = new LinkedHashMap<>();
		Map<String, List<Object>> vals = new LinkedHashMap<>();
		String main = level.getTableName().toUpperCase();
		cols.put(main, new ArrayList<>());
		vals.put(main, new ArrayList<>());
		if (entry) {
			o.setRawValue("seq", seq);
			cols.get(main).add(level.getParentColumn());
			vals.get(main).add(parentPk);
			cols.get(main).add("fseq");
			vals.get(main).add(seq);
		}
		for (DynamicProperty f : level.getStoredFields()) {
			String tn = f.getTableName() == null ? main : f.getTableName().toUpperCase();
			cols.computeIfAbsent(tn, k -> new ArrayList<>()).add(f.getAlias());
			vals.computeIfAbsent(tn, k -> new ArrayList<>()).add(dbValue(f, o.getRawValue(f.getName())));
		}
		for (Map.Entry<String, List<String>> e : cols.entrySet()) {
			List<String> cs = e.getValue();
			List<Object> vs = new ArrayList<>();
			vs.add(pk);
			vs.addAll(vals.get(e.getKey()));
			StringBuilder sql = new StringBuilder("MERGE INTO ").append(Store.q(e.getKey())).append(" (").append(Store.q(level.getPkColumn()));
			for (String c : cs) {
				sql.append(", ").append(Store.q(c));
			}
			sql.append(") KEY (").append(Store.q(level.getPkColumn())).append(") VALUES (?");
			for (int i = 0; i < cs.size(); i++) {
				sql.append(",?");
			}
			Store.update(sql.append(')').toString(), vs);
		}
		for (DynamicCollectionProperty cp : level.getCollectionProperties()) {
			DynamicObjectType it = cp.getItemType();
			Object raw = o.getRawValue(cp.getName());
			List<DynamicObject> rows = raw instanceof Collection ? new ArrayList<>((Collection<DynamicObject>) raw) : Collections.emptyList();
			Set<Object> kept = new HashSet<>();
			int i = 0;
			for (DynamicObject row : rows) {
				saveLevel(it, row, pk, ++i);
				kept.add(row.getPkValue());
			}
			// rows read or saved before and gone from the collection now are deleted (rows others inserted since stay)
			List<Object> stale = new ArrayList<>();
			if (raw instanceof DynamicObjectCollection) {
				for (Object id : ((DynamicObjectCollection) raw).getStoredPks()) {
					if (!kept.contains(id)) {
						stale.add(id);
					}
				}
				((DynamicObjectCollection) raw).setStoredPks(kept);
			}
			delete(it, stale);
		}
		o.setFromDatabase(true);
	}

	private static Object dbValue(DynamicProperty f, Object raw) {
		String ft = f.getFieldType();
		if (raw instanceof ILocaleString) {
			raw = raw.toString();
		}
		Object v;
		if ("basedata".equals(ft)) {
			boolean text = MetaRegistry.refTextPk(f);
			v = raw == null ? null : Values.convert(raw, "basedata", text);
			if (v == null) {
				v = text ? "" : 0L;
			}
			return v;
		}
		if ("localestring".equals(ft)) {
			return raw == null ? "" : raw.toString();
		}
		v = Values.convert(raw, ft, false);
		return v == null ? Values.defaultOf(f) : v;
	}

	/** Deletes rows of a level (and their extension rows, entries and sub-entries) by pk. */
	public static void delete(DynamicObjectType level, List<Object> pks) {
		if (pks.isEmpty()) {
			return;
		}
		for (int start = 0; start < pks.size(); start += CHUNK) {
			List<Object> chunk = pks.subList(start, Math.min(pks.size(), start + CHUNK));
			String in = inList(chunk.size());
			for (DynamicCollectionProperty cp : level.getCollectionProperties()) {
				DynamicObjectType it = cp.getItemType();
				List<Object> childIds = new ArrayList<>();
				for (Object[] r : Store.query("SELECT " + Store.q(it.getPkColumn()) + " FROM " + Store.q(it.getTableName()) + " WHERE "
						+ Store.q(it.getParentColumn()) + " IN " + in, chunk).rows) {
					childIds.add(r[0]);
				}
				delete(it, childIds);
			}
			Set<String> tables = new java.util.LinkedHashSet<>();
			tables.add(level.getTableName());
			tables.addAll(level.getExtensionTables());
			for (String tn : tables) {
				Store.update("DELETE FROM " + Store.q(tn) + " WHERE " + Store.q(level.getPkColumn()) + " IN " + in, chunk);
			}
		}
	}

	private static String inList(int n) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(')').toString();
	}
}
