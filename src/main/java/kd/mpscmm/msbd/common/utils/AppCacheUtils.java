/*
 * Static access to the "msbd" application cache, obtained once at class load; get reads a value as
 * the given type, put stores it with an expiry.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.IAppCache;

/**
 * 本应用的缓存。
 */
public class AppCacheUtils {

	private static final IAppCache CACHE = CacheFactory.getCommonCacheFactory().getOrCreateAppCache("msbd");

	public static <T> T get(String key, Class<T> type) {
		return CACHE.get(key, type);
	}

	/** 放入缓存，timeout 为秒 */
	public static void put(String key, Object value, int timeout) {
		CACHE.put(key, value, timeout);
	}
}
