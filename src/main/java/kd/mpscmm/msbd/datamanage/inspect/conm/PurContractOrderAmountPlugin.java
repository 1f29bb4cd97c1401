/*
 * Checks whether each purchase contract's recorded ordered amount (orderallamount) matches the sum
 * of tax-inclusive amounts on purchase order entries that point back to it, and can overwrite the
 * recorded value with that sum. Before the run, the contract filter is narrowed to organizations
 * whose conm app parameter fpurorderctrl is true, and the contract id, bill number and ordered
 * amount are added to the loaded fields. Inspection and repair share one path: calculateData
 * builds one AmountInspectData per contract and totals its order amounts, and inspect keeps only
 * the mismatches. The mismatches then become error messages or parameterized UPDATE statements
 * with fix logs.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.AmountInspectData;

/**
 * @Descruption 采购合同已订货检查插件
 */
public class PurContractOrderAmountPlugin extends AbstractDmfPlugin {
    private final static Log logger = LogFactory.getLog(PurContractOrderAmountPlugin.class);
    @Override
    public void onPrepareInspectUnitQFilter(List<QFilter> inspectUnitQFilter) {
        //必须执行：合同订货控制为勾选后，数据库中值为true，勾选前为空值，可以使用该标识过滤掉不需要排查的数据
        DataSet orgs = QueryServiceHelper.queryDataSet("queryOrgs",
                "conm_purcontract", "org", inspectUnitQFilter.toArray(
                        new QFilter[inspectUnitQFilter.size()]), null).distinct();
        Set<Long> orgSet = new HashSet<>(16);
        while (orgs.hasNext()){
            Row org = orgs.next();
            orgSet.add(org.getLong("org"));
        }
        orgs.close();
        // When no contract matches the existing filters, no org filter is added and the list is
        // returned unchanged.
        if (orgSet.size() > 0){
            String appId = BizAppServiceHelp.getAppIdByAppNumber("conm");
            AppParam appParam = new AppParam();
            appParam.setActBookId(0L);
            appParam.setAppId(appId);
            appParam.setViewType("15");
            Map<String, Map<String, Object>> paramMap = SystemParamServiceHelper
                    .loadBatchAppParameterByOrg(appParam, new ArrayList<>(orgSet));
            // The same set is reused to hold only the orgs whose parameter is enabled, replacing
            // the queried orgs.
            orgSet.clear();
            if (paramMap != null){
                paramMap.entrySet().stream().forEach(e-> {
                    Map<String, Object> value = e.getValue();
                    Object fpurorderctrl = value.get("fpurorderctrl");
                    // String.valueOf makes both a Boolean true and the string "true" match, while
                    // a missing parameter becomes "null" and is left out.
                    if ("true".equals(String.valueOf(fpurorderctrl))){
                        // Parameter map keys are org ids in text form, and a key that is not
                        // numeric would make Long.valueOf throw NumberFormatException.
                        orgSet.add(Long.valueOf(e.getKey()));
                    }
                });
            }
            // Only orgs with the parameter enabled stay in scope, and this condition is combined
            // with the filters passed in.
            inspectUnitQFilter.add(new QFilter("org", "in", orgSet));
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //当前单据存在的标准字段，这里不能更改字段前缀，否则对应不上基础设置的金额字段名称
        e.getFieldKeys().addAll(this.getContractSelectFields());
        //设置插件执行参数
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        // The option object may be absent, in which case the entry symbol and data type are simply
        // not set.
        if (inspectOptionInfo != null){
            //采购联动单据的acceptbillentry判断，出现下面问题，可以排查是否该值不对
            //java.lang.IllegalArgumentException: property is followed already
            inspectOptionInfo.setBillEntrySympol("billentry");
            //设置数据来源类型本身
            inspectOptionInfo.setBizDataType(1);
        }
    }

    /**
     * 插件执行方法，采购合同多主体分别调用执行
     * 一个采购合同的订货金额可能来自多个采购订单，这里只用到了含税金额
     * @param contracts 数据对象和业务规则playload参数筛选出的数据
     * @return 异常信息
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet contracts) {
        //对采购合同数据进行补充数据、本体初始化
        List<AmountInspectData> calDataList = calculateData(contracts);
        //检查
        List<AmountInspectData> inspectDataList = inspect(calDataList);
        //错误提示信息转换
        //重点是这些写在错误表单内字段的值
        return wrapperErrorMsg(inspectDataList);
    }

    /**
     * 执行修复
     */
    @Override
    public List<FixLogInfo> fixMainDataSet(DataSet contracts) {
        // Runs the same calculation and comparison as the inspection, so only contracts that would
        // be reported get updated.
        List<AmountInspectData> calDataList = calculateData(contracts);
        List<AmountInspectData> inspectDataList = inspect(calDataList);
        return fixed(inspectDataList);
    }

    /**
     * 需要查询的字段
     */
    private List<String> getContractSelectFields(){
        // The cid, cbillno and corderallamount aliases are the names read back by buildInspectData
        // and queryOrder, so renaming one here requires renaming it there.
        List<String> list = new ArrayList<>(3);
        list.add("id as cid");
        list.add("billno as cbillno");
        list.add("orderallamount as corderallamount");
        return list;
    }

    private List<String> getOrderSelectFields(){
        List<String> list = new ArrayList<>(4);
        // Only oamountandtax and conbillid are read later in this class; conbillentity is also
        // used as a query filter on the full field path.
        list.add("billentry.amountandtax as oamountandtax");
        //合同主体：conbillentity
        //合同单据ID：conbillid
        //合同单据行ID：conbillentryid
        list.add("billentry.conbillentity as conbillentity");
        list.add("billentry.conbillid as conbillid");
        list.add("billentry.conbillentryid as conbillentryid");
        return list;
    }

    /**
     * 检查，仅返回已订货金额与计算结果不一致的数据
     * @param inspectDataList inspectDataList
     * @return List<AmountInspectData>
     */
    private List<AmountInspectData> inspect(List<AmountInspectData> inspectDataList) {
        List<AmountInspectData> errorList = new ArrayList<>(16);
        // %1$s receives the stored amount and %2$s the calculated one, both in plain notation.
        final String kdMsg = ResManager.loadKDString("已订货金额%1$s与计算出的已订货金额%2$s不相等。",
                "PurContractOrderAmountPlugin_0",
                "mpscmm-msbd-datamanage");
        for (AmountInspectData inspectData : inspectDataList) {
            BigDecimal curOrderAmount = inspectData.getCurOrderAmount();
            BigDecimal calOrderAmount = inspectData.getCalOrderAmount();
            // compareTo ignores scale, so 100.00 and 100 count as equal and are not reported.
            if (curOrderAmount.compareTo(calOrderAmount) != 0){
                String msg = String.format(kdMsg, curOrderAmount.toPlainString(), calOrderAmount.toPlainString());
                inspectData.setErrorMsg(msg);
                errorList.add(inspectData);
            }
        }
        return errorList;
    }

    /**
     * 初始化数据本体实体的数据
     * 合同ID和合同已订货金额
     * 采购订单内来自采购合同的ID及含税金额
     * 然后根据合同ID计算已订货总金额
     *
     * 实体字段的值由于效验报错也要进行修复，所以这里将最终结果一个一个放在对象模型内，等校验和修复阶段处理
     * @param contracts 采购合同数据
     * @return 计算后的对象本体集合
     */
    private List<AmountInspectData> calculateData(DataSet contracts) {
        List<AmountInspectData> result = new ArrayList<>(16);
        //key: 合同ID value： 本体
        Map<Object, AmountInspectData> conMap = new HashMap<>(16);
        //key: 合同ID value： 采购订单数据，可能有多个采购订单订货了当前采购合同
        Map<Object, List<Map<String, Object>>> orderEntryMap = new HashMap<>(16);

        // A copy is iterated so that the DataSet passed in can be read again by queryOrder.
        DataSet copy = contracts.copy();
        //先初始化采购合同的有效数据到“实体对象”内
        while (copy.hasNext()){
            Row row = copy.next();
            Long cid = row.getLong("cid");
            AmountInspectData inspectData = buildInspectData(row);
            // If two rows carry the same cid, the later row replaces the earlier one, so each
            // contract appears once.
            conMap.put(cid, inspectData);
        }
        copy.close();

        //再查找当前合同对应的采购订单，按合同ID缓存含税金额
        DataSet orders = queryOrder(contracts);
        while (orders.hasNext()){
            Row orderEntry = orders.next();
            //采购合同ID
            Long conBillId = orderEntry.getLong("conbillid");
            //一个合同会有多个采购订单，一个采购订单也会有多个合同
            List<Map<String, Object>> orderEntryList =
                    orderEntryMap.computeIfAbsent(conBillId, k -> new ArrayList<>());
            //添加采购订单的合同
            //注意：我们没有通过 合同主体+合同ID+合同单据行ID+采购订单ID 去组合获取合同采购数
            // 所以这里的采购订单含税金额是汇总到采购合同
            orderEntryList.add(buildOrderData(orderEntry));
        }
        orders.close();
        //第三轮循环，处理各数据集合，返回最终结果
        for (Map.Entry<Object, AmountInspectData> contractEntry : conMap.entrySet()) {
            Object key = contractEntry.getKey();
            AmountInspectData contractEntryValue = contractEntry.getValue();
            // A contract with no matching order entries keeps its initial calculated amount and is
            // still returned for comparison.
            List<Map<String, Object>> mapList = orderEntryMap.get(key);
            if (mapList != null){
                for (Map<String, Object> map : mapList) {
                    BigDecimal amountAndTax = (BigDecimal) map.get("oamountandtax");
                    BigDecimal calOrderAmount = contractEntryValue.getCalOrderAmount();
                    if (amountAndTax == null){
                        amountAndTax = BigDecimal.ZERO;
                    }
                    contractEntryValue.setCalOrderAmount(amountAndTax.add(calOrderAmount));
                }
            }
            result.add(contractEntryValue);
        }
        return result;
    }

    private List<OperateErrorInfo> wrapperErrorMsg(List<AmountInspectData> dataList) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        for (AmountInspectData value : dataList) {
            String errorMsg = value.getErrorMsg();
            // Only items that carry a message become errors, and each one is keyed by contract id
            // and bill number.
            if (StringUtils.isNotEmpty(errorMsg)){
                errorInfo.add(getExpMsg(this.getClass().getName(),
                        errorMsg,
                        value.getId(),
                        null,
                        value.getBillNo()));
            }
        }
        return errorInfo;
    }

