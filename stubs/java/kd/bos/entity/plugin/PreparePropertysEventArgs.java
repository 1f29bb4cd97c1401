// Stand-in for the Kingdee Cosmic platform: event args letting a plug-in name the fields to load.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
	private List<String> fieldKeys = new ArrayList<>();

	public PreparePropertysEventArgs() {
	}

	public List<String> getFieldKeys() {
		return fieldKeys;
	}

	public void setFieldKeys(List<String> fieldKeys) {
		this.fieldKeys = fieldKeys;
	}
}
