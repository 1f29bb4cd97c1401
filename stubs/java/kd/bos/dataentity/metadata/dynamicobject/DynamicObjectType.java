// Stand-in for the Kingdee Cosmic platform: the type of a DynamicObject (an entity level: header, entry, sub-entry, or a plain query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

	private final String name;
	private LocaleString displayName;
	private String tableName;
	private String pkColumn;
	private String parentColumn;
	private boolean textPk;
	private DynamicObjectType parentType;
	private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
	private final Map<String, DynamicProperty> propsLower = new LinkedHashMap<>();
	/** true for the plain row type of query results (properties are the selected names). */
	private boolean plain;

	public DynamicObjectType(String name) {
		this.name = name;
		this.displayName = new LocaleString(name);
	}

	/** A plain row type whose properties are the given names (query results). */
	public static DynamicObjectType plainRow(String name, List<String> columns) {
		DynamicObjectType t = new DynamicObjectType(name);
		t.plain = true;
		for (String c : columns) {
			if (t.getProperty(c) == null) {
				t.addProperty(new DynamicProperty(c, "object", null, null, c));
			}
		}
		return t;
	}

	public void addProperty(DynamicProperty p) {
		p.parent = this;
		props.put(p.getName(), p);
		propsLower.putIfAbsent(p.getName().toLowerCase(), p);
	}

	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = new LocaleString(displayName);
	}

	/** The property of this level, or null. */
	public DynamicProperty getProperty(String name) {
		if (name == null) {
			return null;
		}
		DynamicProperty p = props.get(name);
		return p != null ? p : propsLower.get(name.toLowerCase());
	}

	/** The property of this level, or null (sub-classes may look deeper). */
	public IDataEntityProperty findProperty(String name) {
		return getProperty(name);
	}

	public DynamicProperty getPrimaryKey() {
		for (DynamicProperty p : props.values()) {
			if (p.isPrimaryKey()) {
				return p;
			}
		}
		return null;
	}

	public DynamicObjectType getParent() {
		return parentType;
	}

	// ---- stand-in extras: storage layout ----

	public boolean isPlain() {
		return plain;
	}

	public String getTableName() {
		return tableName;
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	public boolean isTextPk() {
		return textPk;
	}

	public void setStorage(String tableName, String pkColumn, String parentColumn, boolean textPk, DynamicObjectType parentType) {
		this.tableName = tableName;
		this.pkColumn = pkColumn;
		this.parentColumn = parentColumn;
		this.textPk = textPk;
		this.parentType = parentType;
	}

	/** The entry (collection) properties of this level. */
	public List<DynamicCollectionProperty> getCollectionProperties() {
		List<DynamicCollectionProperty> list = new ArrayList<>();
		for (DynamicProperty p : props.values()) {
			if (p instanceof DynamicCollectionProperty) {
				list.add((DynamicCollectionProperty) p);
			}
		}
		return list;
	}

	/** The stored fields of this level (not pk, seq, entries). */
	public List<DynamicProperty> getStoredFields() {
		List<DynamicProperty> list = new ArrayList<>();
		for (DynamicProperty p : props.values()) {
			String t = p.getFieldType();
			if (!(p instanceof DynamicCollectionProperty) && !"pk".equals(t) && !"seq".equals(t) && !"object".equals(t)) {
				list.add(p);
			}
		}
		return list;
	}

	/** The extension tables used by this level's fields. */
	public Set<String> getExtensionTables() {
		Set<String> s = new LinkedHashSet<>();
		for (DynamicProperty p : getStoredFields()) {
			if (p.getTableName() != null && !p.getTableName().equalsIgnoreCase(tableName)) {
				s.add(p.getTableName());
			}
		}
		return Collections.unmodifiableSet(s);
	}

	@Override
	public String toString() {
		return name;
	}
}
