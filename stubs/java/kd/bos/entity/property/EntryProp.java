// Stand-in for the Kingdee Cosmic platform: an entry (or sub-entry) of a bill.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

	public EntryProp(String name, DynamicObjectType itemType, String displayName) {
		super(name, itemType, displayName);
	}
}
