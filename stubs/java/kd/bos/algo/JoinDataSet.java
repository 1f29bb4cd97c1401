// Stand-in for the Kingdee Cosmic platform: the join builder of DataSet.leftJoin(...).
package kd.bos.algo;

public interface JoinDataSet {

	/** Adds a key pair: a field of the left DataSet equals a field of the right one. */
	JoinDataSet on(String leftField, String rightField);

	/** Output fields looked up by name in the left DataSet, then in the right one ({@code name [as] alias}). */
	JoinDataSet select(String[] fields);

	DataSet finish();
}
