// Stand-in for the Kingdee Cosmic platform: a simple property of an entity type, built from metadata/<number>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private final String fieldType;
	private final String column;
	private final String tableName;
	private final LocaleString displayName;
	DynamicObjectType parent;

	/**
	 * @param fieldType long, int, decimal, text, boolean, date, localestring, basedata, entry, pk, seq, object
	 * @param tableName the extension table holding the column, null for the level's own table
	 */
	public DynamicProperty(String name, String fieldType, String column, String tableName, String displayName) {
		this.name = name;
		this.fieldType = fieldType;
		this.column = column;
		this.tableName = tableName;
		this.displayName = new LocaleString(displayName == null ? name : displayName);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public String getAlias() {
		return column;
	}

	/** Stand-in extra: the metadata type (long, int, decimal, text, boolean, date, localestring, basedata, entry, pk, seq, object). */
	public String getFieldType() {
		return fieldType;
	}

	/** Stand-in extra: the extension table holding this field, null when in the level's own table. */
	public String getTableName() {
		return tableName;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	public boolean isPrimaryKey() {
		return "pk".equals(fieldType);
	}

	@Override
	public String toString() {
		return name;
	}
}
