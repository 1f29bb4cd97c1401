package kd.mpscmm.msbd.datamanage.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具。
 */
public class DateUtils {

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** 当前时间的字符串 */
	public static String getCurrentDateStr() {
		return DATE_TIME.format(LocalDateTime.now());
	}
}
