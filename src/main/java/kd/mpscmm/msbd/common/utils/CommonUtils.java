/*
 * Emptiness check that delegates entirely to the platform's ObjectUtils.isEmpty.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 通用工具。
 */
public class CommonUtils {

	/** 为空：null、空串、空集合、空映射、空数组 */
	public static boolean isNull(Object obj) {
		return ObjectUtils.isEmpty(obj);
	}
}
