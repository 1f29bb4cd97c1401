// Stand-in for the Kingdee Cosmic platform: the type of an entry (or sub-entry) row.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

	public EntryType(String name) {
		super(name);
	}
}
