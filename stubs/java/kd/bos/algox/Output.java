// Stand-in for the Kingdee Cosmic platform: a customized AlgoX output, written when the session commits.
package kd.bos.algox;

import java.io.Serializable;

public interface Output extends Serializable {

	void open();

	void write(RowX row);

	void close();
}
