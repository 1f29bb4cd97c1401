// Stand-in for the Kingdee Cosmic platform: a customized AlgoX input (its row meta and its rows).
package kd.bos.algox;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.RowMeta;

public interface Input extends Serializable {

	RowMeta getRowMeta();

	Iterator<RowX> read();
}
