// Stand-in for the Kingdee Cosmic platform: a list of DynamicObjects (entry rows or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType itemType;
	private transient java.util.Set<Object> storedPks;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	/** Stand-in extra: the row pks as last read from / saved to the database (rows gone from the list are deleted on save). */
	public java.util.Set<Object> getStoredPks() {
		return storedPks == null ? java.util.Collections.emptySet() : storedPks;
	}

	public void setStoredPks(java.util.Set<Object> pks) {
		this.storedPks = pks;
	}

	/** Adds a new, empty row of the item type and returns it. */
	public DynamicObject addNew() {
		if (itemType == null) {
			throw new IllegalStateException("stand-in: a collection without item type cannot addNew()");
		}
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		if (itemType.getProperty("seq") != null && "seq".equals(itemType.getProperty("seq").getFieldType())) {
			row.setRawValue("seq", size());
		}
		return row;
	}
}
