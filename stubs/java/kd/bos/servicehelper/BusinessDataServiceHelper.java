// Stand-in for the Kingdee Cosmic platform: loads whole DynamicObjects (header, extension fields, entries; basedata on demand) and makes new ones.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MetaRegistry;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Queries;
import kd.bos.orm.query.QFilter;

/**
 * The select fields of the load methods are accepted and ignored: objects are always loaded whole.
 */
public final class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(MetaRegistry.require(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		List<Object> pks = Queries.primaryKeys(entityName, filters, orderBy, top);
		return ObjectStore.load(MetaRegistry.require(entityName), pks).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return ObjectStore.loadOne(entityName, pk);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return toMap(ObjectStore.load(MetaRegistry.require(entityName), Arrays.asList(pks)));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadFromCache(entityName, selectProperties, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return toMap(Arrays.asList(load(entityName, selectProperties, filters, orderBy)));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return ObjectStore.loadOne(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return ObjectStore.loadOne(entityName, pk);
	}

	private static Map<Object, DynamicObject> toMap(List<DynamicObject> objs) {
		if (objs.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : objs) {
			map.put(o.getPkValue(), o);
		}
		return map;
	}
}