    /**
     * 采购订单记录不要聚合，直接以单行的形式存入一个map，最后在计算总金额的时候遍历计算
     * @param row 采购订单的一行数据
     * @return 封装的内容：含税金额
     */
    private Map<String, Object> buildOrderData(Row row) {
        Map<String, Object> orderEntryInfo = new HashMap<>();
        // Only the tax-inclusive amount is kept, and it may be null when the entry has no value.
        orderEntryInfo.put("oamountandtax", row.getBigDecimal("oamountandtax"));
        return orderEntryInfo;
    }

    /**
     * 将采购合同的一行数据转为要处理的AmountInspectData，即“数据本体”实体对应对象
     * @param row 行场景对象的接口
     * @return AmountInspectData
     */
    private AmountInspectData buildInspectData(Row row) {
        AmountInspectData inspectData = new AmountInspectData();
        inspectData.setId(row.getLong("cid"));
        inspectData.setBillNo(row.getString("cbillno"));
        BigDecimal corderallamount = row.getBigDecimal("corderallamount");
        // A null stored amount leaves whatever default AmountInspectData holds for the current
        // ordered amount.
        if (corderallamount != null){
            //当前合同该对象的已订货金额（含税）
            inspectData.setCurOrderAmount(corderallamount);
        }
        return inspectData;
    }

