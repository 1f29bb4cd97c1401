// Stand-in for the Kingdee Cosmic platform: DynamicObject, a data entity over its type (typed values, entries, basedata references loaded on demand); also the plain row of query results.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.MetaRegistry;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Values;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Map<String, DynamicObject> refCache;
	private boolean fromDatabase;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** Stand-in extra: whether this object was read from (or saved to) the database. */
	public boolean isFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	/** Whether the object holds its data (always, in the stand-in: there are no lazy shells). */
	public boolean isInitialized() {
		return true;
	}

	@Override
	public Object getPkValue() {
		DynamicProperty pk = type.getPrimaryKey();
		if (pk == null) {
			return values.get("id");
		}
		Object v = values.get(pk.getName());
		return v == null ? Values.defaultOf(pk) : v;
	}

	public void setPkValue(Object pk) {
		set("id", pk);
	}

	/** Stand-in extra: the stored value (basedata: the referenced pk or object as set), no defaults. */
	public Object getRawValue(String key) {
		DynamicProperty p = type.getProperty(key);
		return values.get(p == null ? key : p.getName());
	}

	/** Stand-in extra: sets a value as stored, without conversion. */
	public void setRawValue(String key, Object value) {
		DynamicProperty p = type.getProperty(key);
		values.put(p == null ? key : p.getName(), value);
	}

	public Object get(String key) {
		DynamicProperty p = type.getProperty(key);
		if (p != null) {
			return getProp(p);
		}
		if (values.containsKey(key)) {
			return values.get(key);
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(key)) {
				return e.getValue();
			}
		}
		if (key.endsWith("_id")) {
			DynamicProperty bp = type.getProperty(key.substring(0, key.length() - 3));
			if (bp instanceof BasedataProp) {
				Object raw = values.get(bp.getName());
				if (raw instanceof DynamicObject) {
					raw = ((DynamicObject) raw).getPkValue();
				}
				return raw == null ? (MetaRegistry.refTextPk(bp) ? "" : 0L) : raw;
			}
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = get(key.substring(0, dot));
			if (head == null) {
				return null;
			}
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(key.substring(dot + 1));
			}
		}
		if (type.isPlain()) {
			return null;
		}
		throw new IllegalArgumentException("stand-in: " + type.getName() + " has no property '" + key + "'");
	}

	private Object getProp(DynamicProperty p) {
		String name = p.getName();
		if (p instanceof DynamicCollectionProperty) {
			Object v = values.get(name);
			if (v == null) {
				DynamicObjectCollection c = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType());
				values.put(name, c);
				return c;
			}
			return v;
		}
		if (p instanceof BasedataProp) {
			Object raw = values.get(name);
			if (raw == null || raw instanceof DynamicObject) {
				return raw;
			}
			if (Values.isEmptyPk(raw)) {
				return null;
			}
			if (refCache == null) {
				refCache = new HashMap<>();
			}
			DynamicObject ref = refCache.get(name);
			if (ref == null || !String.valueOf(ref.getPkValue()).equals(String.valueOf(raw))) {
				ref = ObjectStore.loadOne(((BasedataProp) p).getBaseEntityId(), raw);
				if (ref != null) {
					refCache.put(name, ref);
				}
			}
			return ref;
		}
		if (!values.containsKey(name)) {
			if ("localestring".equals(p.getFieldType())) {
				LocaleString ls = new LocaleString();
				values.put(name, ls);
				return ls;
			}
			return Values.defaultOf(p);
		}
		Object v = values.get(name);
		if ("localestring".equals(p.getFieldType()) && !(v instanceof ILocaleString)) {
			v = new LocaleString(v == null ? null : v.toString());
			values.put(name, v);
		}
		return v;
	}

	public void set(String key, Object value) {
		DynamicProperty p = type.getProperty(key);
		if (p == null) {
			if (key.endsWith("_id")) {
				DynamicProperty bp = type.getProperty(key.substring(0, key.length() - 3));
				if (bp instanceof BasedataProp) {
					set(bp.getName(), value);
					return;
				}
			}
			if (type.isPlain() || values.containsKey(key)) {
				values.put(key, value);
				return;
			}
			throw new IllegalArgumentException("stand-in: " + type.getName() + " has no property '" + key + "'");
		}
		String name = p.getName();
		if (p instanceof DynamicCollectionProperty) {
			values.put(name, value);
			return;
		}
		if (p instanceof BasedataProp) {
			if (refCache != null) {
				refCache.remove(name);
			}
			values.put(name, value instanceof DynamicObject || value == null ? value
					: Values.convert(value, "basedata", MetaRegistry.refTextPk(p)));
			return;
		}
		String ft = p.getFieldType();
		if ("object".equals(ft) || "localestring".equals(ft)) {
			values.put(name, value);
			return;
		}
		values.put(name, Values.convert(value, ft, "pk".equals(ft) && type.isTextPk()));
	}

	public String getString(String key) {
		Object v = get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v.toString();
	}

	public long getLong(String key) {
		Long l = Values.toLong(get(key));
		return l == null ? 0L : l;
	}

	public int getInt(String key) {
		Integer i = Values.toInt(get(key));
		return i == null ? 0 : i;
	}

	public BigDecimal getBigDecimal(String key) {
		return Values.toBigDecimal(get(key));
	}

	public boolean getBoolean(String key) {
		Boolean b = Values.toBoolean(get(key));
		return b != null && b;
	}

	public Date getDate(String key) {
		return Values.toDate(get(key));
	}

	public DynamicObject getDynamicObject(String key) {
		Object v = get(key);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) get(key);
	}

	public ILocaleString getLocaleString(String key) {
		Object v = get(key);
		if (v == null) {
			return new LocaleString();
		}
		return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.getName()).append('{');
		boolean first = true;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			Object v = e.getValue();
			sb.append(e.getKey()).append('=');
			if (v instanceof DynamicObject) {
				sb.append(((DynamicObject) v).getDataEntityType().getName()).append('#').append(((DynamicObject) v).getPkValue());
			} else if (v instanceof DynamicObjectCollection) {
				sb.append('[').append(((DynamicObjectCollection) v).size()).append(" rows]");
			} else {
				sb.append(v);
			}
		}
		return sb.append('}').toString();
	}
}
