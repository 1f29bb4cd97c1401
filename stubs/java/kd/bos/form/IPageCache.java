// Stand-in for the Kingdee Cosmic platform: the cache of an open page (strings by key, kept while the page is open)
package kd.bos.form;

public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void remove(String key);
}
