// Stand-in for the Kingdee Cosmic platform: where an AlgoX group reduce puts its result rows.
package kd.bos.algox;

public interface Collector {

	void collect(RowX row);
}
