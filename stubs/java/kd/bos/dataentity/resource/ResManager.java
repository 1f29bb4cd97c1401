// Stand-in for the Kingdee Cosmic platform: multi-language resources (returns the default text).
package kd.bos.dataentity.resource;

public final class ResManager {

	private ResManager() {
	}

	/** Returns the default (Chinese) text; with arguments it is formatted by String.format. */
	public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
		if (description == null || args == null || args.length == 0) {
			return description;
		}
		return String.format(description, args);
	}
}
