// Stand-in for the Kingdee Cosmic platform: entity type helpers (the filter columns of an entity, from its metadata)
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.MetaRegistry;

public class EntityTypeUtil {

	/**
	 * The columns a filter grid offers on an entity: one map per field ("fieldName" the query path, "caption",
	 * "type"), header first, then entries and sub-entries ("billentry.qty"); a basedata field gives its
	 * referenced entity's "number" and "name" ("org.number", "org.name").
	 */
	public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
		List<Map<String, Object>> cols = new ArrayList<>();
		addColumns(entityType, "", "", cols);
		return cols;
	}

	private static void addColumns(DynamicObjectType level, String prefix, String captionPrefix, List<Map<String, Object>> cols) {
		for (DynamicProperty p : level.getStoredFields()) {
			String caption = captionPrefix + p.getDisplayName();
			if (p instanceof BasedataProp) {
				MainEntityType ref = MetaRegistry.find(((BasedataProp) p).getBaseEntityId());
				for (String sub : new String[] { "number", "name" }) {
					if (ref != null && ref.getProperty(sub) != null) {
						cols.add(column(prefix + p.getName() + "." + sub, caption + "." + ref.getProperty(sub).getDisplayName(),
								ref.getProperty(sub).getFieldType()));
					}
				}
			} else {
				cols.add(column(prefix + p.getName(), caption, p.getFieldType()));
			}
		}
		for (DynamicCollectionProperty entry : level.getCollectionProperties()) {
			DynamicObjectType it = entry.getItemType();
			addColumns(it, prefix + entry.getName() + ".", captionPrefix + it.getDisplayName() + ".", cols);
		}
	}

	private static Map<String, Object> column(String fieldName, String caption, String type) {
		Map<String, Object> col = new HashMap<>(4);
		col.put("fieldName", fieldName);
		col.put("caption", caption);
		col.put("type", type);
		return col;
	}
}
