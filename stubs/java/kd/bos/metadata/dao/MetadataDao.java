// Stand-in for the Kingdee Cosmic platform: the design-time metadata (bos_formmeta rows made from the metadata files)
package kd.bos.metadata.dao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.impl.MetaRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Every metadata file is one bos_formmeta row: its id, number, "istemplate" (true when the file says so) and
 * "inheritpath" (the ids of the entities it inherits, nearest last, from the file's "inherit": "&lt;number&gt;").
 * The rows are written when the table has none (at first use, and again after the tables were emptied).
 */
public final class MetadataDao {

	private MetadataDao() {
	}

	/** The metadata id of an entity number, or null when there is no such metadata. */
	public static String getIdByNumber(String number, MetaCategory category) {
		ensureFormMeta();
		DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter("number", "=", number).toArray());
		return row == null ? null : row.getString("id");
	}

	/**
	 * The runtime metadata of a metadata id: for MetaCategory.Entity an EntityMetadata whose items are the entity
	 * (id the metadata id), its fields, entries and sub-entries (id their key, parent id the level's id); null for an unknown id.
	 */
	public static Object readRuntimeMeta(String id, MetaCategory category) {
		ensureFormMeta();
		DynamicObject row = id == null ? null : QueryServiceHelper.queryOne("bos_formmeta", "number", new QFilter("id", "=", id).toArray());
		MainEntityType type = row == null ? null : MetaRegistry.find(row.getString("number"));
		if (type == null) {
			return null;
		}
		EntityMetadata meta = new EntityMetadata();
		meta.getItems().add(new EntityItem.MainEntity(id, "", type.getName(), type.getDisplayName()));
		addItems(meta, type, id);
		return meta;
	}

	private static void addItems(EntityMetadata meta, DynamicObjectType level, String levelId) {
		for (DynamicProperty p : level.getStoredFields()) {
			meta.getItems().add(new EntityItem.Field(p.getName(), levelId, p.getName(), p.getDisplayName()));
		}
		for (DynamicCollectionProperty entry : level.getCollectionProperties()) {
			boolean sub = level.getParent() != null;
			meta.getItems().add(sub ? new EntityItem.SubEntryEntity(entry.getName(), levelId, entry.getName(), entry.getItemType().getDisplayName())
					: new EntityItem.EntryEntity(entry.getName(), levelId, entry.getName(), entry.getItemType().getDisplayName()));
			addItems(meta, entry.getItemType(), entry.getName());
		}
	}

	private static synchronized void ensureFormMeta() {
		if (QueryServiceHelper.exists("bos_formmeta", new QFilter[0])) {
			return;
		}
		Map<String, MainEntityType> all = MetaRegistry.all();
		List<DynamicObject> rows = new ArrayList<>(all.size());
		for (MainEntityType type : all.values()) {
			JSONObject meta = type.getMetaJson();
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
			row.set("id", idOf(type.getName()));
			row.set("number", type.getName());
			row.set("istemplate", meta != null && meta.getBooleanValue("istemplate"));
			List<String> path = new ArrayList<>();
			for (String parent = meta == null ? null : meta.getString("inherit"); parent != null && all.containsKey(parent)
					&& path.size() < all.size(); parent = all.get(parent).getMetaJson().getString("inherit")) {
				path.add(0, idOf(parent));
			}
			row.set("inheritpath", String.join(",", path));
			rows.add(row);
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}

	/** A stable id for a number (the platform's ids are opaque strings too). */
	private static String idOf(String number) {
		return UUID.nameUUIDFromBytes(("formmeta/" + number).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")
				.substring(0, 16).toUpperCase();
	}
}
