/*
 * Converts a quantity from one unit of measure to another for a material. getDesQtyConv returns
 * early for missing input or equal units. Otherwise it gets the conversion pair from getMUConv,
 * which can read and fill an application cache, and rounds the result with the scale and mode that
 * getRoundingMode reads from the target unit.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;

/**
 * 物料相关的公共方法：按物料的计量单位换算关系换算数量
 */
public class MaterialHelper {

	private static final Log logger = LogFactory.getLog(MaterialHelper.class);

	/**
	 * 换算关系缓存的超时时间（秒）
	 */
	private static final int CACHE_TIMEOUT = 300;

	/**
	 * Only static methods are used, so the class is never instantiated.
	 */
	private MaterialHelper() {
	}

	/**
	 * 把源单位的数量按物料的单位换算关系换算为目标单位的数量，按目标单位的精度与舍入方式取值
	 *
	 * @param materialId 物料（主物料）ID
	 * @param srcUnit    源计量单位
	 * @param srcQty     源数量
	 * @param desUnit    目标计量单位
	 * @param fromCache  是否从缓存取换算关系
	 * @return 目标单位数量；无换算关系或参数为空时返回0
	 */
	public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit, boolean fromCache) {
		// Zero is the result for every case that cannot be converted: missing arguments, a zero
		// quantity, or no conversion pair.
		BigDecimal desQty = BigDecimal.ZERO;
		if (materialId == null || srcUnit == null || desUnit == null || srcQty == null
				|| srcQty.compareTo(BigDecimal.ZERO) == 0) {
			return desQty;
		}
		// Both units must have Long primary keys, or the cast fails with ClassCastException.
		Long srcUnitId = (Long) srcUnit.getPkValue();
		Long desUnitId = (Long) desUnit.getPkValue();
		// For the same unit the input is returned as is, without being rounded to the unit's
		// precision.
		if (srcUnitId.equals(desUnitId)) {
			return srcQty;
		}
		// The pair is looked up for this direction only: source to target and target to source are
		// separate lookups and separate cache entries.
		Map<String, Integer> muConv = getMUConv(materialId, srcUnitId, desUnitId, fromCache);
		// A zero denominator is handled like a missing pair, so the division below never divides
		// by zero.
		if (muConv != null && muConv.get("denominator").intValue() != 0) {
			BigDecimal numerator = BigDecimal.valueOf(muConv.get("numerator").intValue());
			BigDecimal denominator = BigDecimal.valueOf(muConv.get("denominator").intValue());
			int precision = desUnit.getInt("precision");
			// The quantity is multiplied before it is divided, so only one rounding takes place.
			// For example, 7 with numerator 1, denominator 3 and precision 2 gives 2.33 under
			// HALF_UP and DOWN, and 2.34 under UP.
			desQty = srcQty.multiply(numerator).divide(denominator, precision, getRoundingMode(desUnit));
		} else {
			logger.info("物料{}的计量单位{}与{}无换算关系", materialId, srcUnitId, desUnitId);
		}
		return desQty;
	}

	/**
	 * 取物料的计量单位换算关系（分子、分母）
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Integer> getMUConv(Long materialId, Long srcUnitId, Long desUnitId, boolean fromCache) {
		// The key holds material, source unit and target unit in that order, so each direction of
		// a unit pair gets its own entry.
		String cacheKey = "getMUConv_" + materialId + "_" + srcUnitId + "_" + desUnitId;
		if (fromCache) {
			// Anything other than a Map found under the key is ignored, and the pair is read again
			// from base data.
			Object cached = AppCacheUtils.get(cacheKey, Map.class);
			if (cached instanceof Map) {
				return (Map<String, Integer>) cached;
			}
		}
		DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
		// A missing pair is never cached, so every call for that pair queries base data again.
		if (muConv == null) {
			return null;
		}
		Map<String, Integer> conv = new HashMap<>(4);
		conv.put("numerator", muConv.getInt("numerator"));
		conv.put("denominator", muConv.getInt("denominator"));
		// Only callers that asked for the cache write to it, with CACHE_TIMEOUT passed as the
		// timeout.
		if (fromCache) {
			AppCacheUtils.put(cacheKey, conv, CACHE_TIMEOUT);
		}
		return conv;
	}

	/**
	 * 计量单位的舍入方式：1 四舍五入，2 舍位，3 进位
	 */
	private static RoundingMode getRoundingMode(DynamicObject unit) {
		// "2" maps to DOWN and "3" to UP. Any other value, including "1" and null, falls through
		// to HALF_UP.
		String precisionAccount = unit.getString("precisionaccount");
		if ("2".equals(precisionAccount)) {
			return RoundingMode.DOWN;
		} else if ("3".equals(precisionAccount)) {
			return RoundingMode.UP;
		}
		return RoundingMode.HALF_UP;
	}
}
