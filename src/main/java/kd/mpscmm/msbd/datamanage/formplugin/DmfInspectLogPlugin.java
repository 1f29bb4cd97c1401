/*
 * Drives an inspection-log form: the upper grid "entryentity" lists one row per inspection unit,
 * and the lower grid "subentryentity" lists that row's abnormal records. Row clicks and data
 * binding switch the "looklink" column on or off from the unit's "bizlink" flag. beforeDoOperation
 * intercepts four operation keys, checks the selected row's status and either cancels with a tip,
 * opens a dialog or form, hands the row to registered extension plugins, or dispatches a real-time
 * repair job built by createJobInfo. A hyperlink in the lower grid opens the source bill of the
 * focused abnormal record.
 */
package kd.mpscmm.msbd.datamanage.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;

/**
 * 查看巡检日志插件。
 * 
 **/
public class DmfInspectLogPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    /**
     * Used only to record exceptions thrown by extension plugins during the "looklink" operation.
     */
    private static final Log logger = LogFactory.getLog(DmfInspectLogPlugin.class);

    /**
     * Both grids are looked up by key and may be absent from the layout, so each listener is
     * attached only when its control exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryEntity = this.getView().getControl("entryentity");
        if (entryEntity != null) {
            entryEntity.addRowClickListener(this);
        }
        // 注册超链接监听，用于“查看源单据”按钮，超链接的列表ID
        EntryGrid billList = this.getControl("subentryentity");
        if (billList != null) {
            billList.addHyperClickListener(this);
        }
    }

    /**
     * After binding, the looklink column is set from the inspection unit of the current upper row,
     * so the lower grid's column matches whichever row is selected first.
     */
    @Override
    public void afterBindData(EventObject e) {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject inspectUnit = (DynamicObject)this.getModel().getValue("inspectunit", index);
        setOperateItemsColumn(inspectUnit);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entry = (EntryGrid)evt.getSource();
        String entryKey = entry.getEntryKey();
        if ("entryentity".equals(entryKey)) {
            AbstractGrid grid = this.getView().getControl("entryentity");
            // The focus row is read from the grid state rather than the event; a negative value
            // means nothing is focused, and the column is left as it was.
            int rowKey = grid.getEntryState().getFocusRow();
            if (rowKey <= -1) {
                return;
            }
            DynamicObject inspectUnit = (DynamicObject)this.getModel().getValue("inspectunit", rowKey);
            setOperateItemsColumn(inspectUnit);
        }
    }

    /**
     * A null unit leaves the column visibility unchanged, so the column keeps whatever state the
     * previous row set.
     */
    private void setOperateItemsColumn(DynamicObject inspectUnit) {
        if (inspectUnit != null) {
            boolean bizLink = inspectUnit.getBoolean("bizlink");
            if (!bizLink) {
                EntryGrid subGrid = this.getControl("subentryentity");
                subGrid.setColumnProperty("looklink", "visible", false);
            } else {
                EntryGrid subGrid = this.getControl("subentryentity");
                subGrid.setColumnProperty("looklink", "visible", true);
            }
        }
    }

    /**
     * Any operation key other than the four listed passes through untouched. Every branch that
     * shows a tip or opens its own form cancels the operation so the platform does not also run
     * it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((FormOperate)args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        // 查看异常、修复数据、查看修复数据、查看异常单单据
        if ("showdetail".equals(key) || "fixdata".equals(key) || "fixlog".equals(key) || "looklink".equals(key)) {
            // 获取对应单据体的行index
            AbstractGrid grid = this.getView().getControl("entryentity");
            // Prefers the grid's focus row and falls back to the model's current row when the
            // focus is negative, for example when the operation is fired by a toolbar button
            // without a row click.
            int index = grid.getEntryState().getFocusRow();
            if (index <= -1) {
                index = this.getModel().getEntryCurrentRowIndex("entryentity");
            }
            // Reads the full data entity so that the entry's nested "subentryentity" collection
            // and its "inspectunit" reference can be reached from the selected row.
            DynamicObject result = model.getDataEntity(true);
            DynamicObject resultEntry = result.getDynamicObjectCollection("entryentity").get(index);
            String entryStatus = resultEntry.getString("entrystatus");
            DynamicObject inspectUnitTemp = resultEntry.getDynamicObject("inspectunit");
            // Looklink passes the focused lower-grid row to the unit's registered plugins. On
            // success the operation is not cancelled and falls through the later checks, none of
            // which match this key.
            if ("looklink".equals(key)) {
                DynamicObjectCollection pluginEntry = inspectUnitTemp.getDynamicObjectCollection("pluginentry");
                AbstractGrid subGrid = this.getView().getControl("subentryentity");
                int subIndex = subGrid.getEntryState().getFocusRow();
                DynamicObjectCollection subEntryEntity = resultEntry.getDynamicObjectCollection("subentryentity");
                DynamicObject subRow = subEntryEntity.get(subIndex);
                Object objId = subRow.get("objid");
                Object bizUniqueSympol = subRow.get("bizuniquesympol");
                int pluginSize = pluginEntry.size();
                // An empty plugin entry cancels at once. If entries exist but none is enabled or
                // loadable, no plugin runs and the operation still proceeds.
                if (pluginSize <= 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请注册业务控制插件。", "DmfInspectLogPlugin_7", "mpscmm-msbd-datamanage"));
                    args.setCancel(true);
                    return;
                }
                for (DynamicObject plugin : pluginEntry) {
                    boolean pluginEnable = plugin.getBoolean("pluginenable");
                    if (!pluginEnable) {
                        continue;
                    }
                    String pluginClassUrl = plugin.getString("pluginclassurl");
                    if (StringUtils.isBlank(pluginClassUrl)) {
                        continue;
                    }
                    // Instantiates the plugin from its stored class name. Anything that is not an
                    // AbstractDmfPlugin subclass is skipped rather than reported.
                    final Object pluginClassObj = TypesContainer.createInstance(pluginClassUrl);
                    if (!(pluginClassObj instanceof AbstractDmfPlugin)) {
                        continue;
                    }
                    AbstractDmfPlugin pluginService = (AbstractDmfPlugin)pluginClassObj;
                    String className = pluginService.getClass().getName();
                    // The package check runs per plugin. A plugin outside
                    // "kd.mpscmm.msbd.datamanage.inspect" cancels the whole operation, even if
                    // earlier plugins in the loop have already been called.
                    if (!className.contains("kd.mpscmm.msbd.datamanage.inspect")) {
                        this.getView().showTipNotification(ResManager.loadKDString("该扩展插件的路径，不支持异常结果的查看操作。",
                            "DmfInspectLogPlugin_8", "mpscmm-msbd-datamanage"));
                        args.setCancel(true);
                        return;
                    }
                    // The plugin receives the bill id and unique symbol of the abnormal record,
                    // the page id, the lower-row pk and the log pk. These keys are the contract
                    // extExpDataBizLink reads.
                    Map<String, Object> extParameter = new HashMap<String, Object>(16);
                    extParameter.put("bizid", objId);
                    extParameter.put("biznumber", bizUniqueSympol);
                    extParameter.put("pageId", this.getView().getPageId());
                    extParameter.put("entryId", subRow.getPkValue());
                    extParameter.put("id", result.getPkValue());
                    try {
                        boolean flag = pluginService.extExpDataBizLink(extParameter);
                        // True moves on to the next plugin. False, or any exception, stops the
                        // loop with a tip and cancels.
                        if (flag) {
                            continue;
                        }
                        this.getView().showTipNotification(
                            ResManager.loadKDString("插件实现无效，请调整插件后重试。", "DmfInspectLogPlugin_10",
                                "mpscmm-msbd-datamanage"));
                        args.setCancel(true);
                        return;
                    } catch (Exception exp) {
                        logger.error("looklink exist exception", exp);
                        this.getView().showTipNotification(
                            ResManager.loadKDString("您注册业务控制插件有误，请重新调整。", "DmfInspectLogPlugin_9", "mpscmm-msbd-datamanage"));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            if ("showdetail".equals(key)) {
                // Status "D" or "C" cancels with a tip. Status "B" opens the exception dialog. Any
                // other status is neither cancelled nor shown here and continues to the platform.
                if ("D".equals(entryStatus) || "C".equals(entryStatus)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该巡检模型未失败。", "DmfInspectLogPlugin_0", "mpscmm-msbd-datamanage"));
                    args.setCancel(true);
                    return;
                } else if ("B".equals(entryStatus)) {
                    // Reloads the unit from "msbd_inspectunit" by pk to read its localized name,
                    // and passes the row's stack-trace tag to the dialog.
                    DynamicObject inspectUnit = BusinessDataServiceHelper.loadSingle(inspectUnitTemp.getPkValue(), "msbd_inspectunit");
                    String inspectUnitName = inspectUnit.getLocaleString("name").getLocaleValue();
                    Object stacktraceTag = resultEntry.get("excpstacktrace_tag");
                    FormShowParameter excpTips = getExcpTips(inspectUnitName, stacktraceTag);
                    this.getView().showForm(excpTips);
                    args.setCancel(true);
                    return;
                }
            }
            if ("fixdata".equals(key)) {
                // 场景1：当前巡检结果为C，孩子节点有值，并且不存在修复数据错误，执行修复数据操作。
                // 场景2：如果已经经过修复，不允许再次修复数据，提前给出提示。
                // 场景3：当前巡检结果为D、B，不允许进行修复数据操作。
                if ("C".equals(entryStatus)) {
                    // A non-empty "fixeddatadetail_tag" means a repair has already been recorded
                    // for this row, so a second repair is refused until a new inspection resets
                    // the row.
                    DynamicObjectCollection subEntryEntity = resultEntry.getDynamicObjectCollection("subentryentity");
                    String fixeddatadetail = resultEntry.getString("fixeddatadetail_tag");
                    if (fixeddatadetail != null && !"".equals(fixeddatadetail)) {
                        this.getView().showTipNotification(ResManager.loadKDString("已经进行过修复，请再次巡检之后，进行修复操作。",
                            "DmfInspectLogPlugin_1", "mpscmm-msbd-datamanage"));
                        args.setCancel(true);
                        return;
                    }
                    // With no abnormal records there is nothing to repair, and the job is never
                    // dispatched.
                    int size = subEntryEntity.size();
                    if (size <= 0) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("当前巡检结果，不存在异常信息，不支持数据修复操作。",
                                "DmfInspectLogPlugin_3", "mpscmm-msbd-datamanage"));
                        args.setCancel(true);
                        return;
                    }
                    // Collecting into sets removes duplicates. For example, lower rows with objid
                    // 1001, 1001 and 1002 give expBillIdSet {1001, 1002}, while each distinct
                    // objentryid is kept in expEntryIdSet.
                    Set<Object> expBillIdSet =
                            subEntryEntity.stream().map(row -> row.get("objid")).collect(Collectors.toSet());
                    Set<Object> expEntryIdSet =
                            subEntryEntity.stream().map(row -> row.get("objentryid")).collect(Collectors.toSet());
                    // The job is dispatched and the operation is not cancelled, so the platform's
                    // own "fixdata" operation still runs after dispatch.
                    JobInfo jobInfo =
                            createJobInfo(expBillIdSet, expEntryIdSet, resultEntry.getPkValue(), inspectUnitTemp.getPkValue());
                    ScheduleServiceHelper.dispatch(jobInfo);
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前巡检结果，不支持修复数据操作。", "DmfInspectLogPlugin_2", "mpscmm-msbd-datamanage"));
                    args.setCancel(true);
                    return;
                }
            } else if ("fixlog".equals(key)) {
                // 查询当前巡检结果的修复记录，数字ID时打开修复日志，否则展示异常信息。
                QFilter qFilter = new QFilter("entryentity.id", "=", resultEntry.getPkValue());
                // The tag is queried from the database by entry pk rather than read from the
                // page's model, so the value stored at query time is used instead of the one
                // loaded with the page.
                DataSet inspectLog = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "msbd_inspectlog", "entryentity.fixeddatadetail_tag fixtag", qFilter.toArray(), null);
                // Takes the first row only. The filter is on a single entry pk.
                String logId = inspectLog.iterator().next().getString("fixtag");
                inspectLog.close();
                // An empty tag means no repair has been recorded yet.
                if ("".equals(logId)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("未进行数据修复或数据修复未完成，请您核实。", "DmfInspectLogPlugin_5", "mpscmm-msbd-datamanage"));
                    args.setCancel(true);
                    return;
                }
                // A numeric tag is treated as the pk of a "msbd_fixdatalog" record. Any other
                // text, such as "12a", is shown as exception text in the same dialog used by
                // showdetail.
                boolean flag = kd.bos.util.StringUtils.isNumeric(logId);
                if (!flag) {
                    DynamicObject inspectUnit = resultEntry.getDynamicObject("inspectunit");
                    ILocaleString inspectUnitName = inspectUnit.getLocaleString("name");
                    FormShowParameter excpTips = getExcpTips(inspectUnitName.getLocaleValue(), logId);
                    this.getView().showForm(excpTips);
                    args.setCancel(true);
                    return;
                }
                // Opens the repair log in edit mode on a new main tab, then refreshes this page so
                // the row reflects the stored tag.
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("msbd_fixdatalog");
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setPkId(logId);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
                this.getView().invokeOperation("refresh");
                args.setCancel(true);
            }
        }
    }

    /**
     * Builds a real-time scheduler job in app "msbd" that runs as, and is owned by, the current
     * user. It carries the deduplicated bill and entry ids, the log entry pk and the unit pk as
     * parameters for the task class.
     */
    private JobInfo createJobInfo(Set<Object> expBillIdSet, Set<Object> expEntryIdSet, Object logEntryId, Object inspectUnitId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("msbd");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setJobPrincipal(RequestContext.get().getCurrUserId());
        jobInfo.setNumber("fix_number");
        jobInfo.setName("fix_name");
        // Each dispatch gets a fresh id, so repeated repairs never reuse a job id, while the
        // number and name stay fixed.
        jobInfo.setId(Uuid16.create().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // params
        Map<String, Object> params = new HashMap<>();
        // The parameter keys are the names the task class receives, so renaming any of them here
        // changes what the task sees.
        params.put("expBillIdSet", expBillIdSet);
        params.put("expEntryIdSet", expEntryIdSet);
        params.put("logEntryId", logEntryId);
        params.put("inspectUnitId", inspectUnitId);
        jobInfo.setParams(params);
        // run in any node
        jobInfo.setRouteMode(RouteMode.RAMDOM);
        // 实现类路径
        jobInfo.setTaskClassname("kd.mpscmm.msbd.algox.mservice.InspectFixTaskServiceImpl");
        // run in current locale
        jobInfo.setRunByLang(Lang.get());
        return jobInfo;
    }

    /**
     * 获取异常提示窗体
     */
    private FormShowParameter getExcpTips(String inspectUnitName, Object stacktraceTag) {
        // Opens "msbd_unitexcpmsg" as a modal dialog. The unit name and the stack-trace or message
        // text travel in one map.
        FormShowParameter excpTips = new FormShowParameter();
        excpTips.getOpenStyle().setShowType(ShowType.Modal);
        excpTips.setFormId("msbd_unitexcpmsg");
        Map<String, Object> logParameter = new HashMap<String, Object>(16);
        logParameter.put("inspectunit", inspectUnitName);
        logParameter.put("excpstacktrace", stacktraceTag);
        // The custom-parameter key is spelled "logparamter" as it stands; a reader of this
        // parameter has to use the same spelling.
        excpTips.setCustomParam("logparamter", logParameter);
        return excpTips;
    }

    // 超链接点击，打开异常行对应的源单据
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Resolves the upper row the same way beforeDoOperation does: focus row first, then the
        // model's current row.
        AbstractGrid grid = this.getView().getControl("entryentity");
        // 获取对应单据体的行index
        int index = grid.getEntryState().getFocusRow();
        if (index <= -1) {
            index = this.getModel().getEntryCurrentRowIndex("entryentity");
        }
        DynamicObject result = this.getModel().getDataEntity(true);
        DynamicObject resultEntry = result.getDynamicObjectCollection("entryentity").get(index);
        DynamicObject inspectUnit = resultEntry.getDynamicObject("inspectunit");
        // The bill form to open is the "number" of the entity configured on the row's inspection
        // unit, so records of different units open different bill types.
        DynamicObject entity = inspectUnit.getDynamicObject("entity");
        String number = entity.getString("number");
        AbstractGrid subGrid = this.getView().getControl("subentryentity");
        // The abnormal record is the lower grid's focus row, and its "objid" becomes the pk of the
        // bill opened in view mode on a new main tab.
        int subIndex = subGrid.getEntryState().getFocusRow();
        DynamicObjectCollection subEntryEntity = resultEntry.getDynamicObjectCollection("subentryentity");
        DynamicObject subRow = subEntryEntity.get(subIndex);
        Object objId = subRow.get("objid");
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId(number);
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setPkId(objId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }
}
