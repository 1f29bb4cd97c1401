/*
 * Static helpers for running inspections: the termination flag in the app cache, list batching,
 * and field display names.
 */
package kd.mpscmm.msbd.datamanage.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;

/**
 * 巡检方案执行的公共方法。
 */
public class DmfSchemeExecuteHelper {

	/** 巡检单元终止标识在应用缓存中的键前缀 */
	public static final String TERMINATION_KEY = "msbd_inspectunit_termination_";

	/** 巡检单元是否已被终止（终止标识放在应用缓存中） */
	public static boolean getMulTermination(Long inspectUnitId) {
		// Key is prefix plus unit id, e.g. unit 123 gives TERMINATION_KEY + "123"; a missing entry
		// means not terminated.
		Boolean termination = AppCacheUtils.get(TERMINATION_KEY + inspectUnitId, Boolean.class);
		return termination != null && termination;
	}

	/** 按批量大小切分 */
	public static <T> List<List<T>> partition(List<T> list, int size) {
		List<List<T>> partition = new ArrayList<>(16);
		// Five items with size 2 give [0,1], [2,3], [4]; each batch is a copy, and an empty list
		// gives no batches.
		for (int i = 0; i < list.size(); i += size) {
			partition.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return partition;
	}

	/** 取实体字段的显示名称 */
	public static Map<String, String> getFieldName(String entityNumber, String... fieldKeys) {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		Map<String, String> fieldName = new HashMap<>(16);
		for (String fieldKey : fieldKeys) {
			IDataEntityProperty property = entityType.findProperty(fieldKey);
			// A field the entity does not have maps to its own key, so every requested key appears
			// in the result.
			fieldName.put(fieldKey, property == null ? fieldKey : String.valueOf(property.getDisplayName()));
		}
		return fieldName;
	}
}