    /**
     * 获取采购订单（满足条件的状态）的明细数据（字段：单头的合同主体 单据 单据行 订单单据的行）
     * @param contracts 采购合同的数据集
     * @return 采购订单明细的DataSet
     */
    private DataSet queryOrder(DataSet contracts) {
        // The set removes duplicate contract ids before they are used in the IN condition.
        Set<Object> contractIds = new HashSet<>(16);
        DataSet copy = contracts.copy();
        while (copy.hasNext()){
            Row row = copy.next();
            contractIds.add(row.getLong("cid"));
        }
        copy.close();
        List<String> orderSelectFields = getOrderSelectFields();
        StringJoiner joiner = new StringJoiner(",");
        for (String field : orderSelectFields) {
            joiner.add(field);
        }
        // Order entries count only when their contract entity equals the entity of the current
        // execution unit, their contract id is among the inspected contracts, and the order's
        // billstatus equals "C".
        return QueryServiceHelper.queryDataSet("QueryOrderBillwhichFromContract",
                "pm_purorderbill",
                joiner.toString(),
                new QFilter("billentry.conbillentity", "=", this.getExeDmfUnitInfo().getEntityNumber())
                        .and(new QFilter("billentry.conbillid", "in", contractIds))
                        .and(new QFilter("billstatus", "=", "C"))
                        .toArray(),
                null);
    }

