// Stand-in for the Kingdee Cosmic platform: a set of rows read once (iterating consumes it; copy() does not).
package kd.bos.algo;

/**
 * Rows in memory. Iterating (for-each, hasNext/next) and the operations that make a new DataSet
 * (select, filter, groupBy, leftJoin, distinct) consume the rows left; {@code copy()} gives an
 * independent DataSet of them without consuming.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean hasNext();

	Row next();

	DataSet copy();

	/** Items: field names, {@code expr alias} or {@code expr as alias}; a single item may list several, comma separated. */
	DataSet select(String... fields);

	DataSet filter(String expr);

	GroupbyDataSet groupBy(String[] groupFields);

	GroupbyDataSet groupBy();

	JoinDataSet leftJoin(DataSet other);

	DataSet distinct();

	@Override
	void close();
}
