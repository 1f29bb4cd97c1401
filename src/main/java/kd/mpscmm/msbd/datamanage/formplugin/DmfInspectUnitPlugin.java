/*
 * Edits a configuration record that links a chosen bill (the "entity" field) to a filter condition
 * and to three entries: validation rules, plugins and microservice calls. Toolbar clicks, a click
 * on a rule's description and double-clicks on rule rows open modal child forms, and each form
 * carries an action id in its CloseCallBack. closedCallBack switches on that id and hands the
 * returned data to a receive method, which writes it into a new or the current entry row. The
 * filter grid's columns come from the chosen bill's runtime entity type. The condition is stored
 * as JSON in areajson_tag on save and read back in beforeBindData. Changing the bill clears the
 * validation entry, because each rule was edited against that bill's metadata.
 */
package kd.mpscmm.msbd.datamanage.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.pojo.MethodParameter;

import org.apache.commons.lang.StringUtils;

/**
 * The class also acts as a row-click listener so that double-clicking a row of the validentity
 * grid opens the rule editor.
 */
public class DmfInspectUnitPlugin extends AbstractFormPlugin implements RowClickEventListener {

	@Override
	public void initialize() {
		super.initialize();
		// Registers the toolbars whose item clicks reach itemClick, where each item key is
		// matched.
		this.addItemClickListeners("tbmain", "tbar_cancleplugin", "tbar_validcondition", "tbar_cancleplugin1");
		// Without this registration click() would never fire for the description hyperlink, so
		// clicking it would not open the rule editor.
		this.addClickListeners(new String[] { "validdescription" });
		EntryGrid validEntryGrid = this.getView().getControl("validentity");
		// The grid may be absent from the form layout, so the listener is only attached when the
		// control exists.
		if (validEntryGrid != null) {
			validEntryGrid.addRowClickListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new record has no bill yet, so passing null leaves the filter grid with no columns to
		// choose from.
		updateAreaFilter(null);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("validdescription".equals(key)) {// 描述超文本打开编辑窗口
			doModifyBizValid();
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Columns must be set before the condition, because the condition refers to fields of the
		// bill's entity type.
		initEntityFilterGrid();
		String unitQFilterStr = this.getModel().getDataEntity().getString("areajson_tag");
		FilterGrid filterFilter = getControl("areafilter");
		// A blank value (never saved, or saved while the grid was missing) shows an empty
		// condition. Otherwise the JSON written by beforeDoOperation on save is turned back into a
		// condition.
		if (StringUtils.isBlank(unitQFilterStr)) {
			filterFilter.SetValue(new FilterCondition());
		} else {
			FilterCondition condition = SerializationUtils.fromJsonString(unitQFilterStr, FilterCondition.class);
			filterFilter.SetValue(condition);
		}
	}

	/**
	 * 初始化过滤条件控件
	 */
	private void initEntityFilterGrid() {
		final String billName = "entity";
		final String filterGridField = "areafilter";
		DynamicObject bill = (DynamicObject) this.getModel().getValue(billName);
		FilterGrid filterGrid = this.getView().getControl(filterGridField);
		List<Map<String, Object>> cols;
		// With no bill there are no fields to filter on, so the column list is emptied.
		if (bill == null) {
			filterGrid.setFilterColumns(Collections.emptyList());
		} else {
			// The bill's "number" value names the entity whose metadata supplies the filterable
			// columns and the entity number of the grid.
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(bill.getString("number"));
			EntityTypeUtil helper = new EntityTypeUtil();
			cols = helper.getFilterColumns(dataEntityType);
			filterGrid.setEntityNumber(dataEntityType.getName());
			filterGrid.setFilterColumns(cols);
		}
		this.getView().updateView(filterGridField);
	}

	/**
	 * 更新过滤条件数据
	 */
	private void updateAreaFilter(DynamicObject srcBill) {
		FilterGrid filterGrid = this.getView().getControl("areafilter");
		// With a null bill only the columns are cleared and the grid's current value is left as it
		// is.
		if (srcBill == null) {
			filterGrid.setFilterColumns(Collections.emptyList());
		} else {
			// The old condition refers to the previous bill's fields, so it is reset before
			// columns are rebuilt. initEntityFilterGrid reads the new bill from the model and sets
			// the entity number again from the resolved type.
			filterGrid.SetValue(new FilterCondition());
			filterGrid.setEntityNumber(srcBill.getString("number"));
			initEntityFilterGrid();
		}
		getView().updateView("areafilter");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if ("entity".equals(name)) {
			DynamicObject srcBill = (DynamicObject) newValue;
			updateAreaFilter(srcBill);
			// 对照单据类型，校验是否变更单据类型，变更单据类型则清空所有业务校验信息
			if (srcBill == null || newValue != oldValue) {
				IDataModel dataModel = this.getModel();
				DynamicObjectCollection validEntityList = dataModel.getDataEntity(true).getDynamicObjectCollection("validentity");
				int size = validEntityList.size();
				if (size > 0) {
					// Rows are removed from the last index down, so the indexes still to be
					// removed do not shift.
					for (int i = size - 1; i >= 0; i--) {
						validEntityList.remove(i);
					}
					getView().updateView("validentity");
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		IDataModel model = this.getModel();
		AbstractOperate opt = (AbstractOperate) e.getSource();
		final String key = opt.getOperateKey();
		// The current condition is serialized into areajson_tag before the save itself runs, so it
		// is stored with the record and restored in beforeBindData.
		if ("save".equals(key)) {
			String sourceFs = getFilterGridCondition("areafilter");
			model.setValue("areajson_tag", sourceFs);
		}
		// For cusparm the parameter dialog is opened for the current plugin row, and the operation
		// is cancelled so that opening the dialog is its only effect.
		if ("cusparm".equals(key)) {
			int index = model.getEntryCurrentRowIndex("pluginentry");
			DynamicObject result = model.getDataEntity(true);
			DynamicObject resultEntry = result.getDynamicObjectCollection("pluginentry").get(index);
			FormShowParameter customParameter = new FormShowParameter();
			customParameter.getOpenStyle().setShowType(ShowType.Modal);
			customParameter.setFormId("msbd_customparameter");
			String customParameterStr = resultEntry.getString("customparameter_tag");
			// An empty stored string sends no parameter list, so the dialog opens without
			// prefilled values.
			if (!"".equals(customParameterStr)) {
				List<?> customParameterList = SerializationUtils.fromJsonStringToList(customParameterStr, Map.class);
				customParameter.setCustomParam("customparameter", customParameterList);
			}
			customParameter.setCloseCallBack(new CloseCallBack(this, "customparameter"));
			this.getView().showForm(customParameter);
			e.setCancel(true);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		IFormView view = getView();
		String barItemKey = evt.getItemKey();
		// The checks are separate ifs, but the keys differ, so at most one branch runs per click.
		// Plugin keys are compared ignoring case.
		if (barItemKey.equalsIgnoreCase("baraddplugin")) {
			this.showAddPlugForm(view, this);
		}
		if (barItemKey.equalsIgnoreCase("barmodifyplugin")) {
			this.showModifyPlugForm(view, this);
		}
		// Rule actions need a bill because the rule editor's metadata context is built from it.
		// The plugin and microservice actions do not check this.
		if (barItemKey.equalsIgnoreCase("btnaddvalid")) {
			Object entity = this.getModel().getValue("entity");
			if (entity == null) {
				view.showTipNotification(ResManager.loadKDString("请优先选择对应单据。", "DmfInspectUnitPlugin_0", "mpscmm-msbd-datamanage", new Object[0]));
				return;
			}
			this.doNewBizValid();
		}
		// The description key is accepted here as well as in click(), so both paths open the
		// editor for the focused row.
		if (barItemKey.equalsIgnoreCase("barmodifyvalid") || "validdescription".equals(barItemKey)) {
			Object entity = this.getModel().getValue("entity");
			if (entity == null) {
				view.showTipNotification(ResManager.loadKDString("请优先选择对应单据。", "DmfInspectUnitPlugin_0", "mpscmm-msbd-datamanage", new Object[0]));
				return;
			}
			this.doModifyBizValid();
		}
		if (barItemKey.equalsIgnoreCase("baraddms")) {
			this.doNewBizMicroService();
		}
		if (barItemKey.equalsIgnoreCase("barmodifyms")) {
			this.doModifyBizMicroService();
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent e) {
		// The interface's default handling runs first. Only double-clicks on the validation entry
		// open the rule editor.
		RowClickEventListener.super.entryRowDoubleClick(e);
		EntryGrid entry = (EntryGrid) e.getSource();
		String entryKey = entry.getEntryKey();
		if ("validentity".equals(entryKey)) {
			doModifyBizValid();
		}
	}

	/**
	 * <p>
	 * Description: 编辑业务校验的规则逻辑。
	 * </p>
	 */
	private void doModifyBizValid() {
		AbstractGrid grid = this.getView().getControl("validentity");
		// The focused row is -1 when nothing is selected; showUpdateEntryTips then shows a tip and
		// the editor is not opened.
		int rowKey = grid.getEntryState().getFocusRow();// 获取当前子录的行索引
		boolean validEntity = showUpdateEntryTips(rowKey);
		if (!validEntity) {
			return;
		}
		FormShowParameter editValidRulePara = new FormShowParameter();
		editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
		editValidRulePara.setFormId("msbd_validationcondition");
		// The stored serialized rule is passed as "Rule" and the bill's field list as
		// "MetaContext", a list holding one element. The callback id routes the result to
		// receiveModifyBizVaild.
		editValidRulePara.setCustomParam("Rule", this.getModel().getValue("validjson_tag", rowKey));
		List<List<Map<String, Object>>> editFormContext = new ArrayList<>();
		editFormContext.add(buildDesignContext((DynamicObject) this.getModel().getValue("entity")));
		editValidRulePara.setCustomParam("MetaContext", editFormContext);
		editValidRulePara.setCloseCallBack(new CloseCallBack(this, "barmodifyvalid"));
		this.getView().showForm(editValidRulePara);
	}
	
	private boolean showUpdateEntryTips(int rowKey) {
		// Any negative index counts as "no row selected" and shows a tip asking the user to pick
		// one.
		if (rowKey<=-1) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一行。", "DmfInspectUnitPlugin_1", "mpscmm-msbd-datamanage", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id is the string given to each CloseCallBack when its form was opened, which
		// selects the handler below.
		this.closedCallBack(closedCallBackEvent.getActionId(), closedCallBackEvent.getReturnData());
	}

	private void closedCallBack(final String sourceFldKey, Object returnData) {
		IFormView view = this.getView();
		// "btnaddplug" is the id set in showAddPlugForm and is not the toolbar key baraddplugin,
		// so both places must change together.
		if ("btnaddplug".equals(sourceFldKey)) {// 新增插件回调事件
			this.receiveNewPlug(view, returnData);

		} else if ("barmodifyplugin".equals(sourceFldKey)) {// 编辑插件回调事件
			this.receiveModifyPlug(view, returnData);

		} else if ("btnaddvalid".equals(sourceFldKey)) {// 新建业务校验回调事件
			this.receiveNewBizVaild(returnData);

		} else if ("barmodifyvalid".equals(sourceFldKey)) {// 编辑业务校验回调事件
			this.receiveModifyBizVaild(returnData);

		} else if ("baraddms".equals(sourceFldKey)) {// 新建微服务回调
			this.receiveNewMs(returnData);

		} else if ("barmodifyms".equals(sourceFldKey)) {//编辑微服务回调
			this.receiveModifyMs(returnData);

		} else if ("customparameter".equals(sourceFldKey)) {// 自定义参数回调事件
			// Returned data is treated as a list of MethodParameter. A null result, such as a
			// closed dialog, changes nothing.
			List<MethodParameter> methodParameterList = (List<MethodParameter>) returnData;
			if (returnData != null && methodParameterList.size() > 0) {
				String methodParameterListStr = SerializationUtils.toJsonString(methodParameterList);
				int row = view.getModel().getEntryCurrentRowIndex("pluginentry");
				// The full JSON goes into customparameter_tag, and customparameter gets a display
				// copy capped at 255 characters.
				this.getModel().setValue("customparameter_tag", SerializationUtils.toJsonString(methodParameterList), row);
				if (methodParameterListStr.length() > 255) {
					// Longer text keeps 252 characters plus "..."; for example a 300-character
					// string becomes 252 + 3 = 255 characters.
					methodParameterListStr = methodParameterListStr.substring(0, 252).concat("...");
				}
				this.getModel().setValue("customparameter", methodParameterListStr, row);
			} else if (methodParameterList != null && methodParameterList.size() == 0) { // 删除自定义参数
				int row = view.getModel().getEntryCurrentRowIndex("pluginentry");
				this.getModel().setValue("customparameter_tag", null, row);
				this.getModel().setValue("customparameter", null, row);
			}
		}
	}

	private void receiveNewBizVaild(Object returnData) {
		// Only a ConditionValidation is accepted, so a cancelled or unexpected result is ignored.
		// New rules are always enabled.
		if (returnData instanceof ConditionValidation) {
			final ConditionValidation validnew = (ConditionValidation) returnData;
			validnew.setEnabled(true);
			int rowKey = this.getModel().createNewEntryRow("validentity");
			// createNewEntryRow returns the new row index, and values are written only when that
			// index is valid.
			if (rowKey >= 0) {
				// The description is stored in the default language. The rule is serialized with
				// DcJsonSerializer into validjson_tag, which doModifyBizValid later passes back as
				// "Rule".
				this.getModel().setValue("validdescription", validnew.getDescription().getItem(CultureInfoUtils.getDefaultLCId()), rowKey);
				this.getModel().setValue("validjson_tag", new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>())).serializeToString(validnew, null), rowKey);
			}
		}
	}
	
	private void receiveModifyBizVaild(Object returnData) {
		if (returnData instanceof ConditionValidation) {
			final ConditionValidation validedit = (ConditionValidation) returnData;
			AbstractGrid grid = this.getView().getControl("validentity");
			int selrowkey = grid.getEntryState().getFocusRow();// 获取当前子录的行索引
			// The result is written to the row that has focus when the editor closes. The enabled
			// flag comes from validenable, read without a row index, rather than from the editor.
			if (selrowkey >= 0) {
				validedit.setEnabled((Boolean) this.getModel().getValue("validenable"));
				this.getModel().setValue("validdescription", validedit.getDescription().getItem(CultureInfoUtils.getDefaultLCId()), selrowkey);
				this.getModel().setValue("validjson_tag", new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>())).serializeToString(validedit, null), selrowkey);
			}
		}
	}

	/**
	 * <p>
	 * Description: 新增业务校验的规则逻辑。
	 * </p>
	 */
	private void doNewBizValid() {
		FormShowParameter addValidRulePara = new FormShowParameter();
		addValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
		addValidRulePara.setFormId("msbd_validationcondition");
		// Unlike the edit path, no "Rule" is passed, so the editor starts empty. It still needs
		// the bill's field list.
		List<List<Map<String, Object>>> formContext = new ArrayList<>();
		formContext.add(buildDesignContext((DynamicObject) this.getModel().getValue("entity")));
		addValidRulePara.setCustomParam("MetaContext", formContext);
		addValidRulePara.setCloseCallBack(new CloseCallBack(this, "btnaddvalid"));
		this.getView().showForm(addValidRulePara);
	}

	/**
	 * <p>
	 * Description: 【增加微服务】按钮 - 打开微服务表单。
	 * </p>
	 */
	private void doNewBizMicroService() {
		FormShowParameter microservice = new FormShowParameter();
		microservice.getOpenStyle().setShowType(ShowType.Modal);
		// The microservice form opens empty, and its result is routed to receiveNewMs through the
		// baraddms id.
		microservice.setFormId("msbd_microservice");
		microservice.setCloseCallBack(new CloseCallBack(this, "baraddms"));
		this.getView().showForm(microservice);
	}

	/**
	 * <p>
	 * Description: 【修改微服务】按钮 - 点击子录，把对应的微服务调用信息带出，并进行一定的编辑。
	 * </p>
	 */
	private void doModifyBizMicroService() {
		IDataModel model = getModel();
		FormShowParameter microservice = new FormShowParameter();
		microservice.getOpenStyle().setShowType(ShowType.Modal);
		microservice.setFormId("msbd_microservice");
		AbstractGrid grid = this.getView().getControl("msentry");
		
		// Editing requires a focused microservice row, and showUpdateEntryTips stops here when
		// there is none.
		int row = grid.getEntryState().getFocusRow();// 获取当前子录的行索引
        boolean msEntry = showUpdateEntryTips(row);
        if (!msEntry) {
            return;
        }
		
		Map<String, Object> msObj = new HashMap<>();
		// The form gets the business app's primary key under "bizapp" and the row's stored values.
		// The result comes back under the keys read in receiveModifyMs.
		msObj.put("bizapp", ((DynamicObject) model.getValue("bizappid", row)).getPkValue());
		msObj.put("msname", model.getValue("msname", row));
		msObj.put("msimplclass", model.getValue("msimplclass", row));
		msObj.put("msmethodname", model.getValue("msmethodname", row));
		msObj.put("msparameterarray", model.getValue("msparameterarray", row));
		microservice.setCustomParam("ms", msObj);
		microservice.setCloseCallBack(new CloseCallBack(this, "barmodifyms"));
		this.getView().showForm(microservice);
	}

	/**
	 * <p>
	 * Description: 读取过滤控件的条件并序列化为JSON。
	 * </p>
	 */
	private String getFilterGridCondition(String gridName) {
		FilterGrid grid = getControl(gridName);
		// A missing grid yields an empty string, which beforeBindData treats as blank and shows as
		// an empty condition.
		if (grid == null) {
			return "";
		}
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		return SerializationUtils.toJsonString(condition);
	}
	
	/**
	 * <p>
	 * Description: 显示新增插件的表单，以实现绑定插件等功能操作。
	 * </p>
	 */
	private void showAddPlugForm(IFormView view, AbstractFormPlugin plugin) {
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "msbd_registerplugin");
		// The form is built from a parameter map holding only the form id. The "btnaddplug" id
		// routes its result to receiveNewPlug.
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);// 创建插件表单
		showParameter.getOpenStyle().setShowType(ShowType.Modal);// 设置打开方式为模态
		showParameter.setCloseCallBack(new CloseCallBack(plugin, "btnaddplug"));// 设置回调函数
		view.showForm(showParameter);// 显示页面
	}

	private void receiveNewMs(Object returnData) {
		IDataModel model = getModel();
		if (returnData != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> msParams = (Map<String, Object>) returnData;
			// The new row is taken to be the last one: with two existing rows the count becomes 3
			// and values go to index 2.
			model.createNewEntryRow("msentry");
			int row = model.getEntryRowCount("msentry");
			int index = row - 1;
			// New microservice rows are always enabled, and each field is copied by the same key
			// from the returned map.
			model.setValue("msenable", Boolean.TRUE, index);
			model.setValue("bizappid", msParams.get("bizappid"), index);
			model.setValue("bizcloud", msParams.get("bizcloud"), index);
			model.setValue("msname", msParams.get("msname"), index);
			model.setValue("msimplclass", msParams.get("msimplclass"), index);
			model.setValue("msmethodname", msParams.get("msmethodname"), index);
			model.setValue("msparameterarray", msParams.get("msparameterarray"), index);
		}
	}

	private void receiveModifyMs(Object returnData) {
		IDataModel model = this.getModel();
		if (returnData != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> msParams = (Map<String, Object>) returnData;
			// The result goes to the entry's current row. msenable is set to true, so a disabled
			// row becomes enabled again after editing.
			int row = model.getEntryCurrentRowIndex("msentry");
			model.setValue("msenable", Boolean.TRUE, row);
			model.setValue("bizappid", msParams.get("bizappid"), row);
			model.setValue("bizcloud", msParams.get("bizcloud"), row);
			model.setValue("msname", msParams.get("msname"), row);
			model.setValue("msimplclass", msParams.get("msimplclass"), row);
			model.setValue("msmethodname", msParams.get("msmethodname"), row);
			model.setValue("msparameterarray", msParams.get("msparameterarray"), row);
		}
	}

	/**
	 * 接受返回插件参数
	 * 
	 * @param view
	 * @param returnData
	 */
	private void receiveNewPlug(IFormView view, Object returnData) {
		if (returnData != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> plugParams = (Map<String, Object>) returnData;
			// The returned map becomes a Plugin whose JSON is kept in pluginjson. The visible
			// columns mirror its fields: class name in pluginclassurl and script number in
			// pluginclassname.
			Plugin crPlugin = convertToPlugin(plugParams);
			String json = SerializationUtils.toJsonString(crPlugin);
			view.getModel().createNewEntryRow("pluginentry");
			// As in receiveNewMs, the appended row is assumed to be last, so its index is the row
			// count minus one.
			int row = view.getModel().getEntryRowCount("pluginentry");
			int index = row - 1;
			view.getModel().setValue("pluginenable", crPlugin.isEnabled(), index);
			view.getModel().setValue("pluginclassurl", crPlugin.getClassName(), index);
			view.getModel().setValue("plugindescription", crPlugin.getDescription(), index);
			view.getModel().setValue("pluginclassname", crPlugin.getScriptNumber(), index);
			view.getModel().setValue("pluginjson", json, index);
		}
	}

	 /**
     * 将插件参数转换成插件(Plugin)
     *
     * @param plugParams 插件参数
     * @return 插件
     */
	private static Plugin convertToPlugin(Map<String, Object> plugParams) {
		Plugin crPlugin = new Plugin();
		// The map keys match those written by convertToParams, so the registration form reads and
		// returns the same shape.
		crPlugin.setClassName((String) plugParams.get("classname"));
		crPlugin.setEnabled((Boolean) plugParams.get("enabled"));
		crPlugin.setDescription((String) plugParams.get("description"));
		crPlugin.setScriptNumber((String) plugParams.get("displayname"));

		// 默认类型
		crPlugin.setType(0);
		return crPlugin;
	}

	/**
	 * <p>
	 * Description: 显示编辑插件的表单
	 * </p>
	 */
	private void showModifyPlugForm(IFormView view, AbstractFormPlugin plugin) {
		AbstractGrid grid = this.getView().getControl("pluginentry");
        int row = grid.getEntryState().getFocusRow();// 获取当前子录的行索引
        // Without a focused plugin row a tip is shown and no form opens.
        boolean pluginEntry = showUpdateEntryTips(row);
        if (!pluginEntry) {
            return;
        }
		String json = (String) view.getModel().getValue("pluginjson", row);
		// A row with blank pluginjson opens nothing. Otherwise the row's enable flag overrides the
		// one saved in the JSON, so the form shows the current switch state.
		if (!StringUtils.isBlank(json)) {
			Plugin crPlugin = SerializationUtils.fromJsonString(json, Plugin.class);
			boolean enabled = (Boolean) view.getModel().getValue("pluginenable", row);
			crPlugin.setEnabled(enabled);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("msbd_registerplugin");
			Map<String, Object> currentPlugin = convertToParams(crPlugin);
			// The row index is passed along so the form knows which entry it edits. The result is
			// written through receiveModifyPlug.
			parameter.setCustomParam("rowkey", row);
			parameter.setCustomParam("plugin", currentPlugin);
			parameter.getOpenStyle().setShowType(ShowType.Modal);// 设置打开方式为模态
			parameter.setCloseCallBack(new CloseCallBack(plugin, "barmodifyplugin"));
			view.showForm(parameter);
		}
	}

	/**
	 * 接受返回插件参数
	 * 
	 * @param view
	 * @param returnData
	 */
	private void receiveModifyPlug(IFormView view, Object returnData) {
		if (returnData != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> plugParams = (Map<String, Object>) returnData;
			// The result goes to the entry's current row index, not to the focused row read when
			// the form was opened.
			int row = view.getModel().getEntryCurrentRowIndex("pluginentry");
			Plugin crPlugin = convertToPlugin(plugParams);
			String json = SerializationUtils.toJsonString(crPlugin);
			view.getModel().setValue("pluginenable", crPlugin.isEnabled(), row);
			view.getModel().setValue("pluginclassurl", crPlugin.getClassName(), row);
			view.getModel().setValue("plugindescription", crPlugin.getDescription(), row);
			view.getModel().setValue("pluginclassname", crPlugin.getScriptNumber(), row);
			view.getModel().setValue("pluginjson", json, row);
		}
	}

	/**
	 * 将插件转换成插件参数(Map)
	 *
	 * @param crPlugin 插件
	 * @return 插件参数
	 */
	private Map<String, Object> convertToParams(Plugin crPlugin) {
		// This is the reverse of convertToPlugin over the same four keys. The plugin type is not
		// passed to the form.
		Map<String, Object> plugParams = new HashMap<String, Object>();
		plugParams.put("description", crPlugin.getDescription());
		plugParams.put("classname", crPlugin.getClassName());
		plugParams.put("enabled", crPlugin.isEnabled());
		plugParams.put("displayname", crPlugin.getScriptNumber());
		return plugParams;
	}

	/**
	 * <p>
	 * Description: 读取元数据信息
	 * </p>
	 */
	private List<Map<String, Object>> buildDesignContext(DynamicObject entityBill) {
		List<Map<String, Object>> metaItems = new ArrayList<Map<String, Object>>(10);
		// The bill's primary key, as a string, is used as the entity number to find the metadata
		// id, from which the runtime entity metadata is read.
		String entityBillId = MetadataDao.getIdByNumber(entityBill.getPkValue().toString(), MetaCategory.Entity);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityBillId, MetaCategory.Entity);
		
		// Each metadata item becomes a flat map: class simple name under _Type_, plus Id,
		// ParentId, Key and the name as text. The rule editor receives this list as its
		// MetaContext.
		for (EntityItem<?> item : entityMetadata.getItems()) {
			Map<String, Object> entityItem = new HashMap<String, Object>(16);
			entityItem.put("_Type_", item.getClass().getSimpleName());
			entityItem.put("Id", item.getId());
			entityItem.put("ParentId", item.getParentId());
			entityItem.put("Key", item.getKey());
			entityItem.put("Name", item.getName().toString());
			metaItems.add(entityItem);
		}
		return metaItems;
	}

}