    /**
     * 修复数据
     *
     * @param inspectData inspectData
     * @return 修复日志
     */
    private List<FixLogInfo> fixed(List<AmountInspectData> inspectData) {
        List<FixLogInfo> fixLogs = new ArrayList<>(16);
        List<Object[]> parameterList = new ArrayList<>(inspectData.size());
        // The parameter arrays must follow placeholder order: the calculated amount first, then
        // the contract id.
        String updateSql = "update t_conm_purcontract_f set forderallamount=? where fid=?";
        for (AmountInspectData value : inspectData) {
            Object[] param = new Object[2];
            param[0] = value.getCalOrderAmount();
            param[1] = value.getId();
            parameterList.add(param);
            // One fix log is added per updated contract, recording the stored value as old and the
            // calculated value as new.
            fixLogs.addAll(log(value));
        }
        // The full parameter list is written to the info log before any update runs.
        logger.info(JSON.toJSONString(parameterList));
        if (parameterList.size() > 0) {
            // Large repairs are run in chunks of 1000 parameter sets, so 2500 contracts would go
            // out as three executeBatch calls.
            if (parameterList.size() > 1000){
                List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(parameterList, 1000);
                partition.forEach(batch-> DB.executeBatch(DBRoute.of("scm"), updateSql, batch));
            }else {
                DB.executeBatch(DBRoute.of("scm"), updateSql, parameterList);
            }
        }
        return fixLogs;
    }

    /**
     * 组装日志对象
     * @param value 采购合同的检查结果
     */
    public List<FixLogInfo> log(AmountInspectData value) {
        // Looks up the display name of the orderallamount field for the current entity, to label
        // the log entry.
        Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(this.getExeDmfUnitInfo().getEntityNumber(), "orderallamount");
        List<FixLogInfo> list = new ArrayList<>();
        // toPlainString keeps both amounts out of exponent notation, such as 1E+3, in the log.
        list.add(new FixLogInfo(value.getId(), value.getBillNo(), null, null, "orderallamount", fieldName.get("orderallamount"),
                value.getCurOrderAmount().toPlainString(), value.getCalOrderAmount().toPlainString()));
        return list;
    }
}
