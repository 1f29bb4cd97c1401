/*
 * Checks each purchase contract entry's stored ordered quantity and ordered base quantity against
 * totals recomputed from the audited purchase order entries that reference it, and can write the
 * recomputed values back. The framework first narrows the inspected units to organizations whose
 * contract-app parameter fpurorderctrl is true, then adds the contract entry fields to the loaded
 * properties. Both the inspect and the fix entry points run calculateData and then inspect, so
 * they act on exactly the same mismatched entries. Inspection turns those entries into error
 * records; fixing turns them into a batched SQL update plus two log records per entry.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.InspectData;

/**
 * 合同/采购订单数量与已订货数量一致性巡检
 */
public class PurContractOrderQtyPlugin extends AbstractDmfPlugin {

    private static final Log logger = LogFactory.getLog(PurContractOrderQtyPlugin.class);

    /**
     * 先过滤有启动<已订货控制>的业务单元
     *
     * @param inspectUnitQFilter inspectUnitQFilter
     */
    @Override
    public void onPrepareInspectUnitQFilter(List<QFilter> inspectUnitQFilter) {
        // Collects the distinct contract organizations under the current filters. Each is then
        // checked for the ordered-quantity control parameter.
        DataSet orgs = QueryServiceHelper.queryDataSet("queryOrgs", "conm_purcontract", "org",
                inspectUnitQFilter.toArray(new QFilter[inspectUnitQFilter.size()]), null).distinct();
        Set<Long> orgSet = new HashSet<>(16);
        while (orgs.hasNext()) {
            Row org = orgs.next();
            orgSet.add(org.getLong("org"));
        }
        orgs.close();
        // When no contract matches, no organization filter is added and the incoming filters are
        // left as they are.
        if (orgSet.size() > 0) {
            String appId = BizAppServiceHelp.getAppIdByAppNumber("conm");
            AppParam appParam = new AppParam();
            appParam.setActBookId(0L);
            appParam.setAppId(appId);
            appParam.setViewType("15");
            // Loads the contract app's parameters for all collected organizations in one call,
            // keyed by organization id as a string. orgSet is cleared afterwards and refilled only
            // with organizations that pass the check.
            Map<String, Map<String, Object>> paramMap = SystemParamServiceHelper.loadBatchAppParameterByOrg(appParam, new ArrayList<>(orgSet));
            orgSet.clear();
            if (paramMap != null) {
                paramMap.entrySet().stream().forEach(e -> {
                    Map<String, Object> value = e.getValue();
                    Object fpurorderctrl = value.get("fpurorderctrl");
                    // String.valueOf accepts either a Boolean true or the string "true". A missing
                    // parameter becomes "null", so that organization is dropped.
                    if ("true".equals(String.valueOf(fpurorderctrl))) {
                        orgSet.add(Long.valueOf(e.getKey()));
                    }
                });
            }
            // If no organization has the control enabled, the filter is built with an empty set.
            inspectUnitQFilter.add(new QFilter("org", "in", orgSet));
        }
    }

    /**
     * Adds the aliased contract entry fields that calculateData and queryOrder read by alias. It
     * also tells the framework to inspect per billentry row rather than per bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 单据字段
        e.getFieldKeys().addAll(getContractSelectFields());
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            // 单据体标识
            inspectOptionInfo.setBillEntrySympol("billentry");
            // 行级巡检
            inspectOptionInfo.setBizDataType(1);
        }
    }

    /**
     * Returns one error record per contract entry whose stored and recomputed quantities differ.
     * Matching entries produce nothing.
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet contracts) {
        List<InspectData> calDataList = calculateData(contracts);
        List<InspectData> inspectDataList = inspect(calDataList);
        return wrapperErrorMsg(inspectDataList);
    }

    /**
     * Recomputes in the same way as the inspection, then overwrites only the mismatched entries.
     */
    @Override
    public List<FixLogInfo> fixMainDataSet(DataSet contracts) {
        List<InspectData> calDataList = calculateData(contracts);
        List<InspectData> inspectDataList = inspect(calDataList);
        return fixed(inspectDataList);
    }

    /**
     * 采购合同字段
     *
     * @return 合同字段
     */
    private List<String> getContractSelectFields() {
        // The c-prefixed aliases are the names that buildInspectData, calculateData and queryOrder
        // read back from each Row. Renaming one here means renaming it there too.
        List<String> list = new ArrayList<>(9);
        list.add("id as cid");
        list.add("billno as cbillno");
        list.add("billentry.id as centryid");
        list.add("billentry.seq as cseq");
        list.add("billentry.material.masterid as material");
        list.add("billentry.unit as cunit");
        list.add("billentry.baseunit as cbaseunit");
        list.add("billentry.orderqty as corderqty");
        list.add("billentry.orderbaseqty as corderbaseqty");
        return list;
    }

