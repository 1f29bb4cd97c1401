// Stand-in for the Kingdee Cosmic platform: a basedata (reference) field; the column stores the referenced pk.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId, String column, String tableName, String displayName) {
		super(name, "basedata", column, tableName, displayName);
		this.baseEntityId = baseEntityId;
	}

	/** The number of the referenced entity. */
	public String getBaseEntityId() {
		return baseEntityId;
	}
}
