// Stand-in for the Kingdee Cosmic platform: the events the form host fires on a form plug-in
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * When a form opens: initialize, registerListener, afterCreateNewData (new data only), beforeBindData, afterBindData.
 */
public interface IFormPlugin {

	void setView(IFormView view);

	default void initialize() {
	}

	default void registerListener(EventObject e) {
	}

	default void afterCreateNewData(EventObject e) {
	}

	default void afterCopyData(EventObject e) {
	}

	default void beforeBindData(EventObject e) {
	}

	default void afterBindData(EventObject e) {
	}

	default void propertyChanged(PropertyChangedArgs e) {
	}

	default void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	default void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	}
}
