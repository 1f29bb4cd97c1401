// Stand-in for the Kingdee Cosmic platform: the cache factory (in-memory app caches of this JVM, entries expiring after their time-out).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, IAppCache> appCaches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public IAppCache getOrCreateAppCache(String appId) {
		return appCaches.computeIfAbsent(appId, k -> new MemoryAppCache());
	}

	private static class MemoryAppCache implements IAppCache {
		private final Map<String, Object[]> values = new ConcurrentHashMap<>();

		@Override
		public void put(String key, Object value, int timeoutSeconds) {
			values.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
		}

		@Override
		public <T> T get(String key, Class<T> type) {
			Object[] entry = values.get(key);
			if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
				values.remove(key);
				return null;
			}
			return type.cast(entry[0]);
		}
	}
}
