// Stand-in for the Kingdee Cosmic platform: 16-character unique ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid16 {
	private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
	private final String value;

	private Uuid16(String value) {
		this.value = value;
	}

	public static Uuid16 create() {
		UUID uuid = UUID.randomUUID();
		long hi = uuid.getMostSignificantBits();
		long lo = uuid.getLeastSignificantBits();
		char[] chars = new char[16];
		for (int i = 0; i < 16; i++) {
			long bits = i < 8 ? hi >>> (i * 6) : lo >>> ((i - 8) * 6);
			chars[i] = DIGITS[(int) ((bits & 63) % DIGITS.length)];
		}
		return new Uuid16(new String(chars));
	}

	@Override
	public String toString() {
		return value;
	}
}
