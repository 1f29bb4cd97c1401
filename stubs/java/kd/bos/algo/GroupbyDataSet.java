// Stand-in for the Kingdee Cosmic platform: the grouping builder of DataSet.groupBy(...).
package kd.bos.algo;

/**
 * Aggregates per group; columns are the group fields, then the aggregates in call order.
 * sum keeps the field's name; count(alias) counts the group's rows.
 */
public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet count(String alias);

	DataSet finish();
}
