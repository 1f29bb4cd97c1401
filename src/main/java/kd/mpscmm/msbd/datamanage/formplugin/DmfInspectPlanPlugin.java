/*
 * Drives the data inspection plan form. It keeps the data-range filter grid in step with the
 * chosen inspection job or entity, shows and hides the schedule panels for each repeat mode, and
 * turns the schedule choices into a Quartz cron expression plus a readable description. Field
 * edits enter through propertyChanged, which validates the dates, rebuilds the grid, syncs the
 * shared comno/comweek values and then calls genDesc. genDesc fills a CronStruct from the plan's
 * start time, lets the per-mode helpers overwrite its day, week and month fields, writes the
 * result to plan and lists the next ten fire times; in def mode the user types plan and genDefDesc
 * only lists its fire times. The grid condition is saved as JSON in areajson_tag on save and
 * restored in beforeBindData.
 */
package kd.mpscmm.msbd.datamanage.formplugin;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;
import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * 数据质量管理 -》 数据质量稽查 -》数据稽检计划
 */
public class DmfInspectPlanPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Quartz格式的Cron表达式解析器
     */
    private static CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    /**
     * 按月份勾选的字段标识
     */
    private static final String[] CKMONTH = { "ckjan", "ckfeb", "ckmar", "ckapr", "ckmay", "ckjun", "ckjul", "ckaug",
            "cksep", "ckoct", "cknov", "ckdec" };

    /**
     * Wires three things: the toolbar click handler, the tab switch that keeps combdorw matching
     * the visible page, and the F7 hooks for inspectjob and entity. Each F7 control is checked for
     * null before the listener is added, so a layout without one of them still loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 点击事件
        this.addItemClickListeners(new String[]{"tbmain"});

        // 切换页签时同步按日/按周方式
        Tab tab = getControl("tabap1");
        // Only the day page and the week page map to a value; selecting any other tab leaves
        // combdorw as it was.
        tab.addTabSelectListener(tabSelectEvent -> {
            String key = tabSelectEvent.getTabKey();
            if ("tabdatepage".equals(key)) {
                getModel().setValue("combdorw", "d");
            } else if ("tabweekpage".equals(key)) {
                getModel().setValue("combdorw", "w");
            }
        });

        // 绑定基础资料F7
        BasedataEdit f7InspectJob = this.getView().getControl("inspectjob");
        if (null != f7InspectJob) {
            f7InspectJob.addBeforeF7SelectListener(this);
        }

        BasedataEdit f7Entity = this.getView().getControl("entity");
        if (null != f7Entity) {
            f7Entity.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Restores the layout for a copied plan from its repeat mode. Only n locks cyclenum here; the
     * other modes keep the default state of that field.
     */
    public void afterCopyData(EventObject e) {
        String repeatMode = (String)getModel().getValue("repeatmode");
        if ("n".equals(repeatMode))
            getView().setEnable(Boolean.valueOf(false), new String[] { "cyclenum" });
        // Outside def mode the raw plan field is hidden because genDesc produces it from the
        // controls; in def mode cyclenum is hidden because the typed expression sets the period.
        if (!"def".equals(repeatMode)) {
            getView().setVisible(Boolean.valueOf(false), new String[] { "plan" });
        }else {
            getView().setVisible(Boolean.valueOf(false), new String[] { "cyclenum" });
        }
        // Called for its effect of rebuilding plan from the copied settings; the description text
        // it returns is not written to txtdesc here.
        genDesc();
    }

    /**
     * A new plan in n mode gets a locked cycle count and its single-run plan built at once; the
     * other modes wait for the user's first edit to build plan.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String repeatMode = (String)getModel().getValue("repeatmode");
        if ("n".equals(repeatMode)) {
            getView().setEnable(Boolean.valueOf(false), new String[] { "cyclenum" });
            genDesc();
        }
        if (!"def".equals(repeatMode))
            getView().setVisible(Boolean.valueOf(false), new String[] { "plan" });

        // A new plan has no job or entity yet, so the grid starts with no selectable columns until
        // a job or entity change supplies them.
        FilterGrid filterGrid = getView().getControl("areafilter");
        filterGrid.setFilterColumns(Collections.emptyList());
        getView().updateView("areafilter");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the looklog button is handled. It opens the msbd_inspectlog list in a new main tab,
        // passing planids as an Object array holding just this plan's id, plus appid fixed to
        // msbd.
        String key = evt.getItemKey();
        if ("looklog".equals(key)) {
            //查看稽检日志
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_list");
            param.setBillFormId("msbd_inspectlog");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置自定义请求参数
            param.setCustomParam("planids", new Object[] { getModel().getValue("id") });
            param.setCustomParam("appid", "msbd");
            getView().showForm(param);
        }
    }

    /**
     * Narrows the two pickers before they open: entity is limited by a metadata query, and
     * inspectjob receives the app id of the form that opened this plan.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("entity".equals(key)) {
            // 只允许选择稽检过滤模板本身及继承自它的非模板实体
            String srcBillId = MetadataDao.getIdByNumber("msbd_inspectqfilter", MetaCategory.Entity);
            QFilter qFilter1 = new QFilter("inheritpath", "ftlike", srcBillId);
            QFilter qFilter2 = new QFilter("istemplate", "=", false);
            DynamicObjectCollection numberList = QueryServiceHelper.query("bos_formmeta", "number",
                    new QFilter[] { qFilter1, qFilter2 });
            ListFilterParameter listFilterParameter = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter();
            // The list picker's id filter gets the matched numbers plus msbd_inspectqfilter
            // itself, so the base entity stays selectable. With no match, only msbd_inspectqfilter
            // can be picked. Example: a single match numbered x gives id in {x,
            // msbd_inspectqfilter}.
            if (numberList != null && numberList.size() > 0) {
                Set<String> numberIds = numberList.stream().map(row -> row.getString("number"))
                        .collect(Collectors.toSet());
                numberIds.add("msbd_inspectqfilter");
                listFilterParameter.getQFilters().add(new QFilter("id", "in", numberIds));
            } else {
                listFilterParameter.getQFilters().add(new QFilter("id", "=", "msbd_inspectqfilter"));
            }
        } else if ("inspectjob".equals(key)) {
            // The job list gets the app id from the FormConfig of this plan's own show parameter,
            // under the appid custom param.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            FormConfig formConfig = formShowParameter.getFormConfig();
            // 将当前表单的应用ID传给稽检作业列表
            e.getFormShowParameter().getCustomParams().put("appid", formConfig.getAppId());
        }
    }

    /**
     * 获取实体列表，绑定实体列表的字段信息
     */
    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = getView().getControl("areafilter");
        // 根据稽检作业取出实体list
        Set<String> entityNumberColl = getEntityNumber();
        // 稽检作业只涉及一个实体时，根据该实体获取字段展示到 "areafilter"
        if (entityNumberColl.size() == 1) {
            // Exactly one distinct entity across the job's units decides the grid's columns. With
            // no job, or with units spread over several entities, the plan's entity field is used
            // instead. Example: two units both on entity A give a set of size 1, so A's fields are
            // shown.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumberColl.iterator().next());
            // 根据元素类型获取过滤字段
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(dataEntityType);
            filterGrid.setEntityNumber(dataEntityType.getName());
            filterGrid.setFilterColumns(cols);
        } else {
            DynamicObject bizBill = (DynamicObject)getModel().getValue("entity");
            // With neither a single job entity nor a chosen entity, the grid is emptied. The
            // method then returns before updateView and before any saved condition in areajson_tag
            // is restored.
            if (bizBill == null) {
                filterGrid.setFilterColumns(Collections.emptyList());
                return;
            }
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(bizBill.getString("number"));
            // 根据元素类型获取过滤字段
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(dataEntityType);
            filterGrid.setEntityNumber(dataEntityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        getView().updateView("areafilter");
        // 获取缺省过滤
        String palnQFilterStr = (String)getModel().getValue("areajson_tag");
        FilterGrid filterFilter = getControl("areafilter");
        // A blank areajson_tag leaves the grid with an empty FilterCondition. Otherwise the JSON
        // that beforeDoOperation stored on save is deserialized, after the grid's entity and
        // columns have already been set above.
        if (StringUtils.isBlank(palnQFilterStr)) {
            FilterCondition fc = new FilterCondition();
            filterFilter.SetValue(fc);
        } else {
            String entityNumber = filterFilter.getEntityNumber();
            FilterCondition condition = SerializationUtils.fromJsonString(palnQFilterStr,
                    FilterCondition.class);
            // For the base msbd_inspectqfilter entity only the four plan-level fields biztime,
            // org.number, org.name and billno are accepted. A single row on any other field shows
            // a tip and returns, so none of the saved rows is applied. Example: rows on billno and
            // amount set flag through amount, and the whole condition is skipped.
            if ("msbd_inspectqfilter".equals(entityNumber)) {
                // 这些字段存在在稽检计划中，使用计划的数据，不从稽检对象中取
                List<String> defaultFilter = Arrays.asList(new String[] { "biztime", "org.number", "org.name", "billno" });
                List<SimpleFilterRow> filterRow = condition.getFilterRow();
                boolean flag = false;
                for (SimpleFilterRow simpleFilterRow : filterRow) {
                    if (!defaultFilter.contains(simpleFilterRow.getFieldName())) {
                        flag = true;
                    }
                }
                if (flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据巡检计划上，数据范围不在默认的数据范围内。",
                            "DmfInspectPlanPlugin_86", "mpscmm-msbd-datamanage", new Object[0]));
                    return;
                }
            }
            // Reached when the entity is not the base filter entity, or when every saved row uses
            // one of the allowed fields.
            filterFilter.SetValue(condition);
        }
    }

    /**
     * Collects the entity numbers of the inspection units in the chosen job's entry rows.
     * Duplicate units and entities collapse in the sets, so the size tells how many distinct
     * entities the job covers. Without a job it returns an empty set, which callers treat like a
     * job spanning several entities and so fall back to the entity field.
     */
    private Set<String> getEntityNumber() {
        DynamicObject inspectJob = (DynamicObject)getModel().getValue("inspectjob");
        if (inspectJob == null)
            return new HashSet<>(16);
        // 获取稽检作业涉及的所有稽检单元
        Set<Long> insUnitSet = inspectJob.getDynamicObjectCollection("entry").stream()
                .map(row -> (Long)row.getDynamicObject("inspectunit").getPkValue()).collect(Collectors.toSet());
        // The unit ids form an in filter on msbd_inspectunit that reads only entity.number. The
        // DataSet is closed after forEach has copied every row into the result.
        QFilter qFilter = new QFilter("id", "in", insUnitSet);
        DataSet inspectUnit = QueryServiceHelper.queryDataSet(getClass().getName(), "msbd_inspectunit",
                "entity.number", qFilter.toArray(), null);
        Set<String> entityNumberSet = new HashSet<>();
        inspectUnit.forEach(row -> entityNumberSet.add(row.getString("entity.number")));
        inspectUnit.close();
        return entityNumberSet;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IDataModel model = getModel();
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        // On save, the grid's live condition is serialized into areajson_tag before the operation
        // runs, so it is stored with the plan and beforeBindData can restore it. A missing grid
        // control ends the method without writing anything.
        if ("save".equals(key)) {
            FilterGrid grid = getControl("areafilter");
            if (grid == null)
                return;
            FilterCondition condition = grid.getFilterGridState().getFilterCondition();
            model.setValue("areajson_tag", SerializationUtils.toJsonString(condition));
        }

        // A manual run is cancelled with a tip while the model has unsaved changes, so a run is
        // not started on settings that differ from the stored plan.
        if ("btnrun".equals(key)) {
            boolean dataChanged = getModel().getDataChanged();
            if (dataChanged) {
                String tipMsg = ResManager.loadKDString("数据巡检计划已经发生改变，请先保存再手动运行。", "InspectPlanRunValidator_0", "mpscmm-msbd-datamanage", new Object[0]);
                this.getView().showTipNotification(tipMsg);
                e.setCancel(true);
            }
        }
    }

    /**
     * Runs only for plans not in ADDNEW status. It lays out the panels for the stored mode, hides
     * job when the frombiz custom param equals true, selects the week tab when combdorw is w, and
     * copies comno/comweek into the controls used by the current mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (status != OperationStatus.ADDNEW) {
            adjustByRepeatMode();
            String fromBiz = (String)getView().getFormShowParameter().getCustomParam("frombiz");
            if (fromBiz != null && fromBiz.equals("true"))
                getView().setVisible(Boolean.valueOf(false), new String[] { "job" });
            Object comno = getModel().getValue("comno");
            Object comweek = getModel().getValue("comweek");
            // loadData stays in the page cache while the per-mode controls are filled.
            // propertyChanged checks it, so filling those controls does not copy them back into
            // comno and comweek.
            getPageCache().put("loadData", "true");
            Tab tab = getControl("tabap1");
            Object combdorw = getModel().getValue("combdorw");
            if (combdorw != null && "w".equals(combdorw.toString())) {
                tab.activeTab("tabweekpage");
            }

            // 将全局模型数据赋值给按周、按月的简单控件
            Object repeatmode = getModel().getValue("repeatmode");
            // Month mode shows comno/comweek in the by-week controls, and year mode shows them in
            // the by-month controls, which are made visible first. Other modes fill neither.
            // repeatmode is compared after trimming, as it is elsewhere in this class.
            if ("m".equals(repeatmode.toString().trim())) {
                getModel().setValue("comnobyweek", comno);
                getModel().setValue("comweekbyweek", comweek);
            } else if ("y".equals(repeatmode.toString().trim())) {
                getView().setVisible(Boolean.valueOf(true), new String[] { "comnobymonth", "comweekbymonth" });
                getModel().setValue("comnobymonth", comno);
                getModel().setValue("comweekbymonth", comweek);
            }
            // The flag is removed before genDesc runs, so later edits to the per-mode controls
            // sync again. genDesc then rebuilds plan and the description from the loaded values,
            // and the trimmed mode is written back.
            getPageCache().remove("loadData");
            // 将全局模型数据赋值给说明
            getModel().setValue("txtdesc", genDesc());

            // 将去掉空格后的重复方式回写
            getModel().setValue("repeatmode", repeatmode.toString().trim());
        }
    }

    /**
     * Dispatches on the changed field. Several branches return early; everything that falls
     * through ends by rebuilding txtdesc through genDesc, unless repeatmode is def.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        IFormView view = getView();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first entry of the change set is read, so a change to several rows is seen
        // through its first row.
        Object newValue = e.getChangeSet()[0].getNewValue();

        // An end before the start is rejected by clearing endtime. When that clear raises this
        // handler again with a null value, the handler returns at the null check. A valid end
        // falls through, so the description is rebuilt.
        if (name.equals("endtime")) {
            Date startTime = (Date)model.getValue("starttime");
            Date endTime = (Date)newValue;

            if (endTime == null || startTime == null)
                return;

            boolean flag = endTime.before(startTime);
            if (flag) {
                view.showTipNotification(ResManager.loadKDString("失效时间应该不小于生效时间。", "DmfInspectPlanPlugin_73", "mpscmm-msbd-datamanage", new Object[0]));
                model.setValue("endtime", null);
                return;
            }
        }

        if (name.equals("starttime")) {
            Date endTime = (Date)model.getValue("endtime");
            Date startTime = (Date)newValue;

            if (startTime == null)
                return;

            // starttime is checked only against an endtime that is set. A valid start falls
            // through to genDesc, which takes the first fire time and the cron's minute, hour,
            // day, month and year from it.
            boolean flag = endTime != null && endTime.before(startTime);
            if (flag) {
                view.showTipNotification(ResManager.loadKDString("失效时间应该不小于生效时间。", "DmfInspectPlanPlugin_73", "mpscmm-msbd-datamanage", new Object[0]));
                model.setValue("starttime", null);
                return;
            }
        }

        // 更新稽检对象字段信息
        if (name.equals("inspectjob")) {
            // Changing the job discards the current condition. The grid gets the columns of the
            // job's single entity, or of the entity field when the job covers none or several,
            // together with an empty FilterCondition. When neither gives an entity, the grid is
            // emptied.
            Set<String> entityNumber = getEntityNumber();
            FilterGrid filterGrid = getView().getControl("areafilter");
            MainEntityType dataEntityType = null;
            EntityTypeUtil helper = new EntityTypeUtil();
            if (entityNumber.size() == 1) {
                dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber.iterator().next());
            } else {
                DynamicObject bizBill = (DynamicObject)getModel().getValue("entity");
                if (bizBill == null) {
                    filterGrid.setFilterColumns(Collections.emptyList());
                    getView().updateView("areafilter");
                    return;
                }
                String number = bizBill.getString("number");
                dataEntityType = MetadataServiceHelper.getDataEntityType(number);
            }

            List<Map<String, Object>> cols = helper.getFilterColumns(dataEntityType);

            filterGrid.setEntityNumber(dataEntityType.getName());
            filterGrid.setFilterColumns(cols);
            filterGrid.SetValue(new FilterCondition());
            getView().updateView("areafilter");
            return;
        }

        // 缺省方式提示直接填充文字
        if (name.equals("plan")) {
            // In def mode plan is edited by hand, so only its fire-time list is rebuilt. The
            // method returns before genDesc could overwrite plan.
            getModel().setValue("txtdesc", genDefDesc("def"));
            return;
        }

        // 如果是原生的就直接返回不做任何处理
        if (name.equals("txtdesc"))
            return;

        // 更新数据实体
        if (newValue != null && "entity".equals(name)) {
            // A non-null entity rebuilds the grid for that entity and returns. Clearing the entity
            // falls through and only refreshes the description.
            DynamicObject entity = (DynamicObject)newValue;
            updateAreaFilter(entity);
            return;
        }

        // 将该控件关联的简单控件赋值
        if (name.startsWith("comnoby") || name.startsWith("comweekby")) {
            // Outside the loadData window, the pair of controls that shares the changed control's
            // suffix is copied to comno and comweek. For comweekbymonth, the replaces read
            // comnobymonth into comno and comweekbymonth into comweek. For comnobyweek they read
            // comnobyweek and comweekbyweek.
            if (getPageCache().get("loadData") == null) {
                // 根据月度，周度，将数据回填到全局模型comno，comweek
                model.setValue("comno", model.getValue(name.replace("comweek", "comno")));
                model.setValue("comweek", model.getValue(name.replace("comno", "comweek")));

                Object commo = model.getValue("comno");
                Object comweek = model.getValue("comweek");
                // For the by-month pair, ckbyweek is set only when both comno and comweek are
                // non-blank, which makes repeatByMonthly add the nth-weekday rule. The by-week
                // pair used in month mode leaves ckbyweek alone.
                if (name.endsWith("bymonth")) {
                    if (commo != null && comweek != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(commo.toString())
                            && kd.bos.dataentity.utils.StringUtils.isNotBlank(comweek.toString()))
                        model.setValue("ckbyweek", Boolean.TRUE);
                    else
                        model.setValue("ckbyweek", Boolean.FALSE);
                }
            }
        }

        // A mode change lays out the panels again before the description further down is rebuilt
        // for the new mode.
        if (name.equals("repeatmode"))
            adjustByRepeatMode();

        // Tests whether the changed field is one of the twelve month checkboxes in CKMONTH.
        boolean isMonth = false;
        for (String propMonth : CKMONTH) {
            if (!name.equals(propMonth))
                continue;
            isMonth = true;
            break;
        }

        // 如果有的变了，则显示分组控件
        if (isMonth) {
            // The month-level nth-weekday controls are visible while at least one month is
            // checked, and hidden once all twelve are cleared. Each checkbox value is read through
            // toString, and the loop stops at the first checked month.
            boolean changeMonth = false;
            for (String month : CKMONTH) {
                // 如果有一个为true则显示
                boolean b = Boolean.parseBoolean(model.getValue(month).toString());
                if (b) {
                    changeMonth = b;
                    break;
                }
            }

            // 如果改变有值才显示分组，否则和无一样隐藏
            view.setVisible(Boolean.valueOf(changeMonth), new String[] { "comnobymonth" });
            view.setVisible(Boolean.valueOf(changeMonth), new String[] { "comweekbymonth" });
        }

        // 当每项值变化的时候，附上说明文字
        String repeatMode = ((String)getModel().getValue("repeatmode")).trim();
        // genDesc overwrites plan, so it runs only outside def mode, where the typed expression
        // must be kept.
        if (!repeatMode.equals("def")) { // 不是在缺省方式，则动态设置说明字段
            model.setValue("txtdesc", genDesc());
        }
    }

    /**
     * Points the grid at the chosen entity. The old condition is cleared first, so rows on the
     * previous entity's fields are not kept; then the entity number and filter columns are set and
     * the view is refreshed. A null entity leaves only an empty column list.
     */
    private void updateAreaFilter(DynamicObject srcBill) {
        FilterGrid filterGrid = getView().getControl("areafilter");
        if (srcBill == null) {
            filterGrid.setFilterColumns(Collections.emptyList());
        } else {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setEntityNumber(srcBill.getString("number"));
            filterGrid.setFilterColumns(new EntityTypeUtil().getFilterColumns(MetadataServiceHelper.getDataEntityType(srcBill.getString("number"))));
        }

        getView().updateView("areafilter");
    }

    private String getFilterGridCondition(String gridName) {
        FilterGrid grid = getControl(gridName);
        if (grid == null)
            return "";
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        return SerializationUtils.toJsonString(condition);
    }

    /**
     * Chooses between the two layouts of month mode: w shows the nth-weekday panel flexpbyweek,
     * and any other combdorw value shows the day-checkbox panel flexpdays.
     */
    private void adjustByDayOrWeek() {
        IFormView formView = getView();
        String byDayOrWeek = (String)getModel().getValue("combdorw");

        if (byDayOrWeek.equals("w")) {
            formView.setVisible(Boolean.valueOf(false), new String[] { "flexpdays" });
            formView.setVisible(Boolean.valueOf(true), new String[] { "flexpbyweek" });
        } else {
            formView.setVisible(Boolean.valueOf(true), new String[] { "flexpdays" });
            formView.setVisible(Boolean.valueOf(false), new String[] { "flexpbyweek" });
        }
    }

    /**
     * Starts from a known layout, with every schedule panel and plan hidden and cyclenum visible
     * and editable, then opens what the trimmed repeatmode needs. The modes mi, h and d go to
     * default and keep only cyclenum.
     */
    private void adjustByRepeatMode() {
        IFormView formView = getView();
        formView.setVisible(Boolean.valueOf(false), new String[] { "flexpweek", "flexpworday", "flexpmonths",
                "flexpdays", "flexpbyweek", "plan" });
        formView.setEnable(Boolean.valueOf(true), new String[] { "cyclenum" });
        // 默认显示周期数
        formView.setVisible(Boolean.TRUE, new String[] { "cyclenum" });

        // 去掉字符串的空格
        String repeatMode = ((String)getModel().getValue("repeatmode")).trim();

        switch (repeatMode) {
        // Week and year mode pin cyclenum to 1 and lock it, because genDesc builds these schedules
        // from the checked weekdays or months rather than from a step.
        case "w": // 周
            formView.setVisible(Boolean.valueOf(true), new String[] { "flexpweek" });
            getModel().setValue("cyclenum", Integer.valueOf(1));
            formView.setVisible(Boolean.valueOf(true), new String[] { "cyclenum" });
            formView.setEnable(Boolean.valueOf(false), new String[] { "cyclenum" });
            break;
        // Month mode shows flexpworday and the day checkboxes, then adjustByDayOrWeek switches to
        // the nth-weekday panel if combdorw is w.
        case "m": // 月
            formView.setVisible(Boolean.valueOf(true), new String[] { "flexpworday", "flexpdays" });
            adjustByDayOrWeek();
            break;
        // Year mode also shows flexpbyweek while ckbyweek is checked.
        case "y": // 年
            getModel().setValue("cyclenum", Integer.valueOf(1));
            formView.setEnable(Boolean.valueOf(false), new String[] { "cyclenum" });
            formView.setVisible(Boolean.valueOf(true), new String[] { "flexpmonths" });
            adjustByWeek();
            break;
        // n keeps cyclenum visible but locked, since a single run has no period.
        case "n":
            formView.setEnable(Boolean.valueOf(false), new String[] { "cyclenum" });
            break;
        // def swaps cyclenum for the plan field and fills txtdesc with the fire times of whatever
        // expression plan already holds.
        case "def":
            formView.setVisible(Boolean.valueOf(false), new String[] { "cyclenum" });
            formView.setVisible(Boolean.valueOf(true), new String[] { "plan" });
            getModel().setValue("txtdesc", genDefDesc("def"));
            break;
        default:
        }
    }

    /**
     * Builds the def-mode description: a start line from getStartTime, a header, then up to ten
     * runs of plan's expression counted from that start. A blank plan in def mode returns only the
     * header; an expression Quartz rejects makes computeFireTimes show an error and add nothing.
     */
    private String genDefDesc(String operateType) {// 缺省方式下根据cron表达式生成说明
        String cron = (String)getModel().getValue("plan");
        // getStartTime also writes the current time into an empty starttime, so the shown start
        // and the field agree.
        Calendar crStartTime = getStartTime();

        StringBuilder descBuilder = new StringBuilder();
        String startWords = ResManager.loadKDString("事件将于", "DmfInspectPlanPlugin_2", "mpscmm-msbd-datamanage", new Object[0]);
        descBuilder.append(startWords);
        String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(crStartTime.getTime());
        descBuilder.append(startTime);
        String endWords = ResManager.loadKDString("起", "DmfInspectPlanPlugin_74", "mpscmm-msbd-datamanage", new Object[0]);
        descBuilder.append(endWords).append("，");
        String lineSeparator = System.getProperty("line.separator");
        descBuilder.append(lineSeparator);
        String nextTimes = ResManager.loadKDString("预计最近十次执行时间：", "DmfInspectPlanPlugin_75", "mpscmm-msbd-datamanage", new Object[0]);
        descBuilder.append(nextTimes);
        descBuilder.append(lineSeparator);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(cron) && "def".equals(operateType)) {
            return descBuilder.toString();
        }
        if ("plan".equals(operateType)) {
            checkCron(cron);
        }
        // The runs are counted from the plan's start, not from the current time.
        String recents = computeFireTimes(cron, crStartTime.getTime(), Integer.valueOf(10));
        descBuilder.append(recents);
        return descBuilder.toString();
    }
    
    /**
     * 校验cron表达式，并判断是否已到分钟级
     * 
     * @param cron cron表达式
     * @return true：已到分钟级，false：低于分钟级或表达式错误
     */
    private boolean checkCron(String cron) {
        /**
         * 校验是否能被cron表达式库正确解析，不能的话会抛出异常
         */
        try {
            // cron-utils with the Quartz definition throws on malformed input; that lands in the
            // catch and shows the generic expression error.
            parser.parse(cron);
            /**
             * 校验是否能到分钟级，需要根据cron表达式，计算两次时间戳间隔是否小于1分钟
             */
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            // The first two fire times from now, with no calendar exclusions, measure the period,
            // and a gap of at least 60000 ms passes. Example: 0/30 * * * * ? fires 30 s apart,
            // 30000 < 60000, so the period error is shown; 0 0/5 * * * ? gives 300000 and passes.
            // An expression with fewer than two future fires makes get(1) throw, which also ends
            // in the catch.
            cronTriggerImpl.setCronExpression(cron);
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);

            long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
            if (leadTime >= 60000L) {
                return true;
            }
            this.getView().showErrorNotification(
                    ResManager.loadKDString("“cron表达式”的周期设置有误，只支持分钟级别的周期。",
                            "DmfInspectPlanPlugin_76", "mpscmm-msbd-datamanage", new Object[0]));
            return false;
        } catch (Exception ex) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\"cron表达式\"设置错误，请修改。", "DmfInspectPlanPlugin_77",
                            "mpscmm-msbd-datamanage", new Object[0]));
            return false;
        }
    }

    /**
     * In year mode, shows the nth-weekday panel only while ckbyweek is checked.
     */
    private void adjustByWeek() {
        boolean byWeek = (boolean)getModel().getValue("ckbyweek");
        getView().setVisible(Boolean.valueOf(byWeek), new String[] { "flexpbyweek" });
    }

    /**
     * Builds the plan's Quartz expression and its description together. The fields start at the
     * plan's start moment, the repeatmode branch replaces the fields it repeats on, and the string
     * is validated, written to plan and followed by the next ten fire times. Returns the text
     * without setting txtdesc itself.
     */
    private String genDesc() {
        Object cyclenumObj = this.getView().getModel().getValue("cyclenum");
        // A blank or zero cyclenum returns an empty text before plan is touched, so the previous
        // expression stays. A non-numeric value makes Long.parseLong throw.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(cyclenumObj) || Long.parseLong(cyclenumObj.toString()) == 0) {
            return "";
        }
        CronStruct cron = new CronStruct();
        Calendar crStartTime = getStartTime();

        // 公共的参数部分
        cron.setSeconds("0");
        // The defaults describe one firing at the start moment. Seconds are 0, and day-of-week is
        // ? because Quartz needs one of the two day fields unspecified. Calendar.MONTH counts from
        // 0, hence the +1. Example: a start at 08:30 on the 15th of the 3rd month gives minutes
        // 30, hours 8, day 15, month 3, plus its year.
        cron.setMinutes(String.valueOf(crStartTime.get(Calendar.MINUTE)));
        cron.setHours(String.valueOf(crStartTime.get(Calendar.HOUR_OF_DAY)));
        cron.setDayOfMonth(String.valueOf(crStartTime.get(Calendar.DAY_OF_MONTH)));
        cron.setMonth(String.valueOf(crStartTime.get(Calendar.MONTH) + 1));
        cron.setDayOfWeek("?");
        cron.setYear(String.valueOf(crStartTime.get(Calendar.YEAR)));

        String repeatMode = (String)this.getView().getModel().getValue("repeatmode");
        // The blank check above has already ruled out an empty cyclenum before this Integer cast.
        int cyclenum = ((Integer)this.getView().getModel().getValue("cyclenum")).intValue();

        String startWords = ResManager.loadKDString("事件将于", "DmfInspectPlanPlugin_2", "mpscmm-msbd-datamanage", new Object[0]);
        cron.getDescBuf().append(startWords);
        String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(crStartTime.getTime());
        cron.getDescBuf().append(startTime).append(ResManager.loadKDString("起", "DmfInspectPlanPlugin_74", "mpscmm-msbd-datamanage", new Object[0])).append("，");
        // The mode is trimmed after the common start text is written. Both the switch and the n
        // check further down use the trimmed value.
        repeatMode = repeatMode.trim(); // 去掉字符串的空格
        switch (repeatMode) {
        // n clears the start text and keeps every default field, the year included, so the
        // expression fires once at the start moment.
        case "n":
            cron.getDescBuf().setLength(0);
            cron.getDescBuf()
                    .append(ResManager.loadKDString("事件不重复。", "DmfInspectPlanPlugin_78", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        // mi steps minutes from 0 every cyclenum minutes, with hour, day and month set to any; the
        // start's minute is dropped. Example: cyclenum 15 gives 0/15, firing at :00, :15, :30 and
        // :45 of every hour. cyclenum 1 gives *.
        case "mi":
            cron.getDescBuf().append(ResManager.loadKDString("每", "DmfInspectPlanPlugin_4", "mpscmm-msbd-datamanage", new Object[0]))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("分钟重复", "DmfInspectPlanPlugin_5", "mpscmm-msbd-datamanage", new Object[0]));
            if (cyclenum > 1) {
                cron.setMinutes("0/" + cyclenum);
            } else {
                cron.setMinutes("*");
            }
            cron.setHours("*");
            cron.setDayOfMonth("*");
            cron.setMonth("*");
            cron.setDayOfWeek("?");
            cron.setYear(null);
            break;
        // h caps cyclenum at 23, writes the capped value back and shows an error. The start's
        // minute is kept. Example: cyclenum 6 with a start minute of 30 fires at 0:30, 6:30, 12:30
        // and 18:30 each day.
        case "h":
            if (cyclenum > 1) {
                if (cyclenum > 23) {
                    cyclenum = 23;
                    getModel().setValue("cyclenum", Integer.valueOf(23));
                    getView().showErrorNotification(ResManager.loadKDString("最多只能每23小时重复。", "DmfInspectPlanPlugin_80", "mpscmm-msbd-datamanage", new Object[0]));
                }
                cron.setHours("0/" + cyclenum);
            } else {
                cron.setHours("*");
            }
            cron.getDescBuf().append(ResManager.loadKDString("每", "DmfInspectPlanPlugin_4", "mpscmm-msbd-datamanage", new Object[0]))
                    .append(cyclenum).append(ResManager.loadKDString("小时重复。", "DmfInspectPlanPlugin_79", "mpscmm-msbd-datamanage", new Object[0]));
            cron.setDayOfMonth("*");
            cron.setMonth("*");
            cron.setDayOfWeek("?");
            cron.setYear(null);
            break;
        // d with cyclenum above 1 counts days from the start's day within each month. Example: a
        // start on the 10th with cyclenum 3 gives 10/3, firing on the 10th, 13th, and so on up to
        // the 31st, then on the 10th of the next month. cyclenum 1 gives every day.
        case "d":
            if (cyclenum > 1) {
                cron.setDayOfMonth(crStartTime.get(Calendar.DAY_OF_MONTH) + "/" + cyclenum);
                String day = String.valueOf(crStartTime.get(Calendar.DAY_OF_MONTH));
                cron.getDescBuf().append(ResManager.loadKDString("每月", "DmfInspectPlanPlugin_81", "mpscmm-msbd-datamanage", new Object[0])).append(day)
                        .append(ResManager.loadKDString("日开始", "DmfInspectPlanPlugin_82", "mpscmm-msbd-datamanage", new Object[0]));
            } else {
                cron.setDayOfMonth("*");
            }
            cron.setMonth("*");
            cron.setDayOfWeek("?");
            cron.setYear(null);
            cron.getDescBuf().append(ResManager.loadKDString("每", "DmfInspectPlanPlugin_4", "mpscmm-msbd-datamanage", new Object[0]))
                    .append(cyclenum)
                    .append(ResManager.loadKDString("天重复。", "DmfInspectPlanPlugin_83", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        // w lists the checked weekdays through repeatByWeek, which also sets day-of-month to ?.
        // Here cyclenum only appears in the text, and adjustByRepeatMode holds it at 1.
        case "w":
            cron.getDescBuf().append(ResManager.loadKDString("每", "DmfInspectPlanPlugin_4", "mpscmm-msbd-datamanage", new Object[0]))
                    .append(cyclenum).append(
                            ResManager.loadKDString("周", "DmfInspectPlanPlugin_9", "mpscmm-msbd-datamanage", new Object[0]));
            cron.setDayOfMonth("*");
            cron.setMonth("*");
            cron.setYear(null);
            cron = repeatByWeek(cron);
            cron.getDescBuf().append(ResManager.loadKDString("重复。", "DmfInspectPlanPlugin_84", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        // m steps months from the start's month when cyclenum exceeds 1. Example: start month 2
        // with cyclenum 3 gives 2/3, firing in months 2, 5, 8 and 11. repeatByMonthDay then picks
        // the days or the nth weekday.
        case "m":
            cron.getDescBuf().append(ResManager.loadKDString("每", "DmfInspectPlanPlugin_4", "mpscmm-msbd-datamanage", new Object[0]))
                    .append(cyclenum).append(
                            ResManager.loadKDString("月", "DmfInspectPlanPlugin_11", "mpscmm-msbd-datamanage", new Object[0]));
            if (cyclenum > 1) {
                String month = String.valueOf(crStartTime.get(Calendar.MONTH) + 1);
                cron.setMonth(month + "/" + cyclenum);
            } else
                cron.setMonth("*");
            cron.setYear(null);
            cron = repeatByMonthDay(cron);
            cron.getDescBuf().append(ResManager.loadKDString("重复。", "DmfInspectPlanPlugin_84", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        // y clears the year, so the rule recurs every year in the months repeatByMonthly picks.
        // Without the by-week option the start's day of the month is kept.
        case "y":
            cron.getDescBuf().append(ResManager.loadKDString("每", "DmfInspectPlanPlugin_4", "mpscmm-msbd-datamanage", new Object[0]))
                    .append(cyclenum).append(
                            ResManager.loadKDString("年", "DmfInspectPlanPlugin_12", "mpscmm-msbd-datamanage", new Object[0]));
            cron.setYear(null);

            cron = repeatByMonthly(cron);
            cron.getDescBuf().append(ResManager.loadKDString("重复。", "DmfInspectPlanPlugin_84", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        }

        // A failed parse only shows an error; the expression is still written to plan and the
        // description is still built. If Quartz also rejects the expression, computeFireTimes
        // reports its own error.
        String cornExpress = cron.toString();

        try {
            parser.parse(cornExpress);
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。", "DmfInspectPlanPlugin_13", "mpscmm-msbd-datamanage", new Object[0]));
        }

        // plan is written on every call that passes the cyclenum check, so outside def mode it
        // always reflects the schedule controls.
        this.getModel().setValue("plan", cornExpress);
        // The single run in n mode is described by its text alone, so the list of ten times is
        // built only for repeating modes and is counted from the start moment.
        if (!"n".equals(repeatMode)) {
            String lineSeparator = System.getProperty("line.separator");
            cron.getDescBuf().append(lineSeparator);
            String latestTenTime = ResManager.loadKDString("预计最近十次执行时间：", "DmfInspectPlanPlugin_75", "mpscmm-msbd-datamanage", new Object[0]);
            cron.getDescBuf().append(latestTenTime);
            cron.getDescBuf().append(lineSeparator);
            cron.getDescBuf().append(this.computeFireTimes(cornExpress, crStartTime.getTime(), Integer.valueOf(10)));
        }

        return cron.getDescBuf().toString();
    }

    /**
     * 计算从开始时间起的若干次触发时间，每行一个
     */
    private String computeFireTimes(String cronExp, Date startDate, Integer numTimes) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The trigger's start time is set to startDate, so the listed times follow the plan
            // start rather than the current time; a null calendar applies no exclusions. Up to
            // numTimes dates are formatted and joined with the platform line separator. Example: 0
            // 0 8 * * ? from a 09:00 start lists 08:00 on each of the next ten days. Fewer come
            // back when the expression runs out, as with a fixed year.
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cronExp);

            cronTriggerImpl.setStartTime(startDate);
            List<Date> dateList = TriggerUtils.computeFireTimes(cronTriggerImpl, null, numTimes);
            List<String> dateStr = new ArrayList<>(10);
            for (Date date : dateList) {
                dateStr.add(dateFormat.format(date));
            }
            return dateStr.stream().collect(Collectors.joining(System.getProperty("line.separator")));
        } catch (ParseException e) {
            getView().showErrorNotification(
                    ResManager.loadKDString("“cron表达式”设置错误。", "DmfInspectPlanPlugin_85", "mpscmm-msbd-datamanage", new Object[0]));
            return "";
        }
    }

    /**
     * Returns a Calendar set to the plan's starttime in the JVM's default time zone. With no start
     * set it uses the current moment and writes it into starttime, so later reads of the field
     * return that same moment.
     */
    private Calendar getStartTime() {
        Date startTime = (Date)this.getView().getModel().getValue("starttime");
        Calendar crStartTime = Calendar.getInstance();
        if (startTime != null)
            crStartTime.setTimeInMillis(startTime.getTime());
        else {
            this.getView().getModel().setValue("starttime", crStartTime.getTime());
        }
        return crStartTime;
    }

    /**
     * For month mode: combdorw d builds day-of-month from the 31 day checkboxes and appends their
     * names; w hands off to repeatByNoWeek. Any other value leaves cron as genDesc set it.
     */
    private CronStruct repeatByMonthDay(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String byDayOrWeek = (String)dataModel.getValue("combdorw");
        if (byDayOrWeek.equals("d")) {
            // conStr joins the first checked item with the connector text and every later one with
            // a comma.
            String conStr = ResManager.loadKDString("的", "DmfInspectPlanPlugin_14", "mpscmm-msbd-datamanage", new Object[0]);
            // 未勾选任何日期时取开始时间的日期
            String days = "";
            if ((boolean)dataModel.getValue("ckone")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("1日", "DmfInspectPlanPlugin_15", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "1,";
            }
            if ((boolean)dataModel.getValue("cktwo")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("2日", "DmfInspectPlanPlugin_16", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "2,";
            }
            if ((boolean)dataModel.getValue("ckthree")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("3日", "DmfInspectPlanPlugin_17", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "3,";
            }
            if ((boolean)dataModel.getValue("ckfour")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("4日", "DmfInspectPlanPlugin_18", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "4,";
            }
            if ((boolean)dataModel.getValue("ckfive")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("5日", "DmfInspectPlanPlugin_19", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "5,";
            }
            if ((boolean)dataModel.getValue("cksix")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("6日", "DmfInspectPlanPlugin_20", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "6,";
            }
            if ((boolean)dataModel.getValue("ckseven")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("7日", "DmfInspectPlanPlugin_21", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "7,";
            }
            if ((boolean)dataModel.getValue("ckeight")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("8日", "DmfInspectPlanPlugin_22", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "8,";
            }
            if ((boolean)dataModel.getValue("cknine")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("9日", "DmfInspectPlanPlugin_23", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "9,";
            }
            if ((boolean)dataModel.getValue("ckten")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("10日", "DmfInspectPlanPlugin_24", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "10,";
            }
            if ((boolean)dataModel.getValue("ckeleven")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("11日", "DmfInspectPlanPlugin_25", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "11,";
            }
            if ((boolean)dataModel.getValue("cktwelve")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("12日", "DmfInspectPlanPlugin_26", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "12,";
            }
            if ((boolean)dataModel.getValue("ckthirteen")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("13日", "DmfInspectPlanPlugin_27", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "13,";
            }
            if ((boolean)dataModel.getValue("ckfourteen")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("14日", "DmfInspectPlanPlugin_28", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "14,";
            }
            if ((boolean)dataModel.getValue("ckfifteen")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("15日", "DmfInspectPlanPlugin_29", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "15,";
            }
            if ((boolean)dataModel.getValue("cksixteen")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("16日", "DmfInspectPlanPlugin_30", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "16,";
            }
            if ((boolean)dataModel.getValue("ckseventeen")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("17日", "DmfInspectPlanPlugin_31", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "17,";
            }
            if ((boolean)dataModel.getValue("ckeighteen")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("18日", "DmfInspectPlanPlugin_32", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "18,";
            }
            if ((boolean)dataModel.getValue("cknineteen")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("19日", "DmfInspectPlanPlugin_33", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "19,";
            }
            if ((boolean)dataModel.getValue("cktwenty")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("20日", "DmfInspectPlanPlugin_34", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "20,";
            }
            if ((boolean)dataModel.getValue("cktwentyone")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("21日", "DmfInspectPlanPlugin_35", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "21,";
            }
            if ((boolean)dataModel.getValue("cktwentytwo")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("22日", "DmfInspectPlanPlugin_36", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "22,";
            }
            if ((boolean)dataModel.getValue("cktwentythree")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("23日", "DmfInspectPlanPlugin_37", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "23,";
            }
            if ((boolean)dataModel.getValue("cktwentyfour")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("24日", "DmfInspectPlanPlugin_38", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "24,";
            }
            if ((boolean)dataModel.getValue("cktwentyfive")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("25日", "DmfInspectPlanPlugin_39", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "25,";
            }
            if ((boolean)dataModel.getValue("cktwentysix")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("26日", "DmfInspectPlanPlugin_40", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "26,";
            }
            if ((boolean)dataModel.getValue("cktwentyseven")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("27日", "DmfInspectPlanPlugin_41", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "27,";
            }
            if ((boolean)dataModel.getValue("cktwentyeight")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("28日", "DmfInspectPlanPlugin_42", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "28,";
            }
            if ((boolean)dataModel.getValue("cktwentynine")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("29日", "DmfInspectPlanPlugin_43", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "29,";
            }
            if ((boolean)dataModel.getValue("ckthirty")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("30日", "DmfInspectPlanPlugin_44", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "30,";
            }
            if ((boolean)dataModel.getValue("ckthirtyone")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("31日", "DmfInspectPlanPlugin_45", "mpscmm-msbd-datamanage", new Object[0]));
                conStr = ",";
                days = days + "31,";
            }
            // The trailing comma is cut; with nothing checked, the start's day is used. Example:
            // ckone and ckfifteen give 1,15, and none checked with a start on the 20th gives 20.
            if (days.length() == 0) {
                days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = days.substring(0, days.length() - 1);
            }
            cron.setDayOfMonth(days);
        } else if (byDayOrWeek.equals("w")) {
            cron = repeatByNoWeek(cron);
        }
        return cron;
    }

    /**
     * Quartz numbers weekdays from Sunday 1 to Saturday 7, the same as Calendar.DAY_OF_WEEK, so
     * the fallback to the start's weekday needs no shift. Example: cksun and ckwed give 1,4, and
     * none checked with a start on a Friday gives 6.
     */
    private CronStruct repeatByWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", "DmfInspectPlanPlugin_14", "mpscmm-msbd-datamanage", new Object[0]);
        String weekDays = "";

        if ((boolean)dataModel.getValue("cksun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期日", "DmfInspectPlanPlugin_46", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            // Sunday is checked first, so assigning rather than appending gives the same result
            // here.
            weekDays = "1,";
        }
        if ((boolean)dataModel.getValue("ckmon")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期一", "DmfInspectPlanPlugin_47", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            weekDays = weekDays + "2,";
        }
        if ((boolean)dataModel.getValue("cktues")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期二", "DmfInspectPlanPlugin_48", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            weekDays = weekDays + "3,";
        }
        if ((boolean)dataModel.getValue("ckwed")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期三", "DmfInspectPlanPlugin_49", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            weekDays = weekDays + "4,";
        }
        if ((boolean)dataModel.getValue("ckthur")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期四", "DmfInspectPlanPlugin_50", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            weekDays = weekDays + "5,";
        }
        if ((boolean)dataModel.getValue("ckfri")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期五", "DmfInspectPlanPlugin_51", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            weekDays = weekDays + "6,";
        }
        if ((boolean)dataModel.getValue("cksat")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期六", "DmfInspectPlanPlugin_52", "mpscmm-msbd-datamanage", new Object[0]));
            weekDays = weekDays + "7,";
        }
        if (weekDays.length() == 0) {
            weekDays = String.valueOf(getStartTime().get(Calendar.DAY_OF_WEEK));
        } else {
            weekDays = weekDays.substring(0, weekDays.length() - 1);
        }
        // Day-of-month becomes ? because Quartz rejects an expression that sets both day fields.
        cron.setDayOfMonth("?");
        cron.setDayOfWeek(weekDays);
        return cron;
    }

    /**
     * Builds the month list for year mode from the twelve month checkboxes, falling back to the
     * start's month; Calendar.MONTH plus 1 matches Quartz's months 1 to 12. Example: ckmar and
     * ckdec give 3,12.
     */
    private CronStruct repeatByMonthly(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", "DmfInspectPlanPlugin_14", "mpscmm-msbd-datamanage", new Object[0]);
        String months = "";
        if ((boolean)dataModel.getValue("ckjan")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("一月", "DmfInspectPlanPlugin_53", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "1,";
        }
        if ((boolean)dataModel.getValue("ckfeb")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("二月", "DmfInspectPlanPlugin_54", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "2,";
        }
        if ((boolean)dataModel.getValue("ckmar")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("三月", "DmfInspectPlanPlugin_55", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "3,";
        }
        if ((boolean)dataModel.getValue("ckapr")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("四月", "DmfInspectPlanPlugin_56", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "4,";
        }
        if ((boolean)dataModel.getValue("ckmay")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("五月", "DmfInspectPlanPlugin_57", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "5,";
        }
        if ((boolean)dataModel.getValue("ckjun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("六月", "DmfInspectPlanPlugin_58", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "6,";
        }
        if ((boolean)dataModel.getValue("ckjul")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("七月", "DmfInspectPlanPlugin_59", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "7,";
        }
        if ((boolean)dataModel.getValue("ckaug")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("八月", "DmfInspectPlanPlugin_60", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "8,";
        }
        if ((boolean)dataModel.getValue("cksep")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("九月", "DmfInspectPlanPlugin_61", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "9,";
        }
        if ((boolean)dataModel.getValue("ckoct")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十月", "DmfInspectPlanPlugin_62", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "10,";
        }
        if ((boolean)dataModel.getValue("cknov")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十一月", "DmfInspectPlanPlugin_63", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "11,";
        }
        if ((boolean)dataModel.getValue("ckdec")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十二月", "DmfInspectPlanPlugin_64", "mpscmm-msbd-datamanage", new Object[0]));
            conStr = ",";
            months = months + "12,";
        }
        if (months.length() == 0) {
            months = String.valueOf(getStartTime().get(Calendar.MONTH) + 1);
        } else {
            months = months.substring(0, months.length() - 1);
        }

        cron.setMonth(months);

        // With ckbyweek set, repeatByNoWeek replaces the start's day-of-month with an nth-weekday
        // or day rule inside the chosen months.
        if ((boolean)dataModel.getValue("ckbyweek")) {
            cron = repeatByNoWeek(cron);
        }
        return cron;
    }

    /**
     * Turns comno (1 to 5, or L) and comweek (1 to 7 for Sunday to Saturday, 8 or 9) into Quartz
     * day fields and appends the matching text. The cron is left unchanged unless both values are
     * set.
     */
    private CronStruct repeatByNoWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String no = (String)dataModel.getValue("comno");
        String noWeek = (String)dataModel.getValue("comweek");
        // A null code is switched on as the empty string, which matches no case, so it adds no
        // text.
        switch (no == null ? "" : no) {
        case "1":
            cron.getDescBuf().append(ResManager.loadKDString("第一个", "DmfInspectPlanPlugin_65", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "2":
            cron.getDescBuf().append(ResManager.loadKDString("第二个", "DmfInspectPlanPlugin_66", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "3":
            cron.getDescBuf().append(ResManager.loadKDString("第三个", "DmfInspectPlanPlugin_67", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "4":
            cron.getDescBuf().append(ResManager.loadKDString("第四个", "DmfInspectPlanPlugin_68", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "5":
            cron.getDescBuf().append(ResManager.loadKDString("第五个", "DmfInspectPlanPlugin_69", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "L":
            cron.getDescBuf().append(ResManager.loadKDString("最后一个", "DmfInspectPlanPlugin_70", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        default:
        }

        switch (noWeek == null ? "" : noWeek) {
        case "1":
            cron.getDescBuf().append(ResManager.loadKDString("星期日", "DmfInspectPlanPlugin_46", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "2":
            cron.getDescBuf().append(ResManager.loadKDString("星期一", "DmfInspectPlanPlugin_47", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "3":
            cron.getDescBuf().append(ResManager.loadKDString("星期二", "DmfInspectPlanPlugin_48", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "4":
            cron.getDescBuf().append(ResManager.loadKDString("星期三", "DmfInspectPlanPlugin_49", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "5":
            cron.getDescBuf().append(ResManager.loadKDString("星期四", "DmfInspectPlanPlugin_50", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "6":
            cron.getDescBuf().append(ResManager.loadKDString("星期五", "DmfInspectPlanPlugin_51", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "7":
            cron.getDescBuf().append(ResManager.loadKDString("星期六", "DmfInspectPlanPlugin_52", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "8":
            cron.getDescBuf().append(ResManager.loadKDString("自然日", "DmfInspectPlanPlugin_71", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        case "9":
            cron.getDescBuf().append(ResManager.loadKDString("工作日", "DmfInspectPlanPlugin_72", "mpscmm-msbd-datamanage", new Object[0]));
            break;
        default:
        }
        if ((no != null) && (noWeek != null)) {
            // Weekday codes 1 to 7 go to day-of-week: comweek 2 with comno 3 gives 2#3, the third
            // Monday, and comweek 6 with L gives 6L, the last Friday. Day-of-month then becomes ?.
            // The range checks compare strings, so they expect single-character codes.
            if ((noWeek.compareTo("1") >= 0) && (noWeek.compareTo("8") < 0)) {
                if ((no.compareTo("1") >= 0) && (no.compareTo("5") <= 0)) {
                    cron.setDayOfWeek(noWeek + "#" + no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfWeek(noWeek + "L");
                }
                cron.setDayOfMonth("?");
            } else if (noWeek.equals("8")) {
                if ((no.compareTo("1") >= 0) && (no.compareTo("5") <= 0)) {
                    cron.setDayOfMonth(no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfMonth("L");
                }
                cron.setDayOfWeek("?");
            } else if (noWeek.equals("9")) {
                if ((no.compareTo("1") >= 0) && (no.compareTo("5") <= 0)) {
                    cron.setDayOfMonth(no + "W");
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfMonth("LW");
                }
                cron.setDayOfWeek("?");
            }
        }
        return cron;
    }
}
