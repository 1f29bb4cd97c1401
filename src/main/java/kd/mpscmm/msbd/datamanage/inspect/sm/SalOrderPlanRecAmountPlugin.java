/*
 * Checks and repairs two stored amounts on each sales order receipt plan row: the received amount
 * and the linked receipt amount. The inspection and fix paths both call getWbData first. It turns
 * the incoming data set into one parameter map per plan row for the receivable write-back helper.
 * It also records each row's stored values in a map keyed by plan row id. The helper's recomputed
 * amounts are then either compared with that map, giving one error per mismatching row, or written
 * back through a batched SQL update that also produces two fix log records per row.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.common.ArWriteBackScmcHelper;

/**
 * @description:销售订单收款计划-已收金额、关联收款金额
 */

public class SalOrderPlanRecAmountPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(SalOrderPlanRecAmountPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The alias after each path (planentryid, recamount, plansettleorg and so on) is the
        // column name getWbData selects, so renaming one here requires the same change there.
        Collections.addAll(e.getFieldKeys(), "id", "billno", "customer", "customer.internal_company internal_company",
                "prereceiptamount", "receiptamount",
                "recplanentry.id planentryid", "recplanentry.seq planentryseq",
                "recplanentry.r_recamount recamount", "recplanentry.r_remainamount remainamount", "recplanentry.r_unremainamount unremainamount",
                "recplanentry.r_recsettleorg plansettleorg");
        // The option info may be absent. When present it is pointed at the recplanentry entry so
        // the inspection works per plan row, with business data type 1.
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("recplanentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        // Any failure, including a cast failure inside the check, is logged with its stack trace
        // appended to the message and rethrown as a business exception.
        try {
            //销售订单的反写字段的值集合
            Map<Long, Map<String, Object>> salOrderBillEntryDataMap = new HashMap<>(16);
            //调用接口方法获取反写后的结果
            List<Map<String, Object>> wbResult = getWbData(args, salOrderBillEntryDataMap);
            logger.info("销售订单的反写字段的值集合salOrderBillEntryDataMap:" + salOrderBillEntryDataMap);
            //判断异常数据
            List<OperateErrorInfo> errorInfo = checkErrorData(wbResult, salOrderBillEntryDataMap);
            return errorInfo;
        } catch (Exception e) {
            String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            logger.error("出现了异常:{}", expMsg);
            throw new KDBizException(expMsg);
        }
    }

    /**
     * Unlike the inspection path this has no catch, so errors from the write-back helper or the
     * SQL update propagate unchanged to the caller.
     */
    @Override
    public List<FixLogInfo> fixDataSet(DataSet args) {
        //销售订单的反写字段的值集合
        Map<Long, Map<String, Object>> salOrderBillEntryDataMap = new HashMap<>(16);
        //调用接口方法获取反写后的结果
        List<Map<String, Object>> wbResult = getWbData(args, salOrderBillEntryDataMap);
        logger.info("销售订单的反写字段的值集合salOrderBillEntryDataMap:" + salOrderBillEntryDataMap);
        //订正数据
        return fixBizDataBySql(wbResult, salOrderBillEntryDataMap);
    }

    /**
     * 组装收款反写接口参数，并调用接口计算收款计划的已收金额、关联收款金额
     *
     * @param args 上查下查数据
     * @param salOrderBillEntryDataMap 销售订单的反写字段的值集合
     * @return 调用接口方法返回值
     */
    private List<Map<String, Object>> getWbData(DataSet args, Map<Long, Map<String, Object>> salOrderBillEntryDataMap) {
        // Declared outside the try so the finally block can close the derived distinct data set on
        // every exit, including exceptions from the helper.
        DataSet planDataSet = null;
        try {
            // distinct collapses rows that repeat every selected column, so a plan row duplicated
            // by the upstream query yields one parameter map.
            planDataSet = args.select("id", "billno", "customer", "internal_company", "prereceiptamount", "receiptamount",
                    "planentryid", "planentryseq", "recamount", "remainamount", "unremainamount", "plansettleorg").distinct();
            List<Map<String, Object>> planParamList = new ArrayList<>(16);
            if (args == null) {
                return planParamList;
            }
            for (Row row : planDataSet) {
                Map<String, Object> param = new HashMap<>(16);
                param.put("mainbillid", row.getLong("id"));
                param.put("asstid", row.getLong("customer"));
                // An internal company id of null or 0 marks the customer as external. Any other
                // value, e.g. 1024, sends true.
                boolean internal_company = false;
                Long company = row.getLong("internal_company");
                if (null != company && company != 0) {
                    internal_company = true;
                }
                param.put("internal_company", internal_company);
                param.put("mainbillentryid", row.getLong("planentryid"));
                param.put("settleorgid", row.getLong("plansettleorg"));
                planParamList.add(param);

                Map<String, Object> entryData = new HashMap<>(16);
                entryData.put("billno", row.getString("billno"));
                entryData.put("id", row.getLong("id"));
                entryData.put("entryid", row.getLong("planentryid"));
                entryData.put("seq", row.getInteger("planentryseq"));
                entryData.put("entryRecAmount", row.getBigDecimal("recamount"));
                entryData.put("remainAmount", row.getBigDecimal("remainamount"));
                entryData.put("unRemainAmount", row.getBigDecimal("unremainamount"));
                // Rows with a null or 0 plan entry id still send a parameter map to the helper but
                // stay out of the lookup map, so results for them find no stored values later.
                if (row.getLong("planentryid") != null && !Long.valueOf("0").equals(row.getLong("planentryid"))) {
                    salOrderBillEntryDataMap.put(row.getLong("planentryid"), entryData);
                }
            }
            logger.info("调用收款反写接口方法参数planParamList:" + planParamList);
            // Each returned map is read for mainbillid, mainbillentryid, recamount and
            // joinrecamount by checkErrorData and fixBizDataBySql.
            List<Map<String, Object>> wbEntryResult = ArWriteBackScmcHelper.writeBackPlanRecAmt(planParamList);
            logger.info("调用收款反写接口方法返回值wbEntryResult:" + wbEntryResult);
            return wbEntryResult;
        } finally {
            if (planDataSet != null) {
                planDataSet.close();
            }
        }
    }

    /**
     * 判断异常数据
     *
     * @param wbResult                 调用接口方法返回值
     * @param salOrderBillEntryDataMap 销售订单的反写字段的值集合
     */
    private List<OperateErrorInfo> checkErrorData(List<Map<String, Object>> wbResult, Map<Long, Map<String, Object>> salOrderBillEntryDataMap) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        if (wbResult != null && wbResult.size() > 0) {
            for (Map<String, Object> resultMap : wbResult) {
                Long mainbillid = (Long) resultMap.get("mainbillid");
                Long mainbillentryid = (Long) resultMap.get("mainbillentryid");
                BigDecimal wbEntryRecAmount = (BigDecimal) resultMap.get("recamount");
                // The helper's joinrecamount is compared with the stored r_remainamount value,
                // which is the field labelled as linked receipt amount.
                BigDecimal wbRemainAmount = (BigDecimal) resultMap.get("joinrecamount");

                //错误描述
                String billno = "";
                String msg = "";
                boolean isError = false;
                // A result with no entry id, or with no stored row for that id, produces no error.
                if (mainbillentryid != null) {
                    Map<String, Object> soMap = salOrderBillEntryDataMap.get(mainbillentryid);
                    if (soMap != null) {
                        billno = (String) soMap.get("billno");
                        BigDecimal entryRecAmount = (BigDecimal) soMap.get("entryRecAmount");
                        BigDecimal remainAmount = (BigDecimal) soMap.get("remainAmount");
                        // If any of the four amounts is missing, the row is skipped rather than
                        // reported.
                        if (entryRecAmount == null ||
                                remainAmount == null ||
                                wbEntryRecAmount == null ||
                                wbRemainAmount == null) {
                            continue;
                        }
                        // compareTo ignores scale, so 100.0 and 100.00 count as equal here,
                        // whereas BigDecimal.equals would report them as different.
                        if (entryRecAmount.compareTo(wbEntryRecAmount) != 0) {
                            isError = true;
                            String errorMsg = String.format(ResManager.loadKDString("收款计划第%1$s行已收金额：%2$s与计算出来的已收金额：%3$s不一致。",
                                    "SalOrderPlanRecAmountPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), soMap.get("seq"), entryRecAmount, wbEntryRecAmount);
                            // Both mismatch messages are appended to one string, so a row with two
                            // wrong fields still yields a single error entry.
                            msg += errorMsg;
                        }
                        if (remainAmount.compareTo(wbRemainAmount) != 0) {
                            isError = true;
                            String errorMsg = String.format(ResManager.loadKDString("收款计划第%1$s行关联收款金额：%2$s与计算出来的关联收款金额：%3$s不一致。",
                                    "SalOrderPlanRecAmountPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), soMap.get("seq"), remainAmount, wbRemainAmount);
                            msg += errorMsg;
                        }

                    }
                }

                if (isError) {
                    // The bill id comes from the helper's result and the bill number from the
                    // stored row map.
                    errorInfo.add(getExpMsg(getClass().getName(), msg, mainbillid, mainbillentryid, billno));
                }
            }
        }
        return errorInfo;
    }

    /**
     * 订正数据
     *
     * @param wbResult                 调用接口方法返回值
     * @param salOrderBillEntryDataMap 销售订单的反写字段的值集合
     */
    private List<FixLogInfo> fixBizDataBySql(List<Map<String, Object>> wbResult, Map<Long, Map<String, Object>> salOrderBillEntryDataMap) {
        // Every helper result is updated and logged, not just rows that checkErrorData would flag
        // as inconsistent.
        List<FixLogInfo> fixLogCol = new ArrayList<>(16);
        List<Object[]> parameterEntryList = new ArrayList<>();
        if (wbResult != null && wbResult.size() > 0) {
            for (Map<String, Object> resultMap : wbResult) {
                // Array positions follow the placeholders of the update statement below: received
                // amount, linked amount, linked amount again, entry id, bill id.
                Object[] parameter = new Object[5];
                parameter[0] = resultMap.get("recamount");
                parameter[1] = resultMap.get("joinrecamount");
                // The linked amount is bound twice because the SQL both stores it in fremainamount
                // and subtracts it from frecadvanceamount to get funremainamount. For example, an
                // advance of 500 with a linked amount of 300 leaves 200.
                parameter[2] = resultMap.get("joinrecamount");
                parameter[3] = resultMap.get("mainbillentryid");
                parameter[4] = resultMap.get("mainbillid");
                parameterEntryList.add(parameter);
                // The stored row, found by the helper's entry id, supplies the bill number, row
                // sequence and old values. The new values come from the helper, one log entry per
                // corrected field.
                Map<String, Object> soMap = salOrderBillEntryDataMap.get(parameter[3]);
                //转储修复日志
                fixLogCol.add(new FixLogInfo((Long) resultMap.get("mainbillid"), (String) soMap.get("billno"), (Integer) soMap.get("seq"),
                        (Long) resultMap.get("mainbillentryid"), "r_recamount", ResManager.loadKDString("收款计划.已收金额", "SalOrderPlanRecAmountPlugin_2", "mpscmm-msbd-datamanage", new Object[0]),
                        soMap.get("entryRecAmount").toString(), parameter[0].toString()));
                fixLogCol.add(new FixLogInfo((Long) resultMap.get("mainbillid"), (String) soMap.get("billno"), (Integer) soMap.get("seq"),
                        (Long) resultMap.get("mainbillentryid"), "r_remainamount", ResManager.loadKDString("收款计划.关联收款金额", "SalOrderPlanRecAmountPlugin_3", "mpscmm-msbd-datamanage", new Object[0]),
                        soMap.get("remainAmount").toString(), parameter[1].toString()));
            }
            //修复数据
            String updateEntrySql = "update t_sm_salorderrpentry set frecamount=? , fremainamount=?, funremainamount=frecadvanceamount-? where fentryid=? and fid=?";
            // All rows go to a single statement as batch parameters, after the log entries for
            // them are assembled.
            updateData(updateEntrySql, parameterEntryList);
        }
        return fixLogCol;
    }

    /**
     * Executes the parameterized statement in batches on the scm route. An empty list or an empty
     * statement does nothing.
     */
    private void updateData(String updateEntrySql, List<Object[]> parameterList) {
        int updateDataNum = parameterList.size();
        if (updateDataNum > 0 && !CommonUtils.isNull(updateEntrySql)) {
            // Above 1000 rows, the list is partitioned with a size argument of 1000 and each part
            // runs as its own batch call. At 1000 rows or fewer, one call is made.
            if (updateDataNum > 1000) {
                List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(parameterList, 1000);
                partition.forEach(batch -> {
                    DB.executeBatch(DBRoute.of("scm"), updateEntrySql, batch);
                });
            } else {
                DB.executeBatch(DBRoute.of("scm"), updateEntrySql, parameterList);
            }
        }
    }
}
