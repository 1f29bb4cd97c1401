// Stand-in for the Kingdee Cosmic platform: entity types by number, from metadata/<number>.json.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.MetaRegistry;

public final class MetadataServiceHelper {

	private MetadataServiceHelper() {
	}

	public static MainEntityType getDataEntityType(String entityNumber) {
		return MetaRegistry.require(entityNumber);
	}
}
