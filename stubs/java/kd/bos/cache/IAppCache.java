// Stand-in for the Kingdee Cosmic platform: an application's cache.
package kd.bos.cache;

public interface IAppCache {

	void put(String key, Object value, int timeoutSeconds);

	<T> T get(String key, Class<T> type);
}
