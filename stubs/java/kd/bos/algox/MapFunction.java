// Stand-in for the Kingdee Cosmic platform: an AlgoX map from one row to one row of the result's meta.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract RowX map(RowX row);

	public abstract RowMeta getResultRowMeta();
}
