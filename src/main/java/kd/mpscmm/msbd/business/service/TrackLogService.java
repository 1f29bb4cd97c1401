/*
 * Wraps the platform logger for a class and prefixes each info message with the app code, e.g. app
 * "conm" and "done" log "[conm] done".
 */
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 跟踪日志：按应用输出的日志，每条日志前带应用编码
 */
public class TrackLogService {

	private final Log logger;

	private final String appNumber;

	/**
	 * @param clazz     输出日志的类
	 * @param appNumber 应用编码（如 conm）
	 */
	public TrackLogService(Class<?> clazz, String appNumber) {
		this.logger = LogFactory.getLog(clazz);
		this.appNumber = appNumber;
	}

	public void info(String msg) {
		logger.info("[" + appNumber + "] " + msg);
	}
}
