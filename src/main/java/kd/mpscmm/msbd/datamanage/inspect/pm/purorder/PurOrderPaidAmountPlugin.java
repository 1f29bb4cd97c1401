/*
 * Checks and repairs the purchase order header's prepaid total (paidpreallamount) and paid total
 * (paidallamount) against totals recomputed by ApWriteBackScmcHelper.writeBackHeadPaidAmt.
 * onPreparePropertys loads the bill, supplier and entry fields that both paths read. calculate
 * turns each usable entry row into a parameter map and keys the helper's answers by bill id.
 * exeInspectUnitExtPlugin compares stored and computed totals for each distinct bill and reports
 * one error per mismatching bill. fixMainDataSet logs each differing field and writes both
 * computed totals to t_pm_purorderbill in batches of at most 1000; both paths copy the incoming
 * DataSet before calculate reads it, so the later loop iterates its own copy.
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

public class PurOrderPaidAmountPlugin extends AbstractDmfPlugin {
    public static final Log logger = LogFactory.getLog(PurOrderPaidAmountPlugin.class);

    public PurOrderPaidAmountPlugin() {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are the only columns read later: supplier and the entry id and settlement org
        // feed calculate, while the two header amounts are the stored values being checked.
        Collections.addAll(e.getFieldKeys(), "id", "billno", "supplier"
                , "supplier.internal_company", "billentry.id", "billentry.seq", "billentry.entrysettleorg",
                "paidpreallamount", "paidallamount");
        // When no inspect option is present, the entry symbol and data type are simply left unset.
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            // 设置单据体标识
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        // The copy is taken before calculate iterates dataSet, so the comparison loop below reads
        // a separate DataSet with the same rows.
        DataSet inspectDataSet = dataSet.copy();
        // 获取所有的需要执行的已预付金额及已付金额结果
        Map<Long, PaidAmountResult> receiveResult = calculate(dataSet);
        // Selecting only header columns and applying distinct collapses the per-entry rows into
        // one row per bill; for example, a bill with three entries gives three identical rows
        // here, which become one, so each bill is checked once.
        try (DataSet inspectData = inspectDataSet.select(new String[]{"id", "billno", "paidpreallamount", "paidallamount"})
                .distinct()) {
            for (Row row : inspectData) {
                String billNo = row.getString("billno");
                Long billId = row.getLong("id");
                if (billId == null) {
                    continue;
                }
                PaidAmountResult result = receiveResult.get(billId);
                // A bill has no result when calculate dropped all its rows, for example because
                // its supplier is null or 0, or when the helper returned nothing for it; such
                // bills are not reported.
                if (result == null) {
                    // 没执行出结果，不管
                    continue;
                }
                BigDecimal receivePaidpreallamount = result.getPaidpreallamount();
                BigDecimal paidpreallamount = row.getBigDecimal("paidpreallamount");
                String msg = "";
                boolean flag = false;
                // compareTo ignores scale, so 10.0 and 10.00 count as equal and only a real
                // difference in value is reported.
                if (receivePaidpreallamount.compareTo(paidpreallamount) != 0) {
                    // Messages are appended to the same string, so a bill with both mismatches
                    // produces a single error that contains both problems.
                    msg += String.format(ResManager.loadKDString("存在问题一：单头已预付金额：%1$s与计算出来的已预付金额：%2$s不一致。"
                            ,"PurOrderPaidAmountPlugin_0","mpscmm-msbd-datamanage"), paidpreallamount
                            , receivePaidpreallamount);
                    flag = true;
                }

                BigDecimal receivePaidallamount = result.getPaidallamount();
                BigDecimal paidallamount = row.getBigDecimal("paidallamount");

                if (receivePaidallamount.compareTo(paidallamount) != 0) {
                    msg += String.format(ResManager.loadKDString("存在问题二：单头已付金额：%1$s与计算出来的已付金额：%2$s不一致。",
                            "PurOrderPaidAmountPlugin_1", "mpscmm-msbd-datamanage"), paidallamount,
                            receivePaidallamount);
                    flag = true;
                }

                if (!flag) {
                    continue;
                }
                // billId is passed in both id positions because the rows were collapsed to header
                // level and no single entry applies.
                errorInfo.add(getExpMsg(this.getClass().getName(), msg, billId, billId, billNo));
            }
        }
        return errorInfo;
    }

    /**
     * 计算已付金额、已预付金额
     */
    private Map<Long, PaidAmountResult> calculate(DataSet dataSet) {
        // Builds one parameter map per entry row with the keys mainbillid, asstid,
        // internal_company, mainbillentryid and settleorgid, which is the shape handed to
        // writeBackHeadPaidAmt.
        List<Map<String, Object>> paramList = new ArrayList<>(16);
        try (DataSet selectData = dataSet.select(new String[]{"id", "supplier", "supplier.internal_company",
                "billentry.id", "billentry.entrysettleorg"})) {
            for (Row row : selectData) {
                Map<String, Object> param = new HashMap<>(16);
                // This is put before the supplier check, but a map from a skipped row is never
                // added to paramList, so this has no effect for skipped rows.
                param.put("mainbillid", row.getLong("id"));
                Long supplierId = row.getLong("supplier");
                // The supplier is a header field, so a null or 0 supplier drops every row of that
                // bill and the bill ends up without a computed result.
                if (supplierId == null || supplierId == 0) {
                    continue;
                }
                param.put("asstid", row.getLong("supplier"));
                boolean flag = false;
                Long company = row.getLong("supplier.internal_company");
                // internal_company is sent as a boolean, not an id: for example, a supplier with
                // internal company 0 or null gives false, and any other id gives true.
                if (company != null && company != 0) {
                    flag = true;
                }
                param.put("internal_company", flag);
                Long entryId = row.getLong("billentry.id");
                // A row without an entry id is dropped, so a bill that has no entries sends
                // nothing to the helper.
                if (entryId == null) {
                    continue;
                }
                param.put("mainbillentryid", entryId);
                param.put("settleorgid", row.getLong("billentry.entrysettleorg"));
                paramList.add(param);
            }
        }
        // 计算出已预付金额
        List<Map<String, Object>> constructWriteBackPurParam = ApWriteBackScmcHelper.writeBackHeadPaidAmt(paramList);
        Map<Long, PaidAmountResult> receiveResult = new HashMap<>(16);
        // On a null or empty reply, the empty map makes both the inspect and fix loops skip every
        // bill.
        if (constructWriteBackPurParam == null || constructWriteBackPurParam.size() <= 0) {
            return receiveResult;
        }
        for (Map<String, Object> obj : constructWriteBackPurParam) {
            // Results are keyed by mainbillid; if the helper returns two maps for the same bill,
            // the later one overwrites the earlier.
            receiveResult.put((Long) obj.get("mainbillid"),
                    PaidAmountResult.assertResult((BigDecimal) obj.get("paidpreallamount"),
                            (BigDecimal) obj.get("paidallamount")));
        }
        return receiveResult;
    }

    @Override
    public List<FixLogInfo> fixMainDataSet(DataSet dataSet) {
        // As in the inspect path, the copy is taken so calculate and the update loop each iterate
        // their own DataSet.
        DataSet inspectDataSet = dataSet.copy();
        Map<Long, PaidAmountResult> receiveResult = calculate(dataSet);
        List<FixLogInfo> fixLogs = new ArrayList<>(16);
        // Maps each field key to its display name, which is stored in the fix log entries.
        Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(
                this.getExeDmfUnitInfo().getEntityNumber(), new String[]{"paidpreallamount", "paidallamount"});
        try (DataSet inspectData = inspectDataSet.select(new String[]{"id", "billno", "paidpreallamount", "paidallamount"})
                .distinct()) {
            // The placeholders are filled in the order prepaid total, paid total, bill id;
            // parameter below follows the same order.
            String updateSql = "update t_pm_purorderbill  set fpaidpreallamount=?,fpaidallamount=?" +
                    "  where  fid=?";
            List<Object[]> parameterList = new ArrayList<>();
            for (Row row : inspectData) {
                Object[] parameter = new Object[3];
                String billNo = row.getString("billno");
                Long billId = row.getLong("id");
                if (billId == null) {
                    continue;
                }
                PaidAmountResult result = receiveResult.get(billId);
                if (result == null) {
                    continue;
                }
                BigDecimal paidpreallamount = row.getBigDecimal("paidpreallamount");
                BigDecimal paidallamount = row.getBigDecimal("paidallamount");

                BigDecimal receivePaidpreallamount = result.getPaidpreallamount();
                BigDecimal receivePaidallamount = result.getPaidallamount();
                // 如果相等，就继续
                if (paidpreallamount.compareTo(receivePaidpreallamount) == 0
                        && paidallamount.compareTo(receivePaidallamount) == 0) {
                    continue;
                }

                // Each changed field gets its own log entry with the old and new values; 0 and 0L
                // stand in the sequence and entry positions because the update is made at header
                // level.
                if (receivePaidpreallamount.compareTo(paidpreallamount) != 0) {
                    fixLogs.add(new FixLogInfo(billId, billNo, 0, 0L, "paidpreallamount",
                            fieldName.get("paidpreallamount"), paidpreallamount.toString(),
                            receivePaidpreallamount.toString()));
                    // The local value is replaced with the computed one so the update row carries
                    // it; a field that already matched is written back unchanged.
                    paidpreallamount = receivePaidpreallamount;
                }

                if (receivePaidallamount.compareTo(paidallamount) != 0) {
                    fixLogs.add(new FixLogInfo(billId, billNo, 0, 0L, "paidallamount",
                            fieldName.get("paidallamount"), paidallamount.toString(),
                            receivePaidallamount.toString()));
                    paidallamount = receivePaidallamount;
                }
                parameter[0] = paidpreallamount;
                parameter[1] = paidallamount;
                parameter[2] = billId;
                parameterList.add(parameter);
            }
            int updateDataNum = parameterList.size();
            if (updateDataNum > 0) {
                // Large updates are split into chunks of 1000, each sent as its own batch; for
                // example, 2500 rows become batches of 1000, 1000 and 500, while 1000 or fewer go
                // in one call.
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
     * Immutable pair of computed header totals; there are no setters, so the values are fixed at
     * construction.
     */
    static class PaidAmountResult {
        private BigDecimal paidpreallamount;
        private BigDecimal paidallamount;

        public BigDecimal getPaidpreallamount() {
            return paidpreallamount;
        }

        public BigDecimal getPaidallamount() {
            return paidallamount;
        }

        public PaidAmountResult(BigDecimal paidpreallamount, BigDecimal paidallamount) {
            this.paidallamount = paidallamount;
            this.paidpreallamount = paidpreallamount;
        }

        /**
         * Only calls the constructor, and null amounts are accepted as they are.
         */
        public static PaidAmountResult assertResult(BigDecimal paidpreallamount, BigDecimal paidallamount) {
            return new PaidAmountResult(paidpreallamount, paidallamount);
        }

        @Override
        public String toString() {
            return "PaidAmountResult{" +
                    "paidpreallamount=" + paidpreallamount +
                    ", paidallamount=" + paidallamount +
                    '}';
        }
    }
}
