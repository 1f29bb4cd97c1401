// Stand-in for the Kingdee Cosmic platform: the binder of a DcJsonSerializer (the stand-in serializes every bean the same way)
package kd.bos.dataentity.serialization;

import java.util.List;

public class ListDcxmlBinder {
	private final boolean onlyDbProperty;
	private final List<?> dataEntityTypes;

	public ListDcxmlBinder(boolean onlyDbProperty, List<?> dataEntityTypes) {
		this.onlyDbProperty = onlyDbProperty;
		this.dataEntityTypes = dataEntityTypes;
	}
}