    /**
     * 采购订单字段
     *
     * @return 订单相关字段
     */
    private List<String> getOrderSelectFields() {
        // The o-prefixed aliases are read by buildOrderData and calculateData. conbillentryid
        // links each order entry to its source contract entry.
        List<String> list = new ArrayList<>(7);
        list.add("billentry.qty as oqty");
        list.add("billentry.baseqty as obaseqty");
        list.add("billentry.unit as ounit");
        list.add("billentry.baseunit as obaseunit");
        list.add("billentry.conbillentity as conbillentity");
        list.add("billentry.conbillid as conbillid");
        list.add("billentry.conbillentryid as conbillentryid");
        return list;
    }

    /**
     * 巡检
     *
     * @param inspectDataList 待巡检的数据集合
     * @return 巡检结果
     */
    private List<InspectData> inspect(List<InspectData> inspectDataList) {
        List<InspectData> errorList = new ArrayList<>(16);
        // Both templates take the row sequence, the stored value and the computed value, in that
        // order.
        String orderQtyMsg = ResManager.loadKDString("物料明细第%1$s行，已订货数量%2$s与计算出的已订货数量%3$s不相等。", "PurContractOrderQtyPlugin_0", "mpscmm-msbd-datamanage");
        String orderBaseQtyMsg = ResManager.loadKDString("物料明细第%1$s行，已订货基本数量%2$s与计算出的已订货基本数量%3$s不相等。", "PurContractOrderQtyPlugin_1", "mpscmm-msbd-datamanage");
        for (InspectData inspectData : inspectDataList) {
            BigDecimal curOrderQty = inspectData.getCurOrderQty();
            BigDecimal calOrderQty = inspectData.getCalOrderQty();
            String msg = "";
            // compareTo ignores scale, so 5.0 and 5.00 count as equal and raise no message.
            if (curOrderQty.compareTo(calOrderQty) != 0) {
                msg = msg + String.format(orderQtyMsg, inspectData.getSeq(), curOrderQty.toPlainString(), calOrderQty.toPlainString());
            }
            BigDecimal curOrderBaseQty = inspectData.getCurOrderBaseQty();
            BigDecimal calOrderBaseQty = inspectData.getCalOrderBaseQty();
            if (curOrderBaseQty.compareTo(calOrderBaseQty) != 0) {
                msg = msg + String.format(orderBaseQtyMsg, inspectData.getSeq(), curOrderBaseQty.toPlainString(),
                        calOrderBaseQty.toPlainString());
            }
            // When both quantities differ, the two messages are concatenated. An entry with no
            // difference is left out of the returned list entirely.
            if (StringUtils.isNotEmpty(msg)) {
                inspectData.setErrorMsg(msg);
                errorList.add(inspectData);
            }
        }

        return errorList;
    }

    /**
     * 计算汇总数据
     *
     * @param contracts 合同
     * @return 合同存的字段和查询后的计算结果，
     */
    private List<InspectData> calculateData(DataSet contracts) {
        // 返回结果
        List<InspectData> result = new ArrayList<>(16);
        // <合同单分录ID，合同字段相关信息>
        Map<Object, InspectData> conEntryMap = new HashMap<>(16);
        // <合同单分录ID，<采购订单相关数量字段+单位>>
        Map<Object, List<Map<String, Object>>> orderEntryMap = new HashMap<>(16);
        // Gathers every unit id seen in contracts and orders so their precision can be loaded in a
        // single query.
        Set<Long> unitIds = new HashSet<>(16);
        DataSet copy = contracts.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            Long centryid = row.getLong("centryid");
            unitIds.add(row.getLong("cunit"));
            unitIds.add(row.getLong("cbaseunit"));
            // 合同字段相关信息
            InspectData inspectData = buildInspectData(row);
            // Keyed by contract entry id. If the same entry appears in several rows, the last row
            // replaces the earlier ones.
            conEntryMap.put(centryid, inspectData);
        }
        copy.close();

