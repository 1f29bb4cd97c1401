// Stand-in for the Kingdee Cosmic platform: the languages of the installation (one default language)
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.LocaleString;

public final class CultureInfoUtils {

	private CultureInfoUtils() {
	}

	public static String getDefaultLCId() {
		return LocaleString.DEFAULT_LANG;
	}
}
