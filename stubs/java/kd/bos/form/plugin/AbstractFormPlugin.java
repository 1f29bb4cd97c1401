// Stand-in for the Kingdee Cosmic platform: the base of form plug-ins (view, model, controls, listeners; the event methods are IFormPlugin's)
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.cache.PageCache;

public abstract class AbstractFormPlugin implements IFormPlugin, ItemClickListener, ClickListener {
	private IFormView view;

	@Override
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	/** The cache of this form's page. */
	public IPageCache getPageCache() {
		return new PageCache(view.getPageId());
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** Listens to item clicks of the toolbars of these keys. */
	public void addItemClickListeners(String... toolbarKeys) {
		for (String key : toolbarKeys) {
			Control c = getControl(key);
			if (c instanceof Toolbar) {
				((Toolbar) c).addItemClickListener(this);
			}
		}
	}

	/** Listens to clicks on the controls of these keys. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.addClickListener(this);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	@Override
	public void click(EventObject evt) {
	}
}
