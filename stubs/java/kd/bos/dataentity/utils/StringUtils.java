// Stand-in for the Kingdee Cosmic platform: string helpers (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

public final class StringUtils {

	private StringUtils() {
	}

	/** null, or a value whose text is empty or only white space. */
	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}
}
