/*
 * Checks whether each purchase contract material entry's linked order quantity and linked order
 * base quantity match the totals recomputed from purchase order entries that name that contract
 * entry as their source. The inspection filter is first narrowed to purchasing orgs whose
 * parameter fpurorderctrl is on. Selected fields are then given the aliases that calculateData and
 * buildInspectData read, so those aliases must stay in sync. Both the inspect and fix entry points
 * run calculateData and then inspect. The inspect path turns mismatches into error infos, while
 * the fix path writes the calculated values back with batched SQL and returns a before/after log.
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
 * @description 检验采购合同物料明细关联订货数量
 */
public class PurContractJoinOrderQtyPlugin extends AbstractDmfPlugin {

    /**
     * Used only by fixed, to log the batch update parameters as JSON before they are executed.
     */
    private static final Log logger = LogFactory.getLog(PurContractJoinOrderQtyPlugin.class);

    /**
     * 处理检验期间的主数据过滤，主要筛选开启订货控制参数（fpurorderctrl）的采购组织
     *
     * @param  inspectUnitQFilter 主数据过滤条件
     */
    @Override
    public void onPrepareInspectUnitQFilter(List<QFilter> inspectUnitQFilter) {
        // Collects the distinct orgs of the contracts that the current filter already selects, so
        // parameters are loaded only for orgs that have data.
        DataSet orgs = QueryServiceHelper.queryDataSet("queryOrgs", "conm_purcontract",
                "org", inspectUnitQFilter.toArray(new QFilter[inspectUnitQFilter.size()]), null).distinct();
        Set<Long> orgSet = new HashSet<>(16);
        while (orgs.hasNext()) {
            Row org = orgs.next();
            orgSet.add(org.getLong("org"));
        }
        orgs.close();
        // With no matching contracts the filter list is left as it was.
        if (orgSet.size() > 0) {
            String appId = BizAppServiceHelp.getAppIdByAppNumber("conm");
            AppParam appParam = new AppParam();
            appParam.setActBookId(0L);
            appParam.setAppId(appId);
            appParam.setViewType("15");
            Map<String, Map<String, Object>> paramMap = SystemParamServiceHelper
                    .loadBatchAppParameterByOrg(appParam, new ArrayList<>(orgSet));
            // 重新初始化该Set，存储符合条件的采购组织
            orgSet.clear();
            if (paramMap != null) {
                paramMap.entrySet().stream().forEach(e->{
                    Map<String, Object> value = e.getValue();
                    Object fpurorderctrl = value.get("fpurorderctrl");
                    if ("true".equals(String.valueOf(fpurorderctrl))) {
                        orgSet.add(Long.valueOf(e.getKey()));
                    }
                });
            }
            // The org restriction is appended to the caller's filter list, so later contract
            // queries see only the qualifying orgs.
            inspectUnitQFilter.add(new QFilter("org", "in", orgSet));
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These aliased fields (cid, centryid, cunit and so on) are the column names later read
        // from the contract DataSet rows.
        e.getFieldKeys().addAll(getContractSelectFields());
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    /**
     * 检验入口
     *
     * @param  contracts 采购合同
     * @return           错误集合
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet contracts) {
        // Only entries whose stored and calculated quantities differ reach the error wrapper.
        List<InspectData> calDataList = calculateData(contracts);
        List<InspectData> inspectDataList = inspect(calDataList);
        return wrapperErrorMsg(inspectDataList);
    }

    /**
     * 执行校验修正
     *
     * @param  contracts 采购合同
     * @return           修改记录集合
     */
    @Override
    public List<FixLogInfo> fixMainDataSet(DataSet contracts) {
        List<InspectData> calDataList = calculateData(contracts);
        // Only entries that fail inspection are rewritten, so matching entries are never updated.
        List<InspectData> inspectDataList = inspect(calDataList);
        return fixed(inspectDataList);
    }

    private List<String> getContractSelectFields() {
        List<String> list = new ArrayList<>(9);
        // 采购合同主键
        list.add("id as cid");
        // 采购合同单据编号
        list.add("billno as cbillno");
        // 采购合同明细分录主键
        list.add("billentry.id as centryid");
        // 分录行号
        list.add("billentry.seq as cseq");
        // 物料基本资料主键
        list.add("billentry.material.masterid as material");
        // 合同计量单位
        list.add("billentry.unit as cunit");
        // 主计量单位
        list.add("billentry.baseunit as cbaseunit");
        // 关联订货数量
        list.add("billentry.joinorderqty as cjoinqty");
        // 关联订货基本数量
        list.add("billentry.joinorderbaseqty as cjoinbaseqty");
        return list;
    }

    /**
     * The alias conbillentryid is what calculateData groups order rows by, and it must equal a
     * contract entry id to be counted.
     */
    private List<String> getOrderSelectFields() {
        List<String> list = new ArrayList<>(7);
        // 数量
        list.add("billentry.qty as oqty");
        // 基本数量
        list.add("billentry.baseqty as obaseqty");
        // 计量单位
        list.add("billentry.unit as ounit");
        // 主计量单位
        list.add("billentry.baseunit as obaseunit");
        // 源单实体编码
        list.add("billentry.conbillentity as conbillentity");
        // 源单单据主键
        list.add("billentry.conbillid as conbillid");
        // 源单单据行主键
        list.add("billentry.conbillentryid as conbillentryid");
        return list;
    }

    private List<InspectData> inspect(List<InspectData> inspectDataList) {
        List<InspectData> errorList = new ArrayList<>(16);
        // Both templates take the entry sequence, the stored value and the calculated value, in
        // that order.
        String joinQtyMsg = ResManager.loadKDString("物料明细第%1$s行，关联订货数量%2$s与计算出的关联订货数量%3$s不相等。",
                "PurContractJoinOrderQtyPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
        String joinBaseQtyMsg = ResManager.loadKDString("物料明细第%1$s行，关联订货基本数量%2$s与计算出的关联订货基本数量%3$s不相等。",
                "PurContractJoinOrderQtyPlugin_1", "mpscmm-msbd-datamanage", new Object[0]);
        for (InspectData inspectData : inspectDataList) {
            BigDecimal curJoinQty = inspectData.getCurJoinQty();
            BigDecimal calJoinQty = inspectData.getCalJoinQty();
            String msg = "";
            // compareTo ignores scale, so stored 5.00 and calculated 5 count as equal and raise no
            // message.
            if (curJoinQty.compareTo(calJoinQty) != 0) {
                msg += String.format(joinQtyMsg, inspectData.getSeq(), curJoinQty.toPlainString(),
                        calJoinQty.toPlainString());
            }
            BigDecimal curJoinBaseQty = inspectData.getCurJoinBaseQty();
            BigDecimal calJoinBaseQty = inspectData.getCalJoinBaseQty();
            if (curJoinBaseQty.compareTo(calJoinBaseQty) != 0) {
                msg += String.format(joinBaseQtyMsg, inspectData.getSeq(), curJoinBaseQty.toPlainString(),
                        calJoinBaseQty.toPlainString());
            }
            // An entry with both mismatches gets the two messages concatenated into one error and
            // is added to the list only once.
            if (StringUtils.isNotEmpty(msg)) {
                inspectData.setErrorMsg(msg);
                errorList.add(inspectData);
            }
        }
        return errorList;
    }

    /**
     * Builds one InspectData per contract entry, keyed by entry id, with a later row for the same
     * id replacing an earlier one. It then adds each linked order row's quantity into it,
     * converting units where they differ. Unit ids from both contracts and orders are gathered so
     * that a single cache load serves every conversion.
     */
    private List<InspectData> calculateData(DataSet contracts) {
        List<InspectData> result = new ArrayList<>(16);
        // 用来存储合同物料明细
        Map<Object, InspectData> conEntryMap = new HashMap<>(16);
        // 用来存储订货数据
        Map<Object, List<Map<String, Object>>> orderEntryMap = new HashMap<>(16);
        Set<Long> unitIds = new HashSet<>(16);
        // Iterates a copy so the original DataSet can still be read by queryOrder, which makes its
        // own copy.
        DataSet copy = contracts.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            Long centryid = row.getLong("centryid");
            unitIds.add(row.getLong("cunit"));
            unitIds.add(row.getLong("cbaseunit"));
            InspectData inspectData = buildInspectData(row);
            conEntryMap.put(centryid, inspectData);
        }
        copy.close();
        DataSet orders = queryOrder(contracts);
        while (orders.hasNext()) {
            Row orderEntry = orders.next();
            unitIds.add(orderEntry.getLong("ounit"));
            Long conBillEntryId = orderEntry.getLong("conbillentryid");
            // Groups order rows by the contract entry they came from, so one contract entry can
            // accumulate many order lines.
            List<Map<String, Object>> orderEntryList = orderEntryMap.computeIfAbsent(conBillEntryId,
                    k -> new ArrayList<>());
            orderEntryList.add(buildOrderData(orderEntry));
        }
        orders.close();
        // Loads precision data for every unit seen, which MaterialHelper needs when converting
        // quantities into the contract unit.
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
                "id, precision, precisionaccount", new QFilter("id", "in", unitIds).toArray(), null);
        for (Map.Entry<Object, InspectData> contractEntry : conEntryMap.entrySet()) {
            Object key = contractEntry.getKey();
            InspectData contractEntryValue = contractEntry.getValue();
            Long unit = contractEntryValue.getUnit();
            Long material = contractEntryValue.getMaterial();
            Long baseUnit = contractEntryValue.getBaseUnit();
            // Entries with no linked order rows are still returned, with their calculated values
            // left untouched by this loop.
            List<Map<String, Object>> mapList = orderEntryMap.get(key);
            if (mapList != null) {
                for (Map<String, Object> map : mapList) {
                    BigDecimal oQty = (BigDecimal) map.get("oqty");
                    BigDecimal oBaseQty = (BigDecimal) map.get("obaseqty");
                    Long oUnit = (Long) map.get("ounit");
                    BigDecimal calQty = contractEntryValue.getCalJoinQty();
                    // If the order unit equals the contract unit, the order quantity is added
                    // directly; for example, orders of 2 and 3 in the same unit give a calculated
                    // total of 5.
                    if (unit.equals(oUnit)) {
                        contractEntryValue.setCalJoinQty(calQty.add(oQty));
                    } else {
                        // Otherwise the order's base quantity is converted from the contract's
                        // base unit into the contract unit, and that converted amount is added.
                        oQty = MaterialHelper.getDesQtyConv(material, unitMap.get(baseUnit), oBaseQty,
                                unitMap.get(unit), true);
                        contractEntryValue.setCalJoinQty(calQty.add(oQty));
                    }
                    BigDecimal calBaseQty = contractEntryValue.getCalJoinBaseQty();
                    // The base quantity is summed as is, with no unit check or conversion.
                    contractEntryValue.setCalJoinBaseQty(calBaseQty.add(oBaseQty));
                }
            }
            result.add(contractEntryValue);
        }
        return result;
    }

    private List<OperateErrorInfo> wrapperErrorMsg(List<InspectData> dataList) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        for (InspectData value : dataList) {
            String errorMsg = value.getErrorMsg();
            if (StringUtils.isNotEmpty(errorMsg)) {
                // The plugin class name and the contract's bill id, entry id and number identify
                // where each error belongs.
                errorInfo.add(getExpMsg(this.getClass().getName(), errorMsg,
                        value.getBillId(), value.getBillentryId(), value.getBillNo()));
            }
        }
        return errorInfo;
    }

