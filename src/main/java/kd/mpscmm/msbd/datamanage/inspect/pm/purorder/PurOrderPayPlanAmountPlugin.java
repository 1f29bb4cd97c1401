/*
 * Checks and repairs each payment plan line of a purchase order, comparing its linked payment
 * amount (joinpayamount) and paid amount (paidamount) with values computed by
 * ApWriteBackScmcHelper.writeBackPayPlanAmt. calculate sends pairs of bill id and plan entry id to
 * the helper and keys the answers by entry id. exeInspectUnitExtPlugin compares each plan row and
 * reports one error per mismatching line. fixDataSet logs each differing field and updates
 * t_pm_purorderpayentry in batches of at most 1000; unlike the header check, rows are matched by
 * entry id and are not made distinct.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.purorder;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.common.ApWriteBackScmcHelper;

public class PurOrderPayPlanAmountPlugin extends AbstractDmfPlugin {
    public static final Log logger = LogFactory.getLog(PurOrderPayPlanAmountPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // seq is loaded only so that messages and fix logs can name the plan line.
        Collections.addAll(e.getFieldKeys(), "id", "billno", "purbillentry_pay.id",
                "purbillentry_pay.seq", "purbillentry_pay.paidamount", "purbillentry_pay.joinpayamount");
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            // 设置单据体标识
            inspectOptionInfo.setBillEntrySympol("purbillentry_pay");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        // The copy is taken before calculate iterates dataSet, so the loop below reads its own
        // DataSet.
        DataSet inspectDataSet = dataSet.copy();
        // 获取所有的需要执行的关联付款金额及已付金额结果
        Map<Long, PayPlanResult> result = calculate(dataSet);

        // The aliases let the loop read entryId, seq, paidamount and joinpayamount by short names
        // instead of the dotted entry paths.
        try (DataSet inspectData = inspectDataSet.select(new String[]{"id", "billno", "purbillentry_pay.id entryId",
                "purbillentry_pay.seq seq", "purbillentry_pay.paidamount paidamount ",
                "purbillentry_pay.joinpayamount joinpayamount"})) {
            for (Row row : inspectData) {
                String billNo = row.getString("billno");
                Long entryId = row.getLong("entryId");
                if (entryId == null) {
                    continue;
                }
                // Lines the helper gave no answer for are skipped and not reported.
                PayPlanResult payPlanResult = result.get(entryId);
                if (payPlanResult == null) {
                    continue;
                }
                BigDecimal joinpayamount = row.getBigDecimal("joinpayamount");

                BigDecimal paidamount = row.getBigDecimal("paidamount");

                BigDecimal receiveJoinpayamount = payPlanResult.getJoinpayamount();
                // The line prefix is built before any check, and it is dropped if neither amount
                // differs.
                String msg = String.format(ResManager.loadKDString("付款计划第%s行", "PurOrderPayPlanAmountPlugin_0", "mpscmm-msbd-datamanage"), row.get("seq"));
                msg += "，";
                boolean flag = false;
                // If either joinpayamount is null, the whole row is skipped, including the paid
                // amount check below.
                if (joinpayamount == null || receiveJoinpayamount == null) {
                    continue;
                }
                if (joinpayamount.compareTo(receiveJoinpayamount) != 0) {
                    msg += String.format(ResManager.loadKDString("存在问题一：关联付款金额：%1$s与计算出来的关联付款金额：%2$s不一致。", "PurOrderPayPlanAmountPlugin_1", "mpscmm-msbd-datamanage")
                            , joinpayamount, receiveJoinpayamount);
                    flag = true;
                }
                BigDecimal receivePaidamount = payPlanResult.getPaidamount();
                // The paid amount is compared only when both values are present; compareTo ignores
                // scale, so 5.0 and 5.00 match.
                if (paidamount != null && receivePaidamount != null && paidamount.compareTo(receivePaidamount) != 0) {
                    msg += String.format(ResManager.loadKDString("存在问题二：已付金额（%1$s）与计算出来的已付金额（%2$s）不一致。", "PurOrderPayPlanAmountPlugin_2", "mpscmm-msbd-datamanage")
                            , paidamount, receivePaidamount);
                    flag = true;
                }
                if (!flag) {
                    continue;
                }
                // Both the bill id and the plan entry id are passed, so the error points at the
                // specific plan line.
                errorInfo.add(getExpMsg(this.getClass().getName(), msg, row.getLong("id"), row.getLong("entryId"),
                        billNo));
            }
        }
        return errorInfo;
    }

    /**
     * 对付款计划行进行计算，获得关联付款金额，已付金额
     */
    private Map<Long, PayPlanResult> calculate(DataSet dataSet) {
        // Each map carries only mainbillid and mainbillentryid, one per plan row.
        List<Map<String, Object>> paramList = new ArrayList<>(16);
        try (DataSet selectData = dataSet.select(new String[]{"id",
                "purbillentry_pay.id"})) {
            for (Row row : selectData) {
                Map<String, Object> param = new HashMap<>(16);
                param.put("mainbillid", row.getLong("id"));
                Long entryId = row.getLong("purbillentry_pay.id");
                // Rows without a plan entry id are dropped, so bills with no plan lines send
                // nothing to the helper.
                if (entryId == null) {
                    continue;
                }
                param.put("mainbillentryid", entryId);
                paramList.add(param);
            }
        }
        // 计算出关联付款金额及已付金额
        List<Map<String, Object>> writeBackPayPlanAmt = ApWriteBackScmcHelper.writeBackPayPlanAmt(paramList);
        Map<Long, PayPlanResult> receiveResult = new HashMap<>(16);
        if (writeBackPayPlanAmt == null || writeBackPayPlanAmt.size() <= 0) {
            return receiveResult;
        }
        for (Map<String, Object> obj : writeBackPayPlanAmt) {
            // Results are keyed by entry id; if an entry appears twice in the reply, the later map
            // wins.
            receiveResult.put((Long) obj.get("mainbillentryid"), PayPlanResult.assertResult((BigDecimal) obj.get("joinpayamount"),
                    (BigDecimal) obj.get("paidamount")));
        }
        return receiveResult;
    }

    @Override
    public List<FixLogInfo> fixDataSet(DataSet dataSet) {
        // The copy gives the update loop its own DataSet, because calculate iterates the original.
        DataSet inspectDataSet = dataSet.copy();
        Map<Long, PayPlanResult> receiveResult = calculate(dataSet);
        List<FixLogInfo> fixLogs = new ArrayList<>(16);
        Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(
                this.getExeDmfUnitInfo().getEntityNumber(), new String[]{"paidamount", "joinpayamount"});
        try (DataSet inspectData = inspectDataSet.select(new String[]{"id", "billno", "purbillentry_pay.id entryId",
                "purbillentry_pay.seq seq", "purbillentry_pay.paidamount paidamount ",
                "purbillentry_pay.joinpayamount joinpayamount"})) {
            // The placeholders take joinpayamount, paidamount, then the entry id; parameter below
            // is filled in that order.
            String updateSql = "update t_pm_purorderpayentry  set fjoinpayamount=?,fpaidamount=? " +
                    " where  fentryid=?";
            List<Object[]> parameterList = new ArrayList<>();
            for (Row row : inspectData) {
                Object[] parameter = new Object[3];
                String billNo = row.getString("billno");
                Long entryId = row.getLong("entryId");
                if (entryId == null) {
                    continue;
                }
                PayPlanResult payPlanResult = receiveResult.get(entryId);
                if (payPlanResult == null) {
                    continue;
                }
                BigDecimal paidamount = row.getBigDecimal("paidamount");
                BigDecimal joinpayamount = row.getBigDecimal("joinpayamount");
                BigDecimal receiveJoinpayamount = payPlanResult.getJoinpayamount();
                BigDecimal receivePaidamount = payPlanResult.getPaidamount();
                //如果相等，就继续
                if (paidamount.compareTo(receivePaidamount) == 0
                        && joinpayamount.compareTo(receiveJoinpayamount) == 0) {
                    continue;
                }
                // The log records the bill, the line sequence and the entry id together with the
                // old and new values, one entry per changed field.
                if (paidamount.compareTo(receivePaidamount) != 0) {
                    fixLogs.add(new FixLogInfo(row.getLong("id"), billNo, row.getInteger("seq"),
                            entryId, "paidamount", fieldName.get("paidamount"), paidamount.toString(), receivePaidamount.toString()));
                    // The computed value replaces the local one for the update; a field that
                    // already matched keeps its stored value.
                    paidamount = receivePaidamount;
                }
                if (joinpayamount.compareTo(receiveJoinpayamount) != 0) {
                    fixLogs.add(new FixLogInfo(row.getLong("id"), billNo, row.getInteger("seq"),
                            entryId, "joinpayamount", fieldName.get("joinpayamount"), joinpayamount.toString(), receiveJoinpayamount.toString()));
                    joinpayamount = receiveJoinpayamount;
                }
                parameter[0] = joinpayamount;
                parameter[1] = paidamount;
                parameter[2] = entryId;
                parameterList.add(parameter);
            }
            int updateDataNum = parameterList.size();
            if (updateDataNum > 0) {
                // Same chunking as the header fix: for example, 1500 rows go as batches of 1000
                // and 500, and 1000 or fewer go in one call.
                if (updateDataNum > 1000) {
                    List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(parameterList, 1000);
                    partition.forEach(batch -> DB.executeBatch(DBRoute.of("scm"), updateSql, batch));
                } else {
                    DB.executeBatch(DBRoute.of("scm"), updateSql, parameterList);
                }
            }
        }
        return fixLogs;
    }


    /**
     * Immutable pair of computed plan line amounts, read only through the getters.
     */
    static class PayPlanResult {
        private BigDecimal joinpayamount;
        private BigDecimal paidamount;

        public static PayPlanResult assertResult(BigDecimal joinpayamount, BigDecimal paidamount) {
            return new PayPlanResult(joinpayamount, paidamount);
        }

        /**
         * The argument order is joinpayamount first and paidamount second, which matches
         * assertResult and the call in calculate.
         */
        public PayPlanResult(BigDecimal joinpayamount, BigDecimal paidamount) {
            this.paidamount = paidamount;
            this.joinpayamount = joinpayamount;
        }

        public BigDecimal getJoinpayamount() {
            return joinpayamount;
        }

        public BigDecimal getPaidamount() {
            return paidamount;
        }

        @Override
        public String toString() {
            return "PayPlanResult{" +
                    "joinpayamount=" + joinpayamount +
                    ", paidamount=" + paidamount +
                    '}';
        }
    }
}
