// Stand-in for the Kingdee Cosmic platform: the page cache of a page id (in memory)
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
	private final Map<String, String> values;

	public PageCache(String pageId) {
		this.values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}
}
