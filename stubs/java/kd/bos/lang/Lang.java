// Stand-in for the Kingdee Cosmic platform: the current language.
package kd.bos.lang;

public enum Lang {
	zh_CN, zh_TW, en_US;

	public static Lang get() {
		return zh_CN;
	}
}