    /**
     * 封装订货数据对象
     */
    private Map<String, Object> buildOrderData(Row row) {
        // Only quantity, base quantity and unit are kept, since those are the only values the
        // summing loop reads.
        Map<String, Object> orderEntryInfo = new HashMap<>(3);
        orderEntryInfo.put("oqty", row.getBigDecimal("oqty"));
        orderEntryInfo.put("obaseqty", row.getBigDecimal("obaseqty"));
        orderEntryInfo.put("ounit", row.getLong("ounit"));
        return orderEntryInfo;
    }

    /**
     * 封装合同物料明细对象
     */
    private InspectData buildInspectData(Row row) {
        InspectData inspectData = new InspectData(row.getLong("cid"), row.getLong("centryid"));
        inspectData.setBillNo(row.getString("cbillno"));
        inspectData.setSeq(row.getInteger("cseq"));
        inspectData.setMaterial(row.getLong("material"));
        inspectData.setUnit(row.getLong("cunit"));
        inspectData.setBaseUnit(row.getLong("cbaseunit"));
        BigDecimal cjoinqty = row.getBigDecimal("cjoinqty");
        // A null stored value is not set, so InspectData keeps its own default for comparison and
        // logging.
        if (cjoinqty != null) {
            inspectData.setCurJoinQty(cjoinqty);
        }
        BigDecimal cjoinbaseqty = row.getBigDecimal("cjoinbaseqty");
        if (cjoinbaseqty != null) {
            inspectData.setCurJoinBaseQty(cjoinbaseqty);
        }
        return inspectData;
    }

