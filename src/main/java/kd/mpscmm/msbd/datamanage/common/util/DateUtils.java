/*
 * Static date helpers: the current timestamp as text, and one day of the last seven formatted with
 * a localised pattern.
 */
package kd.mpscmm.msbd.datamanage.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日期工具。
 */
public class DateUtils {

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** 当前时间的字符串 */
	public static String getCurrentDateStr() {
		return DATE_TIME.format(LocalDateTime.now());
	}

	/** 近7天中第 i 天（0 为六天前，6 为今天）的日期，格式“yyyy年MM月dd日”，与 dateFormat 一致 */
	public static String getCurrentDateStr(int i) {
		// Midnight in the system zone, minus 6 - i days. Example: i = 0 gives six days ago and i =
		// 6 today; i is not range-checked, so i = 7 gives tomorrow.
		Date date = Date.from(LocalDate.now().minusDays(6L - i).atStartOfDay(ZoneId.systemDefault()).toInstant());
		return dateFormat(date, ResManager.loadKDString("yyyy年MM月dd日", "DateUtils_0", "mpscmm-msbd-datamanage"));
	}

	/** 按格式格式化日期，空日期为空串 */
	public static String dateFormat(Date date, String pattern) {
		// A new SimpleDateFormat is built on each call, since that class is not thread-safe and
		// must not be shared across threads.
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}
}
