// Stand-in for the Kingdee Cosmic platform: asks ORM.count to count distinct values.
package kd.bos.orm.query;

public final class WithDistinctable {

	private static final WithDistinctable INSTANCE = new WithDistinctable();

	private WithDistinctable() {
	}

	public static WithDistinctable get() {
		return INSTANCE;
	}
}
