// Stand-in for the Kingdee Cosmic platform: an AlgoX reduce over the rows of one group.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void reduce(Iterable<RowX> values, Collector collector);

	public abstract RowMeta getResultRowMeta();
}
