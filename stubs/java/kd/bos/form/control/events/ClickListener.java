// Stand-in for the Kingdee Cosmic platform: hears clicks on a control
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void click(EventObject evt) {
	}
}
