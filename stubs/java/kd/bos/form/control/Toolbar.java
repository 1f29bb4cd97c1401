// Stand-in for the Kingdee Cosmic platform: a toolbar; an item click goes to its listeners, then runs the item's operation if any
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	/** Host action: the user clicks an item; operationKey (may be null) is the operation bound to the item. */
	public void itemClick(String itemKey, String operationKey) {
		ItemClickEvent evt = new ItemClickEvent(this, itemKey);
		for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.itemClick(evt);
		}
		if (operationKey != null && !operationKey.isEmpty() && view != null) {
			view.invokeOperation(operationKey);
		}
	}
}