        // queryOrder reads the contract entry ids from its own copy of the DataSet.
        DataSet orders = queryOrder(contracts);
        while (orders.hasNext()) {
            Row orderEntry = orders.next();
            // 所有单位
            unitIds.add(orderEntry.getLong("ounit"));
            // 订单来源合同单分录ID
            Long conBillEntryId = orderEntry.getLong("conbillentryid");
            // Groups the order entries by their source contract entry id, so one contract entry
            // can collect several orders.
            List<Map<String, Object>> orderEntryList =
                    orderEntryMap.computeIfAbsent(conBillEntryId, a -> new ArrayList<>());
            orderEntryList.add(buildOrderData(orderEntry));
        }
        orders.close();

        // 获取单位精度
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper
                .loadFromCache("bd_measureunits", "id, precision, precisionaccount",
                        new QFilter("id", "in", unitIds).toArray(), null);

        // Adds every order line into its contract entry's calculated totals.
        for (Map.Entry<Object, InspectData> contractEntry : conEntryMap.entrySet()) {
            Object key = contractEntry.getKey();
            InspectData contractEntryValue = contractEntry.getValue();
            Long unit = contractEntryValue.getUnit();
            Long material = contractEntryValue.getMaterial();
            Long baseUnit = contractEntryValue.getBaseUnit();
            // Contract entries with no referencing order are still added to the result. They keep
            // whatever calculated quantities InspectData starts with.
            List<Map<String, Object>> mapList = orderEntryMap.get(key);
            if (mapList != null) {
                for (Map<String, Object> map : mapList) {
                    BigDecimal oQty = (BigDecimal) map.get("oqty");
                    BigDecimal oBaseQty = (BigDecimal) map.get("obaseqty");
                    Long oUnit = (Long) map.get("ounit");
                    // 设置合同单分录明细数量
                    BigDecimal calQty = contractEntryValue.getCalOrderQty();
                    // Same unit: the order quantity is added as is. Otherwise the order's base
                    // quantity is converted from the contract base unit to the contract unit using
                    // the loaded unit precision. For example, with 12 pieces per box and a
                    // contract in boxes, one order of 3 boxes (base 36) and one of 24 pieces (base
                    // 24) give calOrderQty 3 + 2 = 5 and calOrderBaseQty 60.
                    if (unit.equals(oUnit)) {
                        contractEntryValue.setCalOrderQty(calQty.add(oQty));
                    } else {
                        // 合同基本单位到合同单位的换算
                        oQty = MaterialHelper.getDesQtyConv(material, unitMap.get(baseUnit), oBaseQty,
                                unitMap.get(unit), true);
                        contractEntryValue.setCalOrderQty(calQty.add(oQty));
                    }
                    // 设置合同单分录明细基本数量
                    BigDecimal calBaseQty = contractEntryValue.getCalOrderBaseQty();
                    // Base quantities are summed with no conversion, so this assumes every order
                    // shares the contract's base unit.
                    contractEntryValue.setCalOrderBaseQty(calBaseQty.add(oBaseQty));
                }
            }
            result.add(contractEntryValue);
        }
        return result;
    }

    /**
     * 封装错误信息
     *
     * @param dataList 待封装错误信息的集合
     * @return 错误信息集合
     */
    private List<OperateErrorInfo> wrapperErrorMsg(List<InspectData> dataList) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);

        for (InspectData value : dataList) {
            String errorMsg = value.getErrorMsg();
            if (StringUtils.isNotEmpty(errorMsg)) {
                // Builds each record through the base class's getExpMsg, tagged with this plugin's
                // class name and the contract id, entry id and bill number.
                errorInfo.add(getExpMsg(this.getClass().getName(), errorMsg, value.getBillId(),
                        value.getBillentryId(), value.getBillNo()));
            }
        }
        return errorInfo;
    }

    /**
     * 构造采购订单相关数量和单位
     *
     * @param row 待构造的数据
     * @return 采购订单相关数量和单位
     */
    private Map<String, Object> buildOrderData(Row row) {
        // Only the quantity, base quantity and order unit are kept. The base unit and the contract
        // link are not needed after grouping.
        Map<String, Object> orderEntryInfo = new HashMap<>(3);
        orderEntryInfo.put("oqty", row.getBigDecimal("oqty"));
        orderEntryInfo.put("obaseqty", row.getBigDecimal("obaseqty"));
        orderEntryInfo.put("ounit", row.getLong("ounit"));
        return orderEntryInfo;
    }

    /**
     * 构建返回结果数据，即为inspectData赋初始值，
     *
     * @param row  待构造数据
     * @return 巡检返回结果数据
     */
    private InspectData buildInspectData(Row row) {
        // Stored quantities are set only when the row is not null. Otherwise the entry keeps
        // InspectData's own initial values.
        InspectData inspectData =
                new InspectData(row.getLong("cid"), row.getLong("centryid"));

        inspectData.setBillNo(row.getString("cbillno"));
        inspectData.setSeq(row.getInteger("cseq"));
        inspectData.setMaterial(row.getLong("material"));
        inspectData.setUnit(row.getLong("cunit"));
        inspectData.setBaseUnit(row.getLong("cbaseunit"));
        BigDecimal corderqty = row.getBigDecimal("corderqty");
        if (corderqty != null) {
            inspectData.setCurOrderQty(corderqty);
        }
        BigDecimal corderbaseqty = row.getBigDecimal("corderbaseqty");
        if (corderbaseqty != null) {
            inspectData.setCurOrderBaseQty(corderbaseqty);
        }
        return inspectData;
    }

    /**
     * 查询订单
     *
     * @param contracts 合同
     * @return 相应的订单
     */
    private DataSet queryOrder(DataSet contracts) {
        //合同单分录id
        Set<Object> contractEntryIds = new HashSet<>(16);
        DataSet copy = contracts.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            Long centryid = row.getLong("centryid");
            // 确保合同分录存在
            if (centryid != null && centryid.longValue() != 0) {
                contractEntryIds.add(centryid);
            }
        }
        copy.close();
        // The query is limited to order entries whose source entity is the unit's entity number,
        // whose source entry id is in the collected set, and whose bill status is C.
        List<String> orderSelectFields = getOrderSelectFields();
        StringJoiner joiner = new StringJoiner(",");
        for (String field : orderSelectFields) {
            joiner.add(field);
        }
        //采购订单信息 pm_purorderbill
        return QueryServiceHelper.queryDataSet("QueryOrderBillwhichFromContract", "pm_purorderbill", joiner.toString(),
                        new QFilter("billentry.conbillentity", "=", this.getExeDmfUnitInfo().getEntityNumber())
                                .and(new QFilter("billentry.conbillentryid", "in", contractEntryIds))
                                .and(new QFilter("billstatus", "=", "C")).toArray(), null);
    }

    /**
     * 修复
     *
     * @param inspectData 巡检出的数据
     * @return 修复日志
     */
    private List<FixLogInfo> fixed(List<InspectData> inspectData) {
        List<FixLogInfo> fixLogs = new ArrayList<>(16);
        // 存放更新参数
        List<Object[]> parameterList = new ArrayList<>(inspectData.size());
        // Parameters go in placeholder order: ordered quantity, ordered base quantity, then the
        // contract entry id as fentryid.
        String updateSql = "update t_conm_purcontractentry_r set forderqty=?,forderbaseqty=?  where fentryid=?";
        for (InspectData value : inspectData) {
            Object[] param = new Object[3];
            // 已订货数量
            param[0] = value.getCalOrderQty();
            // 已订货基本数量
            param[1] = value.getCalOrderBaseQty();
            // 合同单分录内码
            param[2] = value.getBillentryId();
            parameterList.add(param);
            // Two log records are written per updated entry, one for each quantity field.
            fixLogs.addAll(logEntry(value));
        }

        // Logs every update parameter array as JSON before anything is executed.
        logger.info(JSON.toJSONString(parameterList));
        //执行批量更新
        if (parameterList.size() > 0) {
            // More than 1000 rows are split with DmfSchemeExecuteHelper.partition into chunks of
            // 1000, each run as its own batch on the scm route. For example, 2500 rows run as
            // 1000, 1000 and 500.
            if (parameterList.size() > 1000) {
                List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(parameterList, 1000);
                partition.forEach(batch -> DB.executeBatch(DBRoute.of("scm"), updateSql, batch));
            } else {
                DB.executeBatch(DBRoute.of("scm"), updateSql, parameterList);
            }
        }
        return fixLogs;

    }

    /**
     * The display names of orderqty and orderbaseqty are looked up for the current entity on every
     * call. In each record the old value is the stored quantity and the new value is the
     * calculated one.
     */
    public List<FixLogInfo> logEntry(InspectData value) {
        Map<String, String> fieldName =
                DmfSchemeExecuteHelper.getFieldName(this.getExeDmfUnitInfo().getEntityNumber(), "orderqty", "orderbaseqty");
        List<FixLogInfo> list = new ArrayList<>();
        list.add(
                new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(), "orderqty",
                        fieldName.get("orderqty"), value.getCurOrderQty().toPlainString(),
                        value.getCalOrderQty().toPlainString()));
        list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(),
                "orderbaseqty", fieldName.get("orderbaseqty"), value.getCurOrderBaseQty().toPlainString(),
                value.getCalOrderBaseQty().toPlainString()));
        return list;
    }

}
