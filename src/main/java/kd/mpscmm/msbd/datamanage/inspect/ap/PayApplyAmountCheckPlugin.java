/*
 * Inspects payment apply bills for inconsistent amounts and returns one error per failed check. It
 * first adds the header and entry fields it reads to the field list. For a batch of rows, each
 * carrying one entry together with its bill header, it then totals entry apply and approved
 * amounts per bill id. Each bill's header is checked once against those totals, and every entry
 * row's approved, locked and paid amounts are checked in turn. All checks go through two compare
 * overloads that tolerate small gaps and build errors with getExpMsg under this class's simple
 * name.
 */
package kd.mpscmm.msbd.datamanage.inspect.ap;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public class PayApplyAmountCheckPlugin extends AbstractDmfPlugin {
    private static final Log logger = LogFactory.getLog(PayApplyAmountCheckPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Lists the header and entry fields read later in exeInspectUnitExtPlugin, including
        // entry.id, which identifies the entry in entry-level errors.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("entry.e_applyamount");
        fieldKeys.add("entry.e_approvedamt");
        fieldKeys.add("applyamount");
        fieldKeys.add("approvalamount");
        fieldKeys.add("entry.lockedamt");
        fieldKeys.add("entry.e_paidamt");
        fieldKeys.add("entry.id");
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        inspectOptionInfo.setBizDataType(1);
    }

    /**
     * 返回错误信息集合
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        logger.info("ApplyPayAmountCheckPlugin:插件巡检执行开始时间：{}", FORMATTER.format(LocalDateTime.now()));
        List<OperateErrorInfo> errorInfo = new ArrayList<>(10); //返回结果
        // Set.add returns false for a bill id already seen, so the header checks below run only on
        // the first row of each bill.
        Set<Long> isChecked = new HashSet<>(); //缓存已经执行过单据校验
        Map<Long, Map<String, BigDecimal>> idAmountMap = new HashMap<>(2); //单据维度总付款申请金额, 总核准金额
        // The sums are taken from a copy, because args itself is iterated row by row afterwards.
        // Both the copy and the grouped result are closed before that loop starts.
        DataSet argsCopy = args.copy();
        DataSet entryAmountSum = argsCopy.groupBy(new String[]{"id"}).sum("entry.e_applyamount").sum("entry.e_approvedamt").finish();
        for (Row billAmounts : entryAmountSum) {
            Long id = billAmounts.getLong("id");
            BigDecimal entryApplyAmount = billAmounts.getBigDecimal("entry.e_applyamount");
            BigDecimal entryApprovedAmt = billAmounts.getBigDecimal("entry.e_approvedamt");
            Map<String, BigDecimal> amountMap = new HashMap<>(2);
            amountMap.put("entryapplyamount", entryApplyAmount);
            amountMap.put("entryapprovedamt", entryApprovedAmt);
            // One entry per bill id, e.g. a bill whose entries apply 60 and 40 is stored with
            // entryapplyamount 100.
            idAmountMap.put(id, amountMap);
        }
        entryAmountSum.close();
        argsCopy.close();
        for (Row row : args) {
            String billno = row.getString("billno");
            Long billId = row.getLong("id");
            // 每张单据的单据头数据只校验一次
            if (isChecked.add(billId)) {
                // 1.单据头核准金额须同申请金额方向一致且不能大于申请金额，核准金额为0时忽略
                compare(billno, row,
                        "applyamount",
                        "approvalamount",
                        ResManager.loadKDString("单据头核准金额须同申请金额方向一致且不能大于申请金额。",
                                "PayApplyAmountCheckPlugin_0",
                                "mpscmm-msbd-datamanage"),
                        errorInfo,
                        billId,
                        0L
                );

                // 2.明细分录付款申请总金额=付款申请金额
                Map<String, BigDecimal> amountMap = idAmountMap.get(billId);
                // The totals come from the same rows as args, so each bill id met here was put
                // into idAmountMap above.
                BigDecimal entryApplyAmount = amountMap.get("entryapplyamount");
                BigDecimal entryApprovedAmt = amountMap.get("entryapprovedamt");
                // Uses the value overload, so opposite signs always fail, and the total may differ
                // from the header by at most 0.1. For example, entries 60 + 40 = 100 pass against
                // a header of 100.08 and fail against 100.2.
                compare(billno,
                        entryApplyAmount,
                        row.getBigDecimal("applyamount"),
                        ResManager.loadKDString("明细申请金额合计与单据头申请金额不一致。",
                                "PayApplyAmountCheckPlugin_1",
                                "mpscmm-msbd-datamanage"),
                        errorInfo,
                        billId,
                        0L);

                // 3.明细分录核准总金额=核准金额
                compare(billno,
                        entryApprovedAmt,
                        row.getBigDecimal("approvalamount"),
                        ResManager.loadKDString("明细核准金额合计与单据头核准金额合计不一致。",
                                "PayApplyAmountCheckPlugin_2",
                                "mpscmm-msbd-datamanage"),
                        errorInfo,
                        billId,
                        0L);
            }
            // Header checks pass 0L as entry id, while entry checks pass this row's entry id so
            // their errors point at the entry.
            Long entryId = row.getLong("entry.id");

            // 4.分录维度
            // 4.1明细分录核准金额同申请金额方向一致且不能大于申请金额,核准金额为0时忽略
            compare(billno,
                    row,
                    "entry.e_applyamount",
                    "entry.e_approvedamt",
                    ResManager.loadKDString("明细分录核准金额须同申请金额方向一致且不能大于申请金额。",
                            "PayApplyAmountCheckPlugin_3",
                            "mpscmm-msbd-datamanage"),
                    errorInfo,
                    billId,
                    entryId);
            // 4.2明细分录已锁定金额同核准金额方向一致且不能大于核准金额
            compare(billno,
                    row,
                    "entry.e_approvedamt",
                    "entry.lockedamt",
                    ResManager.loadKDString("明细分录已锁定金额须同核准金额方向一致且不能大于核准金额。",
                            "PayApplyAmountCheckPlugin_4",
                            "mpscmm-msbd-datamanage"),
                    errorInfo,
                    billId,
                    entryId);
            // 4.3明细分录已付金额同已锁定金额方向一致且不能大于已锁定金额
            compare(billno,
                    row,
                    "entry.lockedamt",
                    "entry.e_paidamt",
                    ResManager.loadKDString("明细分录已付金额须同已锁定金额方向一致且不能大于已锁定金额。",
                            "PayApplyAmountCheckPlugin_5",
                            "mpscmm-msbd-datamanage"),
                    errorInfo,
                    billId,
                    entryId);
        }

        logger.info("ApplyPayAmountCheckPlugin：本批次巡检执行结束时间：{}，数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()),errorInfo.size());
        return errorInfo;
    }

    /**
     * 比较两个字段，校验失败时记录错误信息
     *
     * @param billNo      单据编号
     * @param row         遍历到的行数据
     * @param field1      比较字段1
     * @param field2      比较字段2
     * @param msg         校验失败后提示信息(国际化)
     * @param errorInfo   校验失败的结果集
     * @param billId      单据id
     * @param entryId     明细分录id
     */
    private void compare(String billNo, Row row, String field1, String field2, String msg, List<OperateErrorInfo> errorInfo, Long billId, Long entryId) {
        // field1 is the bound and field2 the value checked against it, so argument order matters.
        BigDecimal amount1 = row.getBigDecimal(field1);
        BigDecimal amount2 = row.getBigDecimal(field2);
        // A product of at least zero means same sign or either amount zero. A zero field2 never
        // fails, but a zero bound fails once field2 reaches 0.1 in size.
        if(amount1.multiply(amount2).compareTo(BigDecimal.ZERO) >= 0) {
            if (amount1.abs().compareTo(amount2.abs()) < 0) {
                // 相减之后若大于等于0.1则错误
                if (amount2.abs().subtract(amount1.abs()).abs().compareTo(BigDecimal.valueOf(0.1)) >= 0) {
                    errorInfo.add(getExpMsg(getClass().getSimpleName(),msg, billId, entryId, billNo));
                }
            }
        } else {
            // 方向不一致时，判断绝对值是否大于0.1
            if (amount2.abs().compareTo(BigDecimal.valueOf(0.1)) > 0) {
                errorInfo.add(getExpMsg(getClass().getSimpleName(),msg, billId, entryId, billNo));
            }
        }
    }

    /**
     * 比较两个BigDecimal值，方向不一致或差额大于0.1时记录错误信息
     */
    private void compare(String billNo, BigDecimal amount1, BigDecimal amount2, String msg, List<OperateErrorInfo> errorInfo, Long billId, Long entryId) {
        // Unlike the row overload, this check treats both amounts alike, and its 0.1 limit is
        // strict.
        BigDecimal subtract = amount1.abs().subtract(amount2.abs());
        // Example: 100 against 100.1 passes, 100 against 100.2 fails, and 5 against -0.01 fails on
        // sign alone.
        if (amount1.multiply(amount2).compareTo(BigDecimal.ZERO) < 0 || subtract.abs().subtract(new BigDecimal("0.1")).compareTo(BigDecimal.ZERO) > 0) {
            errorInfo.add(getExpMsg(getClass().getSimpleName(),msg, billId, entryId, billNo));
        }
    }
}
