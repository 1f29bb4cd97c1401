// Stand-in for the Kingdee Cosmic platform: the ORM entry point (counts on the stand-in database).
package kd.bos.orm;

import kd.bos.orm.impl.Queries;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

	private ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	/** Counts the values of selectFields (usually "id") of an entity under filters, distinct when asked. */
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, WithDistinctable distinctable) {
		return Queries.count(entityName, selectFields, filters, distinctable != null);
	}
}
