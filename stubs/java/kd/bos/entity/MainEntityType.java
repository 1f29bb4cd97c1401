// Stand-in for the Kingdee Cosmic platform: the main type of an entity (bill, basedata, form), read from metadata/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	private final JSONObject metaJson;

	public MainEntityType(String number, JSONObject metaJson) {
		super(number);
		this.metaJson = metaJson;
	}

	/** Stand-in extra: the raw metadata file (for "plugins", "controls" and the like). */
	public JSONObject getMetaJson() {
		return metaJson;
	}

	/** The property of the header, else of an entry or sub-entry (first found). */
	@Override
	public IDataEntityProperty findProperty(String name) {
		return findDeep(this, name);
	}

	private static IDataEntityProperty findDeep(DynamicObjectType t, String name) {
		IDataEntityProperty p = t.getProperty(name);
		if (p != null) {
			return p;
		}
		for (DynamicCollectionProperty c : t.getCollectionProperties()) {
			p = findDeep(c.getItemType(), name);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** The header and all entries and sub-entries by key. */
	public Map<String, DynamicObjectType> getAllEntities() {
		Map<String, DynamicObjectType> map = new LinkedHashMap<>();
		collect(this, map);
		return map;
	}

	private static void collect(DynamicObjectType t, Map<String, DynamicObjectType> map) {
		map.put(t.getName(), t);
		for (DynamicCollectionProperty c : t.getCollectionProperties()) {
			collect(c.getItemType(), map);
		}
	}
}
