/*
 * BigDecimal helpers; null input gives zero rather than an exception.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

/**
 * BigDecimal 工具。
 */
public class BigDecimalUtil {

	public static final BigDecimal ONE = BigDecimal.ONE;

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/** 除以 100（如税率 13 -> 0.13），空值为 0 */
	public static BigDecimal div100(BigDecimal value) {
		// Division by 100 always terminates, so the unscaled divide never throws; 13 gives 0.13.
		return value == null ? BigDecimal.ZERO : value.divide(HUNDRED);
	}
}
