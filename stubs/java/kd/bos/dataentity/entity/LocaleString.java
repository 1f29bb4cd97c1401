// Stand-in for the Kingdee Cosmic platform: LocaleString, a multi-language text whose toString is the current value.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class LocaleString implements ILocaleString {

	public static final String DEFAULT_LANG = "zh_CN";

	private final Map<String, String> values = new LinkedHashMap<>();

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	@Override
	public String getLocaleValue() {
		String v = values.get(DEFAULT_LANG);
		if (v == null && !values.isEmpty()) {
			v = values.values().iterator().next();
		}
		return v;
	}

	public void setLocaleValue(String value) {
		values.put(DEFAULT_LANG, value);
	}

	public String getLocaleValue_zh_CN() {
		return values.get(DEFAULT_LANG);
	}

	public String getItem(String lang) {
		return values.get(lang);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LocaleString) {
			return Objects.equals(toString(), o.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
