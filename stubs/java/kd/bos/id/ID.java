// Stand-in for the Kingdee Cosmic platform: the id generator (one per JVM, far above hand-written test ids).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

	private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000_000L);

	private ID() {
	}

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}

	public static String genStringId() {
		return Long.toString(genLongId(), 36).toUpperCase();
	}
}
