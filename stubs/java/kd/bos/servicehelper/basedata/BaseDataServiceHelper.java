// Stand-in for the Kingdee Cosmic platform: basedata service helper (unit conversion from bd_measureunitconv)
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	/**
	 * The conversion from srcUnitId to desUnitId for the material: a bd_measureunitconv row (numerator, denominator),
	 * the material's own before a general one (no material); a row of the reverse direction answers with the ratio
	 * inverted. Null when none.
	 */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		if (srcUnitId == null || desUnitId == null) {
			return null;
		}
		DynamicObject direct = pick(materialId, srcUnitId, desUnitId);
		if (direct != null) {
			return direct;
		}
		DynamicObject reverse = pick(materialId, desUnitId, srcUnitId);
		if (reverse != null) {
			Object numerator = reverse.get("numerator");
			reverse.set("numerator", reverse.get("denominator"));
			reverse.set("denominator", numerator);
		}
		return reverse;
	}

	private static DynamicObject pick(Long materialId, Long srcUnitId, Long desUnitId) {
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_measureunitconv", "id,material,numerator,denominator",
				new QFilter[] { new QFilter("srcmuid", "=", srcUnitId), new QFilter("desmuid", "=", desUnitId) });
		DynamicObject general = null;
		for (DynamicObject row : rows) {
			long material = row.getLong("material");
			if (materialId != null && material == materialId.longValue()) {
				return row;
			}
			if (material == 0L && general == null) {
				general = row;
			}
		}
		return general;
	}
}