    /**
     * 根据合同分录主键集合构建查询条件查询订货数据
     */
    private DataSet queryOrder(DataSet contracts) {
        Set<Object> contractEntryIds = new HashSet<>(16);
        DataSet copy = contracts.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            Long centryid = row.getLong("centryid");
            // Null and zero entry ids are skipped so they never enter the IN condition.
            if (centryid != null && centryid != 0) {
                contractEntryIds.add(centryid);
            }
        }
        copy.close();
        List<String> orderSelectFields = getOrderSelectFields();
        StringJoiner joiner = new StringJoiner(",");
        for (String field : orderSelectFields) {
            joiner.add(field);
        }
        // Order entries must name the currently inspected entity as source and one of the
        // collected contract entry ids; the caller must close the returned DataSet.
        return QueryServiceHelper.queryDataSet("QueryOrderBillwhichFromContract",
                "pm_purorderbill",
                joiner.toString(),
                new QFilter("billentry.conbillentity", "=", this.getExeDmfUnitInfo().getEntityNumber())
                        .and(new QFilter("billentry.conbillentryid", "in", contractEntryIds)).toArray(),
                null);
    }

    /**
     * Builds one parameter row per entry and logs each change, then runs the update in batches on
     * the scm route. Parameter order matches the placeholders: quantity, base quantity, then entry
     * id.
     */
    private List<FixLogInfo> fixed(List<InspectData> inspectData) {
        List<FixLogInfo> fixLogs = new ArrayList<>(16);
        List<Object[]> qtyParamList = new ArrayList<>(inspectData.size());
        // Writes straight to the entry table by fentryid, so no entity save logic or operation
        // plugins run for these changes.
        final String updateSql = "update t_conm_purcontractentry_r set fjoinorderqty=?,fjoinorderbaseqty=? where fentryid=?";
        for (InspectData value : inspectData) {
            Object[] qtyObj = new Object[3];
            qtyObj[0] = value.getCalJoinQty();
            qtyObj[1] = value.getCalJoinBaseQty();
            qtyObj[2] = value.getBillentryId();
            qtyParamList.add(qtyObj);
            fixLogs.addAll(log(value));
        }
        logger.info(JSON.toJSONString(qtyParamList));
        if (qtyParamList.size() > 0) {
            // Lists over 1000 rows are split into chunks of 1000, so no single batch exceeds that
            // size.
            if (qtyParamList.size() > 1000) {
                List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(qtyParamList, 1000);
                partition.forEach(batch -> DB.executeBatch(DBRoute.of("scm"), updateSql, batch));
            } else {
                DB.executeBatch(DBRoute.of("scm"), updateSql, qtyParamList);
            }
        }
        return fixLogs;
    }

    /**
     * Produces two log records per entry, one per quantity field, each pairing the stored value
     * (old) with the calculated value (new). Field display names are looked up from the inspected
     * entity's metadata.
     */
    public List<FixLogInfo> log(InspectData value) {
        Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(this.getExeDmfUnitInfo().getEntityNumber(),
                "joinorderqty", "joinorderbaseqty");
        List<FixLogInfo> list = new ArrayList<>();
        list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(),
                "joinorderqty", fieldName.get("joinorderqty"), value.getCurJoinQty().toPlainString(),
                value.getCalJoinQty().toPlainString()));
        list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(),
                "joinorderbaseqty", fieldName.get("joinorderbaseqty"), value.getCurJoinBaseQty().toPlainString(),
                value.getCalJoinBaseQty().toPlainString()));
        return list;
    }
}
