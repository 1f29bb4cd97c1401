// Stand-in for the Kingdee Cosmic platform: a set of rows read once (iterating consumes it; copy() does not).
package kd.bos.algo;

/**
 * Rows in memory. Iterating (for-each, hasNext/next) and the operations that make a new DataSet
 * (select, filter, groupBy, join, union, distinct, orderBy) consume the rows left; {@code copy()} gives an
 * independent DataSet of them without consuming.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean hasNext();

	Row next();

	/** True when no row is left (does not consume). */
	boolean isEmpty();

	DataSet copy();

	/** Items: field names, {@code expr alias} or {@code expr as alias}; a single item may list several, comma separated. */
	DataSet select(String... fields);

	DataSet filter(String expr);

	GroupbyDataSet groupBy(String[] groupFields);

	GroupbyDataSet groupBy();

	JoinDataSet join(DataSet other);

	JoinDataSet join(DataSet other, JoinType type);

	JoinDataSet leftJoin(DataSet other);

	/** Appends the rows of the others by column position. */
	DataSet union(DataSet... others);

	DataSet distinct();

	/** Fields, each optionally followed by {@code asc} or {@code desc}; nulls first. */
	DataSet orderBy(String[] fields);

	@Override
	void close();
}
