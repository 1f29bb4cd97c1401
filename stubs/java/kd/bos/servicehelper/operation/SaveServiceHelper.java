// Stand-in for the Kingdee Cosmic platform: saves DynamicObjects (new ones get ids, entries too; existing ones are updated).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ObjectStore;

public final class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	public static Object[] save(DynamicObject[] dataEntities) {
		ObjectStore.save(dataEntities);
		return dataEntities;
	}
}
