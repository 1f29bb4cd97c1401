// Stand-in for the Kingdee Cosmic platform: a collection property (entry / sub-entry) of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

	private final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType, String displayName) {
		super(name, "entry", null, null, displayName);
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}
}
