// Stand-in for the Kingdee Cosmic platform: the host's view of an open form (model, plug-ins, controls, child forms, notifications)
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.PlatformOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.impl.MetaRegistry;

public class FormView implements IFormView {
	/** Where control types named by their simple name ("EntryGrid", "Tab", ...) in a form's "controls" are looked for. */
	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.container.",
			"kd.bos.form.field.", "kd.bos.form.chart." };

	private final String pageId = UUID.randomUUID().toString().replace("-", "");
	private final FormShowParameter showParameter;
	private final MainEntityType formType;
	private final FormView parent;
	private final FormDataModel model;
	private final List<IFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final List<String> notifications = new ArrayList<>();
	private final List<FormView> shownForms = new ArrayList<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enable = new HashMap<>();
	private Object returnData;
	private boolean closed;

	private FormView(FormShowParameter showParameter, MainEntityType formType, FormView parent) {
		this.showParameter = showParameter;
		this.formType = formType;
		this.parent = parent;
		this.model = new FormDataModel(formType, this);
	}

	/**
	 * Opens a form as the platform does: the model over a new object of the form's entity, or over the stored one
	 * when the parameter is a BillShowParameter with a pk; the plug-ins of the form's metadata ("plugins"), its
	 * controls ("controls"); then initialize, registerListener, afterCreateNewData (new data) or afterCopyData (a stored
	 * object opened in ADDNEW status, copied), beforeBindData,
	 * afterBindData. A child (parent not null) stays readable in the parent's getShownForms().
	 */
	public static FormView open(FormShowParameter parameter, FormView parent) {
		MainEntityType type = MetaRegistry.require(parameter.getFormId());
		FormView view = new FormView(parameter, type, parent);
		if (parent != null) {
			parent.shownForms.add(view);
		}
		SessionManager.getCurrent().put(view);
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		boolean load = pk != null && !"".equals(pk) && !"0".equals(String.valueOf(pk)) && type.getTableName() != null;
		// a stored object opened in ADDNEW status is copied
		boolean copy = load && ((BillShowParameter) parameter).getStatus() == OperationStatus.ADDNEW;
		if (copy) {
			view.model.copyData(pk);
		} else if (load) {
			view.model.loadData(pk);
		} else {
			view.model.createNewData();
		}
		view.createControls();
		view.createPlugins();
		EventObject e = new EventObject(view);
		view.firePlugins(IFormPlugin::initialize);
		view.firePlugins(p -> p.registerListener(e));
		EventObject modelEvent = new EventObject(view.model);
		if (copy) {
			view.firePlugins(p -> p.afterCopyData(modelEvent));
		} else if (!load) {
			view.firePlugins(p -> p.afterCreateNewData(modelEvent));
		}
		view.bindData();
		return view;
	}

	private void createControls() {
		JSONObject declared = formType.getMetaJson() == null ? null : formType.getMetaJson().getJSONObject("controls");
		if (declared == null) {
			return;
		}
		for (Map.Entry<String, Object> c : declared.entrySet()) {
			Control control = (Control) newInstance(controlClass(String.valueOf(c.getValue())));
			control.setKey(c.getKey());
			control.setView(this);
			controls.put(c.getKey(), control);
		}
	}

	private static String controlClass(String type) {
		if (type.indexOf('.') > 0) {
			return type;
		}
		for (String pkg : CONTROL_PACKAGES) {
			try {
				Class.forName(pkg + type);
				return pkg + type;
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		throw new IllegalArgumentException("stand-in: unknown control type '" + type + "'");
	}

	private void createPlugins() {
		JSONArray declared = formType.getMetaJson() == null ? null : formType.getMetaJson().getJSONArray("plugins");
		if (declared == null) {
			return;
		}
		for (Object className : declared) {
			IFormPlugin plugin = (IFormPlugin) newInstance(String.valueOf(className));
			plugin.setView(this);
			plugins.add(plugin);
		}
	}

	private static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("stand-in: cannot create " + className + ": " + e, e);
		}
	}

	/** Fires an event on every plug-in of the form, in the metadata's order. */
	public void firePlugins(Consumer<IFormPlugin> event) {
		for (IFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	private void bindData() {
		EventObject e = new EventObject(this);
		firePlugins(p -> p.beforeBindData(e));
		firePlugins(p -> p.afterBindData(e));
	}

	/** The platform's part of "save". */
	public void saveData() {
		model.save();
	}

	/** The platform's part of "refresh": reads the data again and binds it again. */
	public void refreshData() {
		model.reload();
		bindData();
	}

	/** The current row of an entry changed: the grids of the entries below it lose their focus. */
	void entryRowChanged(String entryKey) {
		for (Control c : controls.values()) {
			if (c instanceof AbstractGrid && model.isBelow(((AbstractGrid) c).getEntryKey(), entryKey)) {
				((AbstractGrid) c).getEntryState().setFocusRow(-1);
			}
		}
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		open(parameter, this);
	}

	@Override
	public OperationResult invokeOperation(String operationKey) {
		return new PlatformOperate(operationKey, this).invokeOperation();
	}

	@Override
	public void showTipNotification(String message) {
		// Only recorded for getNotifications, so nothing is shown; the platform shows the tip on
		// the client page.
		notifications.add(message);
	}

	@Override
	public void showErrorNotification(String message) {
		notifications.add(message);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		// Only recorded for getVisible, so no control changes; the platform hides or shows the
		// controls on the client page.
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			this.enable.put(key, enable);
		}
	}

	@Override
	public void updateView(String key) {
		// the host has no client to send the control to
	}

	/** Data a child form hands back; the parent's closedCallBack gets it when the child closes. */
	public void returnDataToParent(Object returnData) {
		this.returnData = returnData;
	}

	/** Closes the form; a child opened with a CloseCallBack fires that plug-in's closedCallBack in the parent. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		SessionManager.getCurrent().remove(pageId);
		CloseCallBack callBack = showParameter.getCloseCallBack();
		if (parent != null && callBack != null) {
			ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
			parent.firePlugins(p -> {
				if (p.getClass().getName().equals(callBack.getClassName())) {
					p.closedCallBack(evt);
				}
			});
		}
	}

	// ---- host read-back ----

	/** The notifications shown on this form, in order. */
	public List<String> getNotifications() {
		return Collections.unmodifiableList(notifications);
	}

	/** The child forms this form opened, in order. */
	public List<FormView> getShownForms() {
		return Collections.unmodifiableList(shownForms);
	}

	/** The last child form opened, or null. */
	public FormView getLastShownForm() {
		return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
	}

	/** What setVisible set for a key (null if nothing). */
	public Boolean getVisible(String key) {
		return visible.get(key);
	}

	/** What setEnable set for a key (null if nothing). */
	public Boolean getEnable(String key) {
		return enable.get(key);
	}
}
