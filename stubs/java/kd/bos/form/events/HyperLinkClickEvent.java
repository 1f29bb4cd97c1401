// Stand-in for the Kingdee Cosmic platform: a hyperlink cell of a grid was clicked; the source is the grid
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public HyperLinkClickEvent(Object source) {
		super(source);
	}
}
