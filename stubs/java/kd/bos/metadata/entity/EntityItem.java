// Stand-in for the Kingdee Cosmic platform: an item of an entity's design-time metadata (the kinds below name its type)
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> {
	private String id;
	private String parentId;
	private String key;
	private LocaleString name;

	protected EntityItem(String id, String parentId, String key, LocaleString name) {
		this.id = id;
		this.parentId = parentId;
		this.key = key;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getKey() {
		return key;
	}

	public LocaleString getName() {
		return name;
	}

	/** The entity itself (header). */
	public static class MainEntity extends EntityItem<Object> {
		public MainEntity(String id, String parentId, String key, LocaleString name) {
			super(id, parentId, key, name);
		}
	}

	/** An entry. */
	public static class EntryEntity extends EntityItem<Object> {
		public EntryEntity(String id, String parentId, String key, LocaleString name) {
			super(id, parentId, key, name);
		}
	}

	/** A sub-entry (an entry of an entry). */
	public static class SubEntryEntity extends EntityItem<Object> {
		public SubEntryEntity(String id, String parentId, String key, LocaleString name) {
			super(id, parentId, key, name);
		}
	}

	/** A field. */
	public static class Field extends EntityItem<Object> {
		public Field(String id, String parentId, String key, LocaleString name) {
			super(id, parentId, key, name);
		}
	}
}
