// Stand-in for the Kingdee Cosmic platform: the grouping builder of DataSet.groupBy(...).
package kd.bos.algo;

/**
 * Aggregates per group; columns are the group fields, then the aggregates in call order.
 * sum/max/min keep the field's name unless aliased; count(alias) counts the group's rows.
 */
public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet sum(String field, String alias);

	GroupbyDataSet count();

	GroupbyDataSet count(String alias);

	GroupbyDataSet max(String field);

	GroupbyDataSet max(String field, String alias);

	GroupbyDataSet min(String field);

	GroupbyDataSet min(String field, String alias);

	DataSet finish();
}
