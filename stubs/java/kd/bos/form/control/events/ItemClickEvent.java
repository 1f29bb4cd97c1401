// Stand-in for the Kingdee Cosmic platform: a toolbar item was clicked; the source is the toolbar
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String itemKey;

	public ItemClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
