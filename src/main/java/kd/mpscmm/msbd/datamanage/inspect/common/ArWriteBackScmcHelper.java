/*
 * Builds the amounts written back to core bill entries from the receivable side: audited
 * receivables and their self-offset records, confirmed revenue confirmations, and receipts and
 * payments with their settlement records. Each public method takes a list of parameter maps
 * identified by mainbillid and mainbillentryid, seeds one zeroed map per
 * mainbillid_mainbillentryid key, lets private helpers query data sets and add into those maps in
 * place, and returns the map values. constructReceivableData must run processFinArBill before
 * processArSelfBill, because the blue receivable rows gathered by the first are the input of the
 * second. writeBackHeadRecAmt merges per-bill receipt totals from processCasRecBill with per-entry
 * settlement totals from processSettleRecord into one map per mainbillid. The thread-local count
 * is shared between the plan-allocation loops and allocationAmtByPlan, and each loop must reset it
 * before allocating.
 */
package kd.mpscmm.msbd.datamanage.inspect.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;

/**
 * 应收回写核心单据数据的辅助类
 */
public class ArWriteBackScmcHelper {

    private static final Log logger = LogFactory.getLog(ArWriteBackScmcHelper.class);


    /**
     * 根据核心单据查询应收单及应收自检核销，构造与入参对应的回写数据
     *
     * @param param
     * @return
     */
    public static List<Map<String, Object>> constructReceivableData(List<Map<String, Object>> param) {
        // A null or empty list returns a new empty list rather than null, so callers can iterate
        // the result without a check.
        if (param == null || param.isEmpty()) {
            // 空逻辑，无需回写
            return new ArrayList<>(2);
        }
        logger.info("constructReceivalbeData ： " + param);
        // Keyed by mainbillid_mainbillentryid built with String.valueOf, e.g. ids 1001 and 2002
        // give 1001_2002; the helpers rebuild the same key from queried Long values, so input ids
        // only match when they print the same way.
        Map<String, Map<String, Object>> receWriteBackParamMap = new HashMap<>(64);
        for (Map<String, Object> inParam : param) {
            // 单据id与单据体id作为key用于回写的数据查找
            Map<String, Object> writeBackParam = new HashMap<>(8);
            Object mainBillId = inParam.get("mainbillid");
            Object mainBillEntryId = inParam.get("mainbillentryid");
            writeBackParam.put("mainbillid", mainBillId);
            writeBackParam.put("mainbillentryid", mainBillEntryId);
            // All three totals start at zero so the helpers can add to them without null checks;
            // an input line that no receivable points at still comes back, with zeros.
            writeBackParam.put("baseqty", BigDecimal.ZERO);
            writeBackParam.put("amount", BigDecimal.ZERO);
            writeBackParam.put("qty", BigDecimal.ZERO);
            // A second input line with the same key replaces the first, so duplicate lines
            // collapse into one result entry.
            receWriteBackParamMap.put(String.valueOf(mainBillId).concat("_").concat(String.valueOf(mainBillEntryId)), writeBackParam);
        }
        // 标准的-查询应收单数量，金额，基本单位数量等信息
        Map<Long, List<Row>> blueBillMap = processFinArBill(param, receWriteBackParamMap);
        logger.info("receWriteBackParamMap_1" + receWriteBackParamMap);
        // 标准的，处理应收自检
        processArSelfBill(receWriteBackParamMap, blueBillMap);
        logger.info("receWriteBackParamMap_2" + receWriteBackParamMap);
        // Returns a new list of the per-key maps; the order follows HashMap iteration, not input
        // order.
        return new ArrayList<>(receWriteBackParamMap.values());
    }

    /**
     * 处理收入确认回写
     *
     * @param param
     * @return
     */
    public static List<Map<String, Object>> constructConfirmData(List<Map<String, Object>> param) {
        if (param == null || param.isEmpty()) {
            // 空逻辑，无需回写
            return new ArrayList<>(2);
        }
        logger.info("constructConfirmData ： " + param);
        // Seeded the same way as in constructReceivableData, with zero baseqty, amount and qty for
        // each mainbillid_mainbillentryid key.
        Map<String, Map<String, Object>> confirmWriteBackParamMap = new HashMap<>(64);
        for (Map<String, Object> inParam : param) {
            Map<String, Object> writeBackParam = new HashMap<>(8);
            Object mainBillId = inParam.get("mainbillid");
            Object mainBillEntryId = inParam.get("mainbillentryid");
            writeBackParam.put("mainbillid", mainBillId);
            writeBackParam.put("mainbillentryid", mainBillEntryId);
            writeBackParam.put("baseqty", BigDecimal.ZERO);
            writeBackParam.put("amount", BigDecimal.ZERO);
            writeBackParam.put("qty", BigDecimal.ZERO);
            confirmWriteBackParamMap.put(String.valueOf(mainBillId).concat("_").concat(String.valueOf(mainBillEntryId)), writeBackParam);
        }

        // 标准，处理收入确认回写
        processArRevcfmBill(param, confirmWriteBackParamMap);
        return new ArrayList<>(confirmWriteBackParamMap.values());
    }

    /**
     * 回写收预收金额
     *
     * @param params
     * @return 每个回写单据ID对应一条回写数据
     */
    public static List<Map<String, Object>> writeBackHeadRecAmt(List<Map<String, Object>> params) {
        if (params == null || params.isEmpty()) {
            return new ArrayList<>(2);
        }
        // accessType is read only from the first parameter map and applies to the whole batch; the
        // value conm switches both helpers below to a shorter path.
        Object accessType = params.get(0).get("accessType");
        logger.info("writeBackHeadRecAmt - params : " + params + " accessType:" + accessType);
        // 获取预收已收款金额
        Map<Long, Map<String, BigDecimal>> corePreRecMap = processCasRecBill(params);

        logger.info("writeBackHeadRecAmt - corePreRecMap : " + corePreRecMap);
        // 获取，核销产生的预收已收款金额
        Map<String, Map<String, Object>> settleAmountMap = processSettleRecord(params);
        logger.info("writeBackHeadRecAmt - settleAmountMap : " + settleAmountMap);
        // 合并，key:mainbillId ， value :回写的数据
        Map<Long, Map<String, Object>> result = new HashMap<>(64);

        // Folds entry-level totals up to one map per mainbillid, e.g. two entries of bill 7 with
        // receiptallamount 30 and 50 give 80, plus the receipt total of bill 7 added once.
        for (Map.Entry<String, Map<String, Object>> recordEntry : settleAmountMap.entrySet()) {
            Map<String, Object> recordValue = recordEntry.getValue();
            // The cast needs mainbillid to be a Long in the input, since getInitResult copies the
            // parameter value unchanged.
            Long mainBillId = (Long) recordValue.get("mainbillid");
            Map<String, BigDecimal> preRecMap = corePreRecMap.get(mainBillId);
            // getOrDefault yields a fresh map on the first entry of a bill and the running map on
            // later ones; the map is put back into result at the end of the body.
            Map<String, Object> writeBackParam = result.getOrDefault(mainBillId, new HashMap<>(2));
            BigDecimal preReceiptAllAmount = (BigDecimal) writeBackParam.getOrDefault("prereceiptallamount", BigDecimal.ZERO);
            BigDecimal receiptAllAmount = (BigDecimal) writeBackParam.getOrDefault("receiptallamount", BigDecimal.ZERO);
            // 每个回写的数据为内存计算，注意数据量大时候是否需要切片处理
            preReceiptAllAmount = preReceiptAllAmount.add((BigDecimal) recordValue.getOrDefault("prereceiptallamount", BigDecimal.ZERO));
            receiptAllAmount = receiptAllAmount.add((BigDecimal) recordValue.getOrDefault("receiptallamount", BigDecimal.ZERO));
            writeBackParam.put("prereceiptallamount", preReceiptAllAmount);
            writeBackParam.put("receiptallamount", receiptAllAmount);
            // preRecMap is found only on the first entry seen for a bill, because the bill is
            // removed from corePreRecMap at the end of the body; later entries start from a total
            // that already contains it, so the receipt amount is counted once per bill.
            if (preRecMap != null) {
                writeBackParam.put("prereceiptallamount", preReceiptAllAmount.add(preRecMap.getOrDefault("prereceiptallamount", BigDecimal.ZERO)));
                writeBackParam.put("receiptallamount", receiptAllAmount.add(preRecMap.getOrDefault("receiptallamount", BigDecimal.ZERO)));
            }
            writeBackParam.put("mainbillid", mainBillId);
            result.put(mainBillId, writeBackParam);
            corePreRecMap.remove(mainBillId);
        }
        logger.info("writeBackHeadRecAmt - finalparam : " + result.values());
        return new ArrayList<>(result.values());
    }

    /**
     * 回写收款金额、关联收款金额
     *
     * @param params
     * @return
     */
    public static List<Map<String, Object>> writeBackPlanRecAmt(List<Map<String, Object>> params) {
        if (params == null || params.isEmpty()) {
            return new ArrayList<>(2);
        }
        // 构造结果数据，用于回写
        Map<String, Map<String, Object>> result = getInitResult(params);
        Set<String> mainBillIds = new HashSet<>(64);
        Set<Long> mainBillEntryIds = new HashSet<>(64);
        for (Map<String, Object> param : params) {
            // mainbillid goes into the filter as its string form while entry ids stay Long; a null
            // mainbillid or a non-Long entry id throws here.
            mainBillIds.add(param.get("mainbillid").toString());
            mainBillEntryIds.add((Long) param.get("mainbillentryid"));
        }
        // 查询出收款金额
        QFilter qFilter = new QFilter("entry.e_corebillid", "in", mainBillIds);
        qFilter.and("entry.e_corebillentryid", "in", mainBillEntryIds);
        DataSet casRecDataSet = QueryServiceHelper.queryDataSet("queryCasRecBill", "cas_recbill",
                "id,receivingtype.biztype biztype,billstatus,entry.e_corebillid e_corebillid,entry.e_corebillentryid e_corebillentryid,entry.e_receivableamt e_receivableamt, entry.id entryId",
                new QFilter[]{qFilter}, "bizdate");
        // No receipt at all returns every key with zero amounts.
        if (!casRecDataSet.hasNext()) {
            casRecDataSet.close();
            return new ArrayList<>(result.values());
        }

        // 本单的id作为列表的key
        Set<Long> casRecIds = new HashSet<>(64);
        // Maps an entry id to its core bill id: first the matched receipt entries, later the
        // settlement counter-entries, read to decide whether a counter-entry has a core bill.
        Map<Long, Long> entryCoreMap = new HashMap<>(64);
        // Receipt rows by entry id, so a settlement's mainbillentryid can be traced back to the
        // core key of its receipt entry.
        Map<Long, Row> casRecRowMap = new HashMap<>(64);
        for (Row casRecRow : casRecDataSet.copy()) {
            // 已审核的收款单回写收款金额
            casRecIds.add(casRecRow.getLong("id"));
            casRecRowMap.put(casRecRow.getLong("entryId"), casRecRow);
            Long eCoreBillId = casRecRow.getLong("e_corebillid");
            String key = String.valueOf(eCoreBillId).concat("_").concat(String.valueOf(casRecRow.getLong("e_corebillentryid")));
            Map<String, Object> writeBackParam = result.get(key);
            // Only receipt entries that point at an input key add amounts.
            if (writeBackParam != null) {
                BigDecimal eReceivableAmt = casRecRow.getBigDecimal("e_receivableamt");
                BigDecimal joinRecAmount = (BigDecimal) writeBackParam.get("joinrecamount");
                BigDecimal recAmount = (BigDecimal) writeBackParam.get("recamount");
                // Only receipts in status D add their e_receivableamt, to both recamount and
                // joinrecamount; e.g. a 500 entry on a D receipt raises both by 500, while the
                // same entry in another status adds nothing.
                if ("D".equals(casRecRow.getString("billstatus"))) {
                    writeBackParam.put("recamount", recAmount.add(eReceivableAmt));
                    writeBackParam.put("joinrecamount", joinRecAmount.add(eReceivableAmt));
                }
                // Recorded for matched entries whatever their status, so a counter-entry that is
                // itself one of these receipt entries counts as having a core bill below.
                entryCoreMap.put(casRecRow.getLong("entryId"), eCoreBillId);

            }
        }
        casRecDataSet.close();
        // 查询结算记录单的结算金额
        DataSet settleRecords = QueryServiceHelper.queryDataSet("queryCasRecord", "ar_settlerecord",
                "totalsettleamt,entry.settleamt settleamt,mainbillid,mainbillentryid,settlerelation,entry.billentryid asstbillentryid",
                new QFilter[]{new QFilter("mainbillid", "in", casRecIds),
                        new QFilter("settlerelation", "in", Arrays.asList("recself", "recpaysettle", "recclearing"))}, "mainbizdate");
        // Settlement records of kind recself, recpaysettle or recclearing whose main bill is one
        // of the receipts; none means the receipt totals stand as computed.
        if (!settleRecords.hasNext()){
            settleRecords.close();
            return new ArrayList<>(result.values());
        }


        // 第一步 --- 收集结算记录的辅助单据分录id
        Set<Long> recBillEntryIds = new HashSet<>(8);
        for (Row settleRecord : settleRecords.copy()) {
            Long asstBillEntryId = settleRecord.getLong("asstbillentryid");
            recBillEntryIds.add(asstBillEntryId);
        }

        //第二步骤 --- 查询辅助单据分录的核心单据信息
        DynamicObjectCollection recBillCol = QueryServiceHelper.query("cas_recbill",
                "entry.id entryId, entry.e_corebillid coreBillId", new QFilter[]{new QFilter("entry.id", "in", recBillEntryIds)});
        // Receipt counter-entries record their core bill id; an id that is not a receipt entry
        // simply gets no row here.
        for (DynamicObject recBillInfo : recBillCol) {
            Long entryId = recBillInfo.getLong("entryId");
            Long coreBillId = recBillInfo.getLong("coreBillId");
            entryCoreMap.put(entryId, coreBillId);
        }
        DynamicObjectCollection payBillCol = QueryServiceHelper.query("cas_paybill",
                "entry.id entryId, entry.e_corebillid coreBillId", new QFilter[]{new QFilter("entry.id", "in", recBillEntryIds)});
        // Payment counter-entries go into the same map after receipts, so an id present in both
        // keeps the payment's core bill id.
        for (DynamicObject payBillInfo : payBillCol) {
            Long entryId = payBillInfo.getLong("entryId");
            Long coreBillId = payBillInfo.getLong("coreBillId");
            entryCoreMap.put(entryId, coreBillId);
        }
        // Iterates the data set itself, after its copy served the id collection.
        for (Row settleRecord : settleRecords) {
            // Settlements whose main entry is not one of the queried receipt entries are skipped.
            Row casRecRow = casRecRowMap.get(settleRecord.getLong("mainbillentryid"));
            if (casRecRow == null) {
                continue;
            }
            String key = String.valueOf(casRecRow.getLong("e_corebillid")).concat("_").concat(String.valueOf(casRecRow.getLong("e_corebillentryid")));
            Long asstBillEntryId = settleRecord.getLong("asstbillentryid");
            Long coreBillId = entryCoreMap.get(asstBillEntryId);
            // 有核心单据的排除
            if (!ObjectUtils.isEmpty(coreBillId) && 0 != coreBillId) {
                continue;
            }
            // The map of the receipt entry's core key, the same one the receipt amount went into
            // above.
            Map<String, Object> amountMap = result.get(key);
            BigDecimal joinRecAmount = (BigDecimal) amountMap.get("joinrecamount");
            BigDecimal recAmount = (BigDecimal) amountMap.get("recamount");
            // 根据核销方向判断是正加还是负减
            BigDecimal settleamt = "recself".equals(settleRecord.getString("settlerelation")) ? settleRecord.getBigDecimal("settleamt")
                    : settleRecord.getBigDecimal("settleamt").negate();
            // recself adds the settled amount and the other two kinds subtract it, e.g. recamount
            // 500 followed by a recpaysettle of 200 becomes 300 for both fields.
            amountMap.put("joinrecamount", joinRecAmount.add(settleamt));
            amountMap.put("recamount", recAmount.add(settleamt));
        }
        settleRecords.close();
        logger.info("writeBackPlanRecAmt - result.values()_2 : " + result.values());
        return new ArrayList<>(result.values());
    }

    /**
     * 回写预收已收款金额
     * 每个合同取对应的预收已收款
     *
     * @param params
     * @return
     */
    private static Map<Long, Map<String, BigDecimal>> processCasRecBill(List<Map<String, Object>> params) {
        // Same accessType rule as writeBackHeadRecAmt, taken from the first parameter.
        Object accessType = params.get(0).get("accessType");
        // Keyed by core bill id only, so all entries of one core bill share one pair of totals.
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(32);
        // 核心单据id的set集合
        Set<String> mainBillIds = new HashSet<>(64);
        for (Map<String, Object> param : params) {
            mainBillIds.add(param.get("mainbillid").toString());
        }
        // 条件query条件，核心单据id，并且收款单为生效状态的单据
        QFilter filter = new QFilter("billstatus", "=", "D");
        // Only receipts in status D whose entries point at one of the input core bills, compared
        // by string id, are read.
        filter.and("entry.e_corebillid", "in", mainBillIds);
        // e_receivableamt 收款金额,id收款单id
        DataSet recBillDataSet = QueryServiceHelper.queryDataSet("processCasRecBill", "cas_recbill",
                "id,entry.e_receivableamt e_receivableamt,entry.e_corebillid e_corebillid,receivingtype.biztype biztype,"
                        + "entry.e_corebillentryid e_corebillentryid,entry.id entryId,confirmlogo,entry.e_unsettledamt e_unsettledamt",
                new QFilter[]{filter}, "bizdate");
        // No effective receipt gives an empty map, so writeBackHeadRecAmt adds nothing from
        // receipts.
        if (!recBillDataSet.hasNext()) {
            recBillDataSet.close();
            return result;
        }

        // casRecBillIds feeds the settlement query; recTypeMap keeps each receipt's business type
        // by receipt id; entryCoreMap maps receipt entry ids to their core bill and later also
        // counter-entry ids.
        Set<Long> casRecBillIds = new HashSet<>(64);
        Map<Long, String> recTypeMap = new HashMap<>(64);
        Map<Long, Long> entryCoreMap = new HashMap<>(64);
        for (Row recBill : recBillDataSet) {
            // 遍历每个收款单
            Long eCoreBillId = recBill.getLong("e_corebillid");
            Map<String, BigDecimal> amountMap = result.get(eCoreBillId);
            // The first row of a core bill starts a zero pair, which is put into result once this
            // row's amounts are added.
            if (amountMap == null) {
                amountMap = new HashMap<>(2);
                amountMap.put("prereceiptallamount", BigDecimal.ZERO);
                amountMap.put("receiptallamount", BigDecimal.ZERO);
            }
            String bizType = recBill.getString("biztype");
            BigDecimal preReceiptAllAmount = amountMap.get("prereceiptallamount");
            BigDecimal receiptAllAmount = amountMap.get("receiptallamount");
            // In conm mode both totals grow by the entry's unsettled amount only, e.g. a 1000
            // receipt entry with 400 unsettled adds 400 to each.
            if ("conm".equals(accessType)) {
                BigDecimal unsettledamt = recBill.getBigDecimal("e_unsettledamt");
                amountMap.put("prereceiptallamount", preReceiptAllAmount.add(unsettledamt));
                amountMap.put("receiptallamount", receiptAllAmount.add(unsettledamt));
            } else {
                // Otherwise only business type 101 receipts raise prereceiptallamount, while every
                // effective receipt raises receiptallamount by e_receivableamt; e.g. a 101 receipt
                // of 300 and another type of 200 give 300 and 500.
                if ("101".equals(bizType)) {
                    amountMap.put("prereceiptallamount", preReceiptAllAmount.add(recBill.getBigDecimal("e_receivableamt")));
                }
                amountMap.put("receiptallamount", receiptAllAmount.add(recBill.getBigDecimal("e_receivableamt")));
            }
            result.put(eCoreBillId, amountMap);
            casRecBillIds.add(recBill.getLong("id"));
            recTypeMap.put(recBill.getLong("id"), bizType);
            entryCoreMap.put(recBill.getLong("entryId"), eCoreBillId);
        }
        recBillDataSet.close();

        // conm mode ends here and never reads settlement records.
        if ("conm".equals(accessType)) {
            return result;
        }
        // 查询收款单的核销记录
        DataSet settleRecords = QueryServiceHelper.queryDataSet("queryCasRecord", "ar_settlerecord",
                "totalsettleamt,entry.settleamt settleamt,mainbillid,settlerelation,mainbillentryid,entry.billid asstbillid,entry.billentryid asstbillentryid",
                new QFilter[]{new QFilter("mainbillid", "in", casRecBillIds),
                        new QFilter("settlerelation", "in", Arrays.asList("recself", "recpaysettle", "recclearing"))}, "");
        // Without settlement records the receipt amounts are returned unchanged.
        if (!settleRecords.hasNext()){
            settleRecords.close();
            return result;
        }


        // 第一步 --- 收集结算记录的辅助单据分录id
        Set<Long> recBillEntryIds = new HashSet<>(8);
        // Same two-step lookup as in writeBackPlanRecAmt: collect counter-entry ids, then find
        // their core bill ids among receipt and payment entries.
        for (Row settleRecord : settleRecords.copy()) {
            Long asstBillEntryId = settleRecord.getLong("asstbillentryid");
            recBillEntryIds.add(asstBillEntryId);
        }

        //第二步骤 --- 查询辅助单据分录的核心单据信息
        DynamicObjectCollection recBillCol = QueryServiceHelper.query("cas_recbill",
                "entry.id entryId, entry.e_corebillid coreBillId", new QFilter[]{new QFilter("entry.id", "in", recBillEntryIds)});
        for (DynamicObject recBillInfo : recBillCol) {
            Long entryId = recBillInfo.getLong("entryId");
            Long coreBillId = recBillInfo.getLong("coreBillId");
            entryCoreMap.put(entryId, coreBillId);
        }
        DynamicObjectCollection payBillCol = QueryServiceHelper.query("cas_paybill",
                "entry.id entryId, entry.e_corebillid coreBillId", new QFilter[]{new QFilter("entry.id", "in", recBillEntryIds)});
        for (DynamicObject payBillInfo : payBillCol) {
            Long entryId = payBillInfo.getLong("entryId");
            Long coreBillId = payBillInfo.getLong("coreBillId");
            entryCoreMap.put(entryId, coreBillId);
        }
        // 去除辅助单据核心单据不为空的
        for (Row settleRecord : settleRecords) {
            // Business type of the receipt the settlement belongs to; an unknown receipt id gives
            // an empty type, which changes receiptallamount only.
            String bizType = recTypeMap.getOrDefault(settleRecord.getLong("mainbillid"), "");
            // Core bill of the receipt entry that is the settlement's main entry, or 0 when that
            // entry is not known.
            Long eCoreBillId = entryCoreMap.getOrDefault(settleRecord.getLong("mainbillentryid"), 0L);
            Map<String, BigDecimal> amountMap = result.get(eCoreBillId);
            // Settlements for a core bill with no totals yet work on a fresh zero pair.
            if (amountMap == null) {
                amountMap = new HashMap<>(2);
                amountMap.put("prereceiptallamount", BigDecimal.ZERO);
                amountMap.put("receiptallamount", BigDecimal.ZERO);
            }
            BigDecimal preReceiptAllAmount = amountMap.get("prereceiptallamount");
            BigDecimal receiptAllAmount = amountMap.get("receiptallamount");
            Long asstBillEntryId = settleRecord.getLong("asstbillentryid");
            Long coreBillId = entryCoreMap.get(asstBillEntryId);
            // 核心单据不为空的排除
            if (!ObjectUtils.isEmpty(coreBillId) && 0 != coreBillId) {
                continue;
            }
            // 根据核销方向判断是正加还是负减
            BigDecimal settleamt = "recself".equals(settleRecord.getString("settlerelation")) ? settleRecord.getBigDecimal("settleamt")
                    : settleRecord.getBigDecimal("settleamt").negate();
            // recself adds and recpaysettle or recclearing subtract; type 101 applies the signed
            // amount to both totals, e.g. 300 and 500 with a 100 recpaysettle become 200 and 400,
            // other types change only the second.
            if ("101".equals(bizType)) {
                amountMap.put("prereceiptallamount", preReceiptAllAmount.add(settleamt));
            }
            amountMap.put("receiptallamount", receiptAllAmount.add(settleamt));
        }
        settleRecords.close();
        return result;
    }

    /**
     * 根据应收单的核销记录回写收预收金额
     *
     * @param params
     * @return
     */
    private static Map<String, Map<String, Object>> processSettleRecord(List<Map<String, Object>> params) {
        // Starts from one zeroed map per input key, carrying settleorgid, asstid and
        // internal_company for the filters below.
        Map<String, Map<String, Object>> result = getInitResult(params);
        Object accessType = params.get(0).get("accessType");
        // conm 访问类型不处理核销记录
        if ("conm".equals(accessType)) {
            return result;
        }
        Set<Long> mainBillIds = new HashSet<>(64);
        Set<Long> orgIds = new HashSet<>(64);
        for (Map<String, Object> param : params) {
            // settleorgid and mainbillid must be Long; the casts throw otherwise.
            orgIds.add((Long) param.get("settleorgid"));
            mainBillIds.add((Long) param.get("mainbillid"));
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        // Receivables are matched by org and core bill id only; entry-level matching happens
        // through the result key in the loop.
        filter.and("entry.corebillid", "in", mainBillIds);
        DataSet finArDataSet = QueryServiceHelper.queryDataSet("queryFinArBill", "ar_finarbill",
                "id,org,asstacttype,asstact,entry.e_corebilltype corebilltype,entry.corebillid corebillid,"
                        + "entry.corebillentryid corebillentryid,currency,recamount,unsettleamount,"
                        + "entry.e_recamount e_recamount,entry.e_unsettleamt,entry.e_settledamt,entry.id entryId",
                new QFilter[]{filter}, "bizdate");
        // 存储应收单
        Map<Long, List<Row>> finArMap = new HashMap<>(64);
        // 存储应收单分录
        Map<Long, Row> finArEntryMap = new HashMap<>(64);
        // Currencies of the kept receivables, loaded below for amount precision.
        Set<Long> currencyIds = new HashSet<>(32);
        for (Row finArRow : finArDataSet.copy()) {
            String key = String.valueOf(finArRow.getLong("corebillid")).concat("_").concat(String.valueOf(finArRow.getLong("corebillentryid")));
            // 根据核心单据的主单据ID和单据体ID找到对应的参数
            Map<String, Object> writeParam = result.get(key);
            // Receivable entries whose core key is not an input key are dropped from both maps.
            if (writeParam == null) {
                continue;
            }
            Boolean internalCompany = (Boolean) writeParam.get("internal_company");
            // For an internal-company input the receivable's counterparty must equal asstid; for
            // other inputs the counterparty is not checked.
            if (Boolean.TRUE.equals(internalCompany) && finArRow.getLong("asstact").compareTo((Long) writeParam.get("asstid")) != 0) {
                continue;
            }
            Long billId = finArRow.getLong("id");
            // finArMap keeps all kept entries of a receivable in query order, which the plan
            // allocation relies on to hand the remainder to the last non-zero entry.
            List<Row> details = finArMap.getOrDefault(billId, new ArrayList<>(2));
            details.add(finArRow);
            finArMap.put(billId, details);
            // finArEntryMap lets non-plan settlements find a single receivable entry by entry id.
            finArEntryMap.put(finArRow.getLong("entryId"), finArRow);
            currencyIds.add(finArRow.getLong("currency"));
        }
        finArDataSet.close();
        // No matching receivable means no settlement can apply, so zero totals are returned.
        if (finArMap.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache(currencyIds.toArray(new Long[0]), "bd_currency");
        // Without currency data no settlement is applied and the zero totals are returned.
        if (currencyMap == null || currencyMap.isEmpty()) {
            return result;
        }
        // 从主信息字段找对应的核销记录
        processRecordByFinMain(finArMap, finArEntryMap, result, currencyMap);
        // 从应收单的单据体查核销的记录
        processRecordByFinAsst(finArMap, finArEntryMap, result, currencyMap);

        // Both passes add into the same maps, so a receivable that is the main bill of some
        // records and the counter bill of others contributes through each.
        return result;
    }

    /**
     * 从主信息字段找对应的核销记录
     *
     * @param finArMap
     * @param finArEntryMap
     * @param result
     */
    private static void processRecordByFinMain(Map<Long, List<Row>> finArMap, Map<Long, Row> finArEntryMap, Map<String, Map<String, Object>> result,
                                               Map<Object, DynamicObject> currencyMap) {
        // Settlement records whose main bill is one of the kept receivables, limited to the listed
        // kinds.
        QFilter filter = new QFilter("mainbillid", "in", finArMap.keySet());
        filter.and(new QFilter("settlerelation", "in", Arrays.asList(
                "recsettle", "arapsettle", "artransfer", "arpaysettle", "arliqsettle", "baddebtloss", "recclearing")));
        DataSet recordDataSet = QueryServiceHelper.queryDataSet("queryArSettleRecord", "ar_settlerecord",
                "totalsettleamt,settlerelation,settleentry,entry.settleamt settleamt,entry.billid billid,mainbillid,entry.billentryid billentryid,mainbillentryid,entry.e_billentity e_billentity,id",
                new QFilter[]{filter}, "mainbizdate");
        // No such record leaves the maps untouched.
        if (!recordDataSet.hasNext()) {
            recordDataSet.close();
            return;
        }
        // Counter bill ids for recsettle and arpaysettle records, used to look up their business
        // types and core bills.
        Set<Long> asstBillIds = new HashSet<>(64);
        // 使用多条同时进行结算的情况，根据id相同进行处理
        Map<Long, List<Row>> recordMap = new HashMap<>(64);
        // 进行缓存
        for (Row recordRow : recordDataSet.copy()) {
            if ("recsettle".equals(recordRow.getString("settlerelation")) || "arpaysettle".equals(recordRow.getString("settlerelation"))) {
                asstBillIds.add(recordRow.getLong("billid"));
            }
            // One settlement record can span several counter entries, each a row; rows are grouped
            // by record id so every record is handled once with all its rows.
            Long recordId = recordRow.getLong("id");
            List<Row> recordRows = recordMap.getOrDefault(recordId, new ArrayList<>(2));
            recordRows.add(recordRow);
            recordMap.put(recordId, recordRows);
        }
        recordDataSet.close();
        // recTypeMap holds the business type per counter bill id; the other two maps hold core
        // bill id and core bill type per counter entry id.
        Map<Long, String> recTypeMap = new HashMap<>(64);
        Map<Long, Long> casEntryCoreMap = new HashMap<>(64);
        Map<Long, String> casEntryCoreBillTypeMap = new HashMap<>(64);
        if (!asstBillIds.isEmpty()) {
            DataSet casRecDataSet = QueryServiceHelper.queryDataSet("queryCasRecBill", "cas_recbill",
                    "id,receivingtype.biztype biztype,entry.e_corebillid e_corebillid,entry.id entryId,entry.e_corebilltype e_corebilltype",
                    new QFilter[]{new QFilter("id", "in", asstBillIds)}, "bizdate");
            for (Row casRecRow : casRecDataSet) {
                // 记录收款交易类型
                recTypeMap.put(casRecRow.getLong("id"), casRecRow.getString("biztype"));

                // 记录收款单分录的核心单据及其类型
                if (!ObjectUtils.isEmpty(casRecRow.get("e_corebillid"))) {
                    casEntryCoreMap.put(casRecRow.getLong("entryId"), casRecRow.getLong("e_corebillid"));
                    casEntryCoreBillTypeMap.put(casRecRow.getLong("entryId"), casRecRow.getString("e_corebilltype"));
                }
            }
            casRecDataSet.close();
            // Received bills share recTypeMap with receipts; an id found in both keeps the
            // received bill's type.
            DataSet paidBillDataSet = QueryServiceHelper.queryDataSet("queryReceivedBill", "ar_receivedbill", "id,rectype.biztype biztype",
                    new QFilter[]{new QFilter("id", "in", asstBillIds)}, "bizdate");
            for (Row paidBillRow : paidBillDataSet) {
                recTypeMap.put(paidBillRow.getLong("id"), paidBillRow.getString("biztype"));
            }
            paidBillDataSet.close();
        }

        // Payment types are written last into the same map, so a payment id also seen earlier
        // keeps the payment's type.
        if (!asstBillIds.isEmpty()) {
            // 付款单场景，查询交易类型
            DataSet casPayDataSet = QueryServiceHelper.queryDataSet("queryCasRecBill", "cas_paybill",
                    "id,paymenttype.biztype biztype,entry.e_corebillid e_corebillid,entry.id entryId,entry.e_corebilltype e_corebilltype",
                    new QFilter[]{new QFilter("id", "in", asstBillIds)}, "bizdate");
            for (Row casPayRow : casPayDataSet) {
                recTypeMap.put(casPayRow.getLong("id"), casPayRow.getString("biztype"));
                // 记录付款单分录的核心单据及其类型
                if (!ObjectUtils.isEmpty(casPayRow.get("e_corebillid"))) {
                    casEntryCoreMap.put(casPayRow.getLong("entryId"), casPayRow.getLong("e_corebillid"));
                    casEntryCoreBillTypeMap.put(casPayRow.getLong("entryId"), casPayRow.getString("e_corebilltype"));
                }
            }
            casPayDataSet.close();
        }

        for (Map.Entry<Long, List<Row>> longListEntry : recordMap.entrySet()) {
            // 遍历结算记录
            List<Row> recordRows = longListEntry.getValue();
            if (recordRows == null || recordRows.size() == 0) {
                continue;
            }
            // settlerelation, mainbillid, totalsettleamt and settleentry are taken from the first
            // row of the record.
            Row record = recordRows.get(0);
            String settleRelation = record.getString("settlerelation");
            long mainBillId = record.getLong("mainbillid");
            // Records whose main bill is not a kept receivable are skipped.
            List<Row> finArBill = finArMap.get(mainBillId);
            if (finArBill == null || finArBill.isEmpty()) {
                // 核销结算关联的主表与应收单关联的单据不同
                continue;
            }
            // The currency of the receivable's first entry sets the precision for the whole
            // record.
            Long currencyId = finArBill.get(0).getLong("currency");
            DynamicObject currency = currencyMap.get(currencyId);
            if (currency == null) {
                continue;
            }
            BigDecimal totalSettleAmt = record.getBigDecimal("totalsettleamt");
            // 计算结算记录的总合
            BigDecimal entrySettleTotal = BigDecimal.ZERO;
            for (Row recordRow : recordRows) {
                entrySettleTotal = entrySettleTotal.add(recordRow.getBigDecimal("settleamt"));
            }
            // settleentry 2 marks settlement by plan: the total is spread over the receivable's
            // entries, then each entry's share over the record's rows; any other value settles the
            // one receivable entry named on the record.
            boolean isPlan = "2".equals(record.getString("settleentry"));
            if (isPlan) {
                // Resets the shared counter to the number of entries with a non-zero e_recamount
                // before allocationAmtByPlan is called; e.g. entries of 30, 0 and 70 give 2.
                count.set(0);
                for (Row detailEntry : finArBill) {
                    if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_recamount")) != 0) {
                        count.set(count.get() + 1);
                    }
                }
                // 按照约定方式进行结算
                BigDecimal remainDisDetailAmt = totalSettleAmt;
                Map<Long, BigDecimal> curSettleAmtMap = new HashMap<>(8);
                for (Row entryInfo : finArBill) {
                    // Entry share of the total, e.g. 100 over entries 30 and 70 on a head of 100
                    // gives 30, then the remaining 70 to the last non-zero entry; zero entries get
                    // 0.
                    BigDecimal detailSettleAmt = allocationAmtByPlan(entryInfo, currencyMap, remainDisDetailAmt, totalSettleAmt);
                    // 计算下一笔合同的结算金额
                    remainDisDetailAmt = remainDisDetailAmt.subtract(detailSettleAmt);
                    String key = String.valueOf(entryInfo.getLong("corebillid")).concat("_").concat(String.valueOf(entryInfo.getLong("corebillentryid")));
                    Map<String, Object> writeBackParam = result.get(key);
                    if (writeBackParam == null) {
                        continue;
                    }
                    // Entries from an org other than the input's settleorgid are not applied.
                    if (!entryInfo.getLong("org").equals(writeBackParam.get("settleorgid"))) {
                        continue;
                    }
                    String arCoreBillType = entryInfo.getString("corebilltype");
                    // Running remainder of this entry's share, handed whole to the record's last
                    // row.
                    BigDecimal remainSettleEntryAmt = detailSettleAmt;

                    // 计算每一项的金额信息
                    for (int i = 0; i < recordRows.size(); i++) {
                        Row recordRow = recordRows.get(i);
                        BigDecimal entrySettleAmt = recordRow.getBigDecimal("settleamt");
                        long asstBillEntryId = recordRow.getLong("billentryid");
                        // 已核销金额
                        BigDecimal recordEntryUseAmt = curSettleAmtMap.getOrDefault(asstBillEntryId, BigDecimal.ZERO);
                        // 最后一个取剩下的
                        BigDecimal recordEntrySettleAmt = totalSettleAmt;
                        // 没有单据体情况
                        if (count.get() == 0) {
                            if (entrySettleAmt.signum() != totalSettleAmt.signum()) {
                                recordEntrySettleAmt = entrySettleAmt.negate().subtract(recordEntryUseAmt);
                            } else {
                                recordEntrySettleAmt = entrySettleAmt.subtract(recordEntryUseAmt);
                            }
                        } else if (i == recordRows.size() - 1) {
                            recordEntrySettleAmt = remainSettleEntryAmt;
                        } else {
                            // Earlier rows get the share in proportion to their settleamt at the
                            // currency precision, e.g. share 60 over rows 40 and 60 of 100 gives
                            // 24, then 36 to the last row.
                            recordEntrySettleAmt = detailSettleAmt.multiply(entrySettleAmt).divide(entrySettleTotal,
                                    currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                        }

                        // 不超过该行结算金额的剩余可用金额
                        if (recordEntrySettleAmt.abs().add(recordEntryUseAmt.abs()).compareTo(entrySettleAmt.abs()) > 0) {
                            // When the signs differ the capped amount is negative: the unused size
                            // of the counter entry, negated.
                            if (totalSettleAmt.signum() != entrySettleAmt.signum()) {
                                recordEntrySettleAmt = entrySettleAmt.abs().subtract(recordEntryUseAmt.abs()).negate();
                            } else {
                                recordEntrySettleAmt = entrySettleAmt.subtract(recordEntryUseAmt);
                            }
                        }
                        remainSettleEntryAmt = remainSettleEntryAmt.subtract(recordEntrySettleAmt);
                        // 更新当前本合同本行执行过的结算金额
                        curSettleAmtMap.put(asstBillEntryId, recordEntrySettleAmt.add(recordEntryUseAmt));
                        // 核销辅助单据id
                        long asstBillId = recordRow.getLong("billid");
                        BigDecimal receiotAllAmount = (BigDecimal) writeBackParam.get("receiptallamount");
                        BigDecimal preReceiptAllAmount = (BigDecimal) writeBackParam.get("prereceiptallamount");
                        // recsettle with a receipt counter entry counts only when that entry has
                        // no core bill or a core bill type other than the receivable's; business
                        // type 101 raises both totals, other types only receiptallamount.
                        if ("recsettle".equals(settleRelation)) {
                            // 核销主单据为应收单，收款交易类型为预收(101)时处理收预收已收款
                            String asstEntity = recordRow.getString("e_billentity");
                            if ("cas_recbill".equals(asstEntity)) {
                                // 排除核心单据类型与应收单相同的收款
                                Long coreBillId = casEntryCoreMap.get(recordRow.getLong("billentryid"));
                                String recCoreBillType = casEntryCoreBillTypeMap.get(recordRow.getLong("billentryid"));
                                if (coreBillId == null || coreBillId == 0 || (coreBillId != null && coreBillId != 0
                                        && !arCoreBillType.equals(recCoreBillType))) {
                                    if ("101".equals(recTypeMap.get(asstBillId))) {
                                        writeBackParam.put("prereceiptallamount", preReceiptAllAmount.add(recordEntrySettleAmt));
                                        writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                    } else {
                                        writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                    }
                                }
                            } else {
                                // recsettle against a counter bill of another entity skips the
                                // core bill check and applies the same 101 rule.
                                if ("101".equals(recTypeMap.get(asstBillId))) {
                                    writeBackParam.put("prereceiptallamount", preReceiptAllAmount.add(recordEntrySettleAmt));
                                    writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                } else {
                                    writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                }
                            }
                        }
                        // arpaysettle counts only payment counter entries, with the same core bill
                        // check; business type 204 raises both totals, other types only
                        // receiptallamount.
                        if ("arpaysettle".equals(settleRelation)) {
                            // 核销主单据为应收单，核销对象为付款单
                            String asstEntity = recordRow.getString("e_billentity");
                            if ("cas_paybill".equals(asstEntity)) {
                                // 排除核心单据类型与应收单相同的付款
                                Long coreBillId = casEntryCoreMap.get(recordRow.getLong("billentryid"));
                                String recCoreBillType = casEntryCoreBillTypeMap.get(recordRow.getLong("billentryid"));
                                if (coreBillId == null || coreBillId == 0 || (coreBillId != null && coreBillId != 0
                                        && !arCoreBillType.equals(recCoreBillType))) {
                                    if ("204".equals(recTypeMap.get(asstBillId))) {
                                        writeBackParam.put("prereceiptallamount", preReceiptAllAmount.add(recordEntrySettleAmt));
                                        writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                    } else {
                                        writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                    }
                                }
                            }
                        }
                        // 应收应付核销、应收转销、清账、坏账损失只需写入已收款金额
                        if ("arapsettle".equals(settleRelation) || "artransfer".equals(settleRelation)
                                || "arliqsettle".equals(settleRelation) || "baddebtloss".equals(settleRelation)) {
                            // These kinds change receiptallamount only and never
                            // prereceiptallamount.
                            writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                        }
                    }
                }
            } else {
                // Non-plan settlement targets one receivable entry, found through the record's
                // mainbillentryid.
                long mainBillEntryId = record.getLong("mainbillentryid");
                Row finEntry = finArEntryMap.get(mainBillEntryId);
                if (finEntry == null) {
                    continue;
                }
                String key = String.valueOf(finEntry.getLong("corebillid")).concat("_").concat(String.valueOf(finEntry.getLong("corebillentryid")));
                Map<String, Object> writeBackParam = result.get(key);
                if (writeBackParam == null) {
                    continue;
                }
                // The org check matches the plan branch: only the input's settleorgid counts.
                if (!finEntry.getLong("org").equals(writeBackParam.get("settleorgid"))) {
                    continue;
                }
                String arCoreBillType = finEntry.getString("corebilltype");
                // 剩余的处理
                BigDecimal remainingAmt = totalSettleAmt;
                // 遍历每一条回写
                for (int i = 0; i < recordRows.size(); i++) {
                    Row recordRow = recordRows.get(i);
                    BigDecimal recordEntrySettleAmt = totalSettleAmt;
                    // Rows share totalSettleAmt in proportion to settleamt and the last row takes
                    // the remainder, so the parts add up exactly, e.g. 100 over rows 30 and 70
                    // gives 30 then 70.
                    if (i == recordRows.size() - 1) {
                        recordEntrySettleAmt = remainingAmt;
                    } else {
                        recordEntrySettleAmt = totalSettleAmt.multiply(recordRow.getBigDecimal("settleamt")).divide(entrySettleTotal,
                                currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                        remainingAmt = remainingAmt.subtract(recordEntrySettleAmt);
                    }

                    // 核销辅助单据id
                    long asstBillId = recordRow.getLong("billid");
                    BigDecimal receiotAllAmount = (BigDecimal) writeBackParam.get("receiptallamount");
                    BigDecimal preReceiptAllAmount = (BigDecimal) writeBackParam.get("prereceiptallamount");
                    // Same classification by settlement kind, business type and core bill as the
                    // plan branch, applied to this row's part of the total.
                    if ("recsettle".equals(settleRelation)) {
                        // 此处判断是否为预收造成的结算
                        String asstEntity = recordRow.getString("e_billentity");
                        if ("cas_recbill".equals(asstEntity)) {
                            // 排除核心单据类型与应收单相同的收款
                            Long coreBillId = casEntryCoreMap.get(recordRow.getLong("billentryid"));
                            String recCoreBillType = casEntryCoreBillTypeMap.get(recordRow.getLong("billentryid"));
                            if (coreBillId == null || coreBillId == 0 || (coreBillId != null && coreBillId != 0
                                    && !arCoreBillType.equals(recCoreBillType))) {
                                if ("101".equals(recTypeMap.get(asstBillId))) {
                                    writeBackParam.put("prereceiptallamount", preReceiptAllAmount.add(recordEntrySettleAmt));
                                    writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                } else {
                                    writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                }
                            }
                        } else {
                            if ("101".equals(recTypeMap.get(asstBillId))) {
                                writeBackParam.put("prereceiptallamount", preReceiptAllAmount.add(recordEntrySettleAmt));
                                writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                            } else {
                                writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                            }
                        }
                    }
                    if ("arpaysettle".equals(settleRelation)) {
                        // 核销主单据为应收单，核销对象为付款单
                        String asstEntity = recordRow.getString("e_billentity");
                        if ("cas_paybill".equals(asstEntity)) {
                            // 排除核心单据类型与应收单相同的付款
                            Long coreBillId = casEntryCoreMap.get(recordRow.getLong("billentryid"));
                            String recCoreBillType = casEntryCoreBillTypeMap.get(recordRow.getLong("billentryid"));
                            if (coreBillId == null || coreBillId == 0 || (coreBillId != null && coreBillId != 0
                                    && !arCoreBillType.equals(recCoreBillType))) {
                                if ("204".equals(recTypeMap.get(asstBillId))) {
                                    writeBackParam.put("prereceiptallamount", preReceiptAllAmount.add(recordEntrySettleAmt));
                                    writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                } else {
                                    writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                                }
                            }
                        }
                    }
                    // 应收应付核销、应收转销、清账、坏账损失只需写入已收款金额
                    if ("arapsettle".equals(settleRelation) || "artransfer".equals(settleRelation) || "arliqsettle".equals(settleRelation)
                            || "baddebtloss".equals(settleRelation)) {
                        writeBackParam.put("receiptallamount", receiotAllAmount.add(recordEntrySettleAmt));
                    }
                }
            }
        }
    }

    /**
     * 从应收单作为辅助单据的核销记录回写已收款金额
     *
     * @param finArMap
     * @param finArEntryMap
     * @param result
     */
    private static void processRecordByFinAsst(Map<Long, List<Row>> finArMap, Map<Long, Row> finArEntryMap, Map<String, Map<String, Object>> result,
                                               Map<Object, DynamicObject> currencyMap) {
        // Settlement records where a kept receivable is the counter bill rather than the main
        // bill, kind aparsettle only.
        QFilter filter = new QFilter("entry.billid", "in", finArMap.keySet());
        filter.and(new QFilter("settlerelation", "=", "aparsettle"));
        DataSet recordDataSet = QueryServiceHelper.queryDataSet("queryArSettleRecord", "ar_settlerecord",
                "totalsettleamt,settlerelation,settleentry,entry.settleamt settleamt,entry.billid billid,mainbillid,entry.billentryid "
                        + "billentryid,mainbillentryid,id",
                new QFilter[]{filter}, "mainbizdate");
        // No such record leaves the maps as the main-bill pass left them.
        if (!recordDataSet.hasNext()) {
            recordDataSet.close();
            return;
        }
        // Rows grouped by record id, as in processRecordByFinMain.
        Map<Long, List<Row>> recordMap = new HashMap<>(64);
        for (Row recordRow : recordDataSet.copy()) {
            Long recordId = recordRow.getLong("id");
            List<Row> recordRows = recordMap.getOrDefault(recordId, new ArrayList<>(2));
            recordRows.add(recordRow);
            recordMap.put(recordId, recordRows);
        }
        recordDataSet.close();
        for (Map.Entry<Long, List<Row>> longListEntry : recordMap.entrySet()) {
            List<Row> recordRows = longListEntry.getValue();
            if (recordRows == null || recordRows.size() == 0) {
                continue;
            }
            Row record = recordRows.get(0);
            // 总共的结算金额
            BigDecimal entrySettleTotal = BigDecimal.ZERO;
            for (Row recordRow : recordRows) {
                entrySettleTotal = entrySettleTotal.add(recordRow.getBigDecimal("settleamt"));
            }
            // Plan mode spreads each row's settleamt over its receivable's entries; otherwise the
            // row goes whole to its own counter entry.
            boolean isPlan = "2".equals(record.getString("settleentry"));
            for (Row recordRow : recordRows) {
                BigDecimal recordEntrySettleAmt = recordRow.getBigDecimal("settleamt");
                long asstBillId = recordRow.getLong("billid");
                // Rows whose counter bill is not a kept receivable are ignored.
                List<Row> finArBill = finArMap.get(asstBillId);
                if (finArBill == null) {
                    continue;
                }
                if (isPlan) {
                    // 按照约定方式更新
                    count.set(0);
                    for (Row detailEntry : finArBill) {
                        if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_recamount")) != 0) {
                            count.set(count.get() + 1);
                        }
                    }
                    // 剩下的结算金额
                    BigDecimal remainDisposeAmount = recordEntrySettleAmt;
                    for (Row detailEntry : finArBill) {
                        // e.g. a row of 50 over entries 20 and 80 on a head of 100 gives 10, then
                        // the remaining 40 to the last non-zero entry.
                        BigDecimal disposeAmt = allocationAmtByPlan(detailEntry, currencyMap, remainDisposeAmount, recordEntrySettleAmt);
                        // 减去本次的结算金额，留一下最后一笔单据体计算使用
                        remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
                        String key = String.valueOf(detailEntry.getLong("corebillid")).concat("_").concat(
                                String.valueOf(detailEntry.getLong("corebillentryid")));
                        Map<String, Object> writeBackParam = result.get(key);
                        if (writeBackParam == null) {
                            continue;
                        }
                        // 只有相同核算组织才影响已收款金额
                        if (!detailEntry.getLong("org").equals(writeBackParam.get("settleorgid"))) {
                            continue;
                        }
                        // 获取已收款金额
                        BigDecimal receiptAllAmount = (BigDecimal) writeBackParam.get("receiptallamount");
                        // Only receiptallamount grows; aparsettle never changes
                        // prereceiptallamount.
                        writeBackParam.put("receiptallamount", receiptAllAmount.add(disposeAmt));
                    }
                } else {
                    long asstBillEntryId = recordRow.getLong("billentryid");
                    // The counter entry id picks the receivable entry and, through its core
                    // fields, the input key.
                    Row finEntry = finArEntryMap.get(asstBillEntryId);
                    if (finEntry == null) {
                        continue;
                    }
                    String key = String.valueOf(finEntry.getLong("corebillid")).concat("_").concat(String.valueOf(finEntry.getLong(
                            "corebillentryid")));
                    Map<String, Object> writeBackParam = result.get(key);
                    if (writeBackParam == null) {
                        continue;
                    }
                    if (!finEntry.getLong("org").equals(writeBackParam.get("settleorgid"))) {
                        continue;
                    }
                    BigDecimal receiptAllAmount = (BigDecimal) writeBackParam.get("receiptallamount");
                    // The whole row settleamt is added, with no split or rounding.
                    writeBackParam.put("receiptallamount", receiptAllAmount.add(recordEntrySettleAmt));
                }
            }
        }
    }

    // 约定方式分配时，剩余待分配的金额非零分录数
    private static final ThreadLocal<Integer> count = ThreadLocal.withInitial(() -> 0);

    /**
     * 如果有单据体的话，计算某个单据体信息的结算分配
     *
     * @param detailEntry
     * @return
     */
    private static BigDecimal allocationAmtByPlan(Row detailEntry, Map<Object, DynamicObject> currencyMap, BigDecimal remainDisposeAmount,
                                                  BigDecimal allocationAllAmt) {
        // Returns zero for a null row or currency map and for entries with a zero amount.
        BigDecimal disposeAmt = BigDecimal.ZERO;
        if (detailEntry == null || currencyMap == null) {
            return disposeAmt;
        }
        // 金额精度
        DynamicObject currency = currencyMap.get(detailEntry.getLong("currency"));
        // headAmt is the receivable's header recamount and entryAmt the entry's; a zero entry
        // returns 0 without touching count, so it can never be the entry that takes the remainder.
        BigDecimal headAmt = detailEntry.getBigDecimal("recamount");
        BigDecimal entryAmt = detailEntry.getBigDecimal("e_recamount");
        if (entryAmt.compareTo(BigDecimal.ZERO) == 0) {
            return disposeAmt;
        }
        // Decrements the caller-initialised counter; reaching zero means this is the last non-zero
        // entry.
        count.set(count.get() - 1);
        // 结算最后一笔应收单
        if (count.get() == 0) {
            // The last non-zero entry takes what earlier entries left, so rounding differences end
            // up there.
            disposeAmt = remainDisposeAmount;
        } else {
            // Otherwise the share is allocationAllAmt * entryAmt / headAmt at the currency
            // amtprecision, e.g. 100 * 30 / 100 = 30.00 at precision 2.
            disposeAmt = allocationAllAmt.multiply(entryAmt).divide(headAmt, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
        }
        return disposeAmt;
    }

    /**
     * 根据入参构造map，避免同合同多次回写，没有的值填充金额0，便于计算赋值
     *
     * @param params
     * @return
     */
    private static Map<String, Map<String, Object>> getInitResult(List<Map<String, Object>> params) {
        // Null or empty input gives an empty map.
        if (params == null || params.isEmpty()) {
            return new HashMap<>(2);
        }
        Map<String, Map<String, Object>> result = new HashMap<>(64);
        // 使用map存储记录，控制上游的数据不重复
        for (Map<String, Object> param : params) {
            // 构造结果数据，用于回写
            Map<String, Object> initMap = new HashMap<>(8);
            initMap.put("mainbillid", param.get("mainbillid"));
            initMap.put("mainbillentryid", param.get("mainbillentryid"));
            // settleorgid, asstid and internal_company are carried for the org and counterparty
            // checks in processSettleRecord and its two passes.
            initMap.put("settleorgid", param.get("settleorgid"));
            initMap.put("asstid", param.get("asstid"));
            initMap.put("internal_company", param.get("internal_company"));
            // All four amounts start at zero; writeBackHeadRecAmt reads the first two and
            // writeBackPlanRecAmt the last two.
            initMap.put("prereceiptallamount", BigDecimal.ZERO);
            initMap.put("receiptallamount", BigDecimal.ZERO);
            initMap.put("recamount", BigDecimal.ZERO);
            initMap.put("joinrecamount", BigDecimal.ZERO);
            // A repeated key keeps only the last parameter's map.
            result.put(String.valueOf(param.get("mainbillid")).concat("_").concat(String.valueOf(param.get("mainbillentryid"))), initMap);
        }
        return result;
    }

    /**
     * 处理标准的收入确认回写处理
     */
    private static void processArRevcfmBill(List<Map<String, Object>> param, Map<String, Map<String, Object>> writeBackParamMap) {
        // Null or empty input leaves the map unchanged.
        if (param == null || param.isEmpty()) {
            // 空逻辑，无需回写
            return;
        }
        Set<Long> coreBillIds = new HashSet<>(param.size());
        Set<Long> coreBillEntryIds = new HashSet<>(param.size());
        Set<Long> unitIds = new HashSet<>(param.size());
        List<Long> orgIds = new ArrayList<>(param.size());
        for (Map<String, Object> map : param) {
            Object mainBillId = map.get("mainbillid");
            Object mainBillEntryId = map.get("mainbillentryid");
            Object settleOrgId = map.get("settleorgid");
            // Parameters missing mainbillid, mainbillentryid or settleorgid are left out of the
            // query filters.
            if (mainBillId == null || mainBillEntryId == null || settleOrgId == null) {
                continue;
            }
            coreBillIds.add((Long) mainBillId);
            coreBillEntryIds.add((Long) mainBillEntryId);
            orgIds.add((Long) settleOrgId);
            // unit is the input line's target unit; all of them are collected for one batched
            // cache load.
            unitIds.add((Long) map.get("unit"));
        }
        //提前查询单位的所有需要的信息
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(), "bd_measureunits");
        String selector = "id,org,asstacttype,asstact,entry.id entryid,entry.e_confirmamt e_confirmamt,entry.e_confirmqty e_confirmqty,"
                + "entry.e_corebillentryid corebillentryid,entry.e_corebillid corebillid,currency,entry.e_material e_material,entry.e_baseunitqty "
                + "e_baseunitqty,entry.e_unitcoefficient e_unitcoefficient";
        // 条件query条件，核算组织、核心单据，并且为已确认状态的单据
        DataSet arRevcfmDataSet =
                QueryServiceHelper.queryDataSet("queryarrevcfmbill", "ar_revcfmbill", selector, new QFilter[]{
                        new QFilter("org", "in", orgIds),
                        new QFilter("entry.e_corebillentryid", "in", coreBillEntryIds),
                        new QFilter("entry.e_corebillid", "in", coreBillIds),
                        // 确认状态为已确认
                        new QFilter("billstatus", "=", "C")
                }, "bizdate");
        // The three id filters are independent sets, so a row may pair one input's bill with
        // another's entry; the key and parameter match below narrow rows to exact pairs.
        for (Row arRevcfmRow : arRevcfmDataSet) {
            String coreKey = arRevcfmRow.getLong("corebillid") + "_" + arRevcfmRow.getLong("corebillentryid");
            Map<String, Object> writeBackParam = writeBackParamMap.get(coreKey);
            if (writeBackParam == null) {
                writeBackParam = new HashMap<>(8);
                writeBackParam.put("mainbillid", arRevcfmRow.getLong("corebillid"));
                writeBackParam.put("mainbillentryid", arRevcfmRow.getLong("corebillentryid"));
                writeBackParam.put("baseqty", BigDecimal.ZERO);
                writeBackParam.put("amount", BigDecimal.ZERO);
                writeBackParam.put("qty", BigDecimal.ZERO);
            }
            // Rows whose key is not an input key are skipped before anything is added.
            Map<String, Object> inCoreParam = getCoreBillParam(param, coreKey);
            if (inCoreParam.isEmpty()) {
                continue;
            }
            Boolean internalCompany = (Boolean) inCoreParam.get("internal_company");
            // && binds tighter than ||, so the counterparty must equal asstid only for
            // internal-company inputs, while the org must always equal settleorgid.
            if (Boolean.TRUE.equals(internalCompany) && arRevcfmRow.getLong("asstact").compareTo((Long) inCoreParam.get("asstid")) != 0
                    || arRevcfmRow.getLong("org").compareTo((Long) inCoreParam.get("settleorgid")) != 0) {
                // 往来户或核算组织不一致的跳过
                continue;
            }
            // 从物料基本单位进行转换
            // 物料id
            Long materialId = arRevcfmRow.getLong("e_material");
            // The base unit is read from the material's cached baseunit field.
            DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "baseunit");
            Long baseUnitId = materialInfo.getLong("baseunit.id");
            DynamicObject srcUnit = unitMap.get(baseUnitId);
            DynamicObject desUnit = unitMap.get(inCoreParam.get("unit"));
            // Units missing from the batch load are fetched singly and cached in unitMap for later
            // rows.
            if (srcUnit == null) {
                srcUnit = BusinessDataServiceHelper.loadSingleFromCache(baseUnitId, "bd_measureunits");
                unitMap.put(baseUnitId, srcUnit);
            }
            // 基本单位数量 = 确认数量 * 单位换算系数
            BigDecimal confirmQty = arRevcfmRow.getBigDecimal("e_confirmqty");
            BigDecimal unitcoefficient = arRevcfmRow.getBigDecimal("e_unitcoefficient");
            // Base quantity is confirmed qty times unit coefficient, rounded by the base unit
            // rules, e.g. 3 * 12 = 36 at the unit's precision.
            BigDecimal baseQty = getBaseUnitQtyByPrecision(confirmQty.multiply(unitcoefficient), srcUnit);
            // Converts the base quantity to the input line's unit for the qty total.
            BigDecimal qtyConv = MaterialHelper.getDesQtyConv(materialId, srcUnit, baseQty, desUnit, true);
            // 数量
            BigDecimal qty = (BigDecimal) writeBackParam.get("qty");
            writeBackParam.put("qty", qtyConv.add(qty));
            // 基本单位,需要按照基本单位精度来转换
            BigDecimal baseQtyParam = (BigDecimal) writeBackParam.get("baseqty");
            // baseqty takes the rounded base quantity before conversion.
            writeBackParam.put("baseqty", baseQty.add(baseQtyParam));
            // 含税金额
            BigDecimal amount = (BigDecimal) writeBackParam.get("amount");
            // amount grows by e_confirmamt of the entry.
            writeBackParam.put("amount", arRevcfmRow.getBigDecimal("e_confirmamt").add(amount));
            writeBackParamMap.put(coreKey, writeBackParam);
        }
        arRevcfmDataSet.close();
    }

    /**
     * 处理标准的应收单回写处理，构造回写入参的值
     *
     * @param param
     * @param writeBackParamMap {"coreBillId_coreBillEntryId":Map<String, Object>}
     */
    private static Map<Long, List<Row>> processFinArBill(List<Map<String, Object>> param, Map<String, Map<String, Object>> writeBackParamMap) {
        // Holds blue receivable entries per receivable id; returned empty when the input is empty.
        Map<Long, List<Row>> blueBillMap = new HashMap<>(64);
        if (param == null || param.isEmpty()) {
            // 空逻辑，无需回写
            return blueBillMap;
        }
        Set<Long> coreBillIds = new HashSet<>(param.size());
        Set<Long> coreBillEntryIds = new HashSet<>(param.size());
        Set<Long> unitIds = new HashSet<>(param.size());
        List<Long> orgIds = new ArrayList<>(param.size());
        for (Map<String, Object> map : param) {
            Object mainBillId = map.get("mainbillid");
            Object mainBillEntryId = map.get("mainbillentryid");
            Object settleOrgId = map.get("settleorgid");
            // Parameters missing mainbillid, mainbillentryid or settleorgid are left out of the
            // query filters.
            if (mainBillId == null || mainBillEntryId == null || settleOrgId == null) {
                continue;
            }
            coreBillIds.add((Long) mainBillId);
            coreBillEntryIds.add((Long) mainBillEntryId);
            orgIds.add((Long) settleOrgId);
            unitIds.add((Long) map.get("unit"));
        }

        //提前查询单位的所有需要的信息
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(), "bd_measureunits");
        String selector =
                "id,org,asstacttype,asstact,entry.id entryid,entry.e_recamount e_recamount,entry.e_quantity e_quantity,entry.corebillentryid corebillentryid,entry.corebillid corebillid,recamount,currency,entry.e_material e_material,entry.e_baseunit e_baseunit,entry.e_baseunitqty e_baseunitqty";
        // 条件query条件，核算组织、核心单据，并且为已审核状态的应收单
        DataSet finArDataSet = QueryServiceHelper.queryDataSet("queryfinarbill", "ar_finarbill", selector, new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("entry.corebillentryid", "in", coreBillEntryIds),
                new QFilter("entry.corebillid", "in", coreBillIds),
                new QFilter("billstatus", "=", "C")
        }, "bizdate");
        for (Row finArRow : finArDataSet.copy()) {
            // key: coreBillId + "_" + coreBillEntryId
            String coreKey = finArRow.getLong("corebillid") + "_" + finArRow.getLong("corebillentryid");
            // Only audited receivables (status C) reach this loop, through the query filter.
            Map<String, Object> writeBackParam = writeBackParamMap.get(coreKey);
            if (writeBackParam == null) {
                writeBackParam = new HashMap<>(8);
                writeBackParam.put("mainbillid", finArRow.getLong("corebillid"));
                writeBackParam.put("mainbillentryid", finArRow.getLong("corebillentryid"));
                writeBackParam.put("baseqty", BigDecimal.ZERO);
                writeBackParam.put("amount", BigDecimal.ZERO);
                writeBackParam.put("qty", BigDecimal.ZERO);
            }

            // Rows whose key is not an input key are skipped.
            Map<String, Object> inCoreParam = getCoreBillParam(param, coreKey);
            if (inCoreParam.isEmpty()) {
                continue;
            }
            Boolean internalCompany = (Boolean) inCoreParam.get("internal_company");
            // Same counterparty and org rule as the revenue path: asstid matters only for
            // internal-company inputs, settleorgid always.
            if (Boolean.TRUE.equals(internalCompany) && finArRow.getLong("asstact").compareTo((Long) inCoreParam.get("asstid")) != 0
                    || finArRow.getLong("org").compareTo((Long) inCoreParam.get("settleorgid")) != 0) {
                // 往来户或核算组织不一致的跳过
                continue;
            }
            // 蓝字应收单，留作应收自检处理
            if (BigDecimal.ZERO.compareTo(finArRow.getBigDecimal("e_recamount")) < 0) {
                // Only entries with a positive e_recamount are kept, per receivable id in query
                // order, after the org check; zero and negative entries still add to the totals
                // below.
                Long billId = finArRow.getLong("id");
                List<Row> rowList = blueBillMap.getOrDefault(billId, new ArrayList<>(32));
                rowList.add(finArRow);
                blueBillMap.put(billId, rowList);
            }

            // 从物料基本单位进行转换
            // 基本单位
            Long baseUnitId = finArRow.getLong("e_baseunit");
            // The source unit is the entry's own e_baseunit, not the material's base unit as in
            // processArRevcfmBill.
            DynamicObject srcUnit = unitMap.get(baseUnitId);
            DynamicObject desUnit = unitMap.get(inCoreParam.get("unit"));
            if (srcUnit == null) {
                srcUnit = BusinessDataServiceHelper.loadSingleFromCache(baseUnitId, "bd_measureunits");
                unitMap.put(baseUnitId, srcUnit);
            }
            // qty is e_baseunitqty converted to the input line's unit, while baseqty adds
            // e_baseunitqty unconverted.
            BigDecimal qtyConv =
                    MaterialHelper.getDesQtyConv(finArRow.getLong("e_material"), srcUnit, finArRow.getBigDecimal("e_baseunitqty"),
                            desUnit, true);
            // 数量
            BigDecimal qty = (BigDecimal) writeBackParam.get("qty");
            writeBackParam.put("qty", qtyConv.add(qty));
            // 基本单位
            BigDecimal baseQty = (BigDecimal) writeBackParam.get("baseqty");
            writeBackParam.put("baseqty", baseQty.add(finArRow.getBigDecimal("e_baseunitqty")));
            // 含税金额
            BigDecimal amount = (BigDecimal) writeBackParam.get("amount");
            // amount grows by e_recamount, so red receivables with negative amounts lower it.
            writeBackParam.put("amount", finArRow.getBigDecimal("e_recamount").add(amount));
            writeBackParamMap.put(coreKey, writeBackParam);
        }
        finArDataSet.close();
        return blueBillMap;
    }

    /**
     * 根据key查找对应的单据入参信息
     *
     * @param param
     * @param key
     * @return
     */
    private static Map<String, Object> getCoreBillParam(List<Map<String, Object>> param, String key) {
        if (param == null || param.isEmpty() || key == null) {
            return new HashMap<>(2);
        }
        // Linear scan returning the first parameter whose mainbillid_mainbillentryid string equals
        // key; called once per queried row, so cost grows with rows times parameters.
        for (Map<String, Object> paramMap : param) {
            Object mainBillId = paramMap.get("mainbillid");
            Object mainBillEntryId = paramMap.get("mainbillentryid");
            String paramKey = String.valueOf(mainBillId).concat("_").concat(String.valueOf(mainBillEntryId));
            // 比较相等，则返回
            if (key.equals(paramKey)) {
                return paramMap;
            }
        }
        // An empty map means no match, and callers skip the row.
        return new HashMap<>(2);
    }

    /**
     * 构造应收单自检回写的参数
     * 本单需要扣减金额，数量-基准单位数量都不需要扣减
     *
     * @param recordRow
     * @param writeBackParamMap
     * @param disposeAmt
     */
    private static void processArSelfParam(Row recordRow, Map<String, Map<String, Object>> writeBackParamMap, BigDecimal disposeAmt) {
        // The key comes from the row's core fields; in plan mode the row is a blue receivable
        // entry, otherwise the settlement record.
        Long coreBillId = recordRow.getLong("corebillid");
        Long coreBillEntryId = recordRow.getLong("corebillentryid");
        String coreKey = coreBillId + "_" + coreBillEntryId;
        Map<String, Object> writeBackParam = writeBackParamMap.get(coreKey);
        // A key not seeded by the caller gets a new zeroed map that is stored, so the result can
        // gain core entries not in the input.
        if (writeBackParam == null) {
            writeBackParam = new HashMap<>(4);
            writeBackParam.put("mainbillid", coreBillId);
            writeBackParam.put("mainbillentryid", coreBillEntryId);
            writeBackParam.put("baseqty", BigDecimal.ZERO);
            writeBackParam.put("qty", BigDecimal.ZERO);
            writeBackParam.put("amount", BigDecimal.ZERO);
        }
        BigDecimal amount = (BigDecimal) writeBackParam.get("amount");
        // Only amount changes: the offset is subtracted, e.g. amount 500 with disposeAmt 120
        // becomes 380; qty and baseqty stay as they are.
        writeBackParam.put("amount", amount.add(disposeAmt.negate()));
        writeBackParamMap.put(coreKey, writeBackParam);
    }

    /**
     * 处理应收单自检回写
     *
     * @param writeBackParamMap
     * @param blueBillMap
     */
    private static void processArSelfBill(Map<String, Map<String, Object>> writeBackParamMap, Map<Long, List<Row>> blueBillMap) {
        // Nothing to deduct when either map is null or empty.
        if (writeBackParamMap == null || blueBillMap == null || writeBackParamMap.isEmpty() || blueBillMap.isEmpty()) {
            // 空逻辑，无需回写
            return;
        }
        String recordSelector =
                "mainbillid,mainbillentryid,totalsettleamt,entry.billid asstid,entry.billentryid asstentryid,settleentry," + "corebillentryid,corebillid,"
                        + "maincurrency";
        QFilter recordFilter = new QFilter("settlerelation", "=", "arself");
        recordFilter.and(new QFilter("mainbillid", "in", blueBillMap.keySet()));
        // arself records whose main bill is a blue receivable and whose settleentry is neither
        // empty nor a single space.
        recordFilter.and(new QFilter("settleentry", "not in", Arrays.asList("",  " ")));
        DataSet settleRecordDataSet =
                QueryServiceHelper.queryDataSet("queryarsettlerocord", "ar_settlerecord", recordSelector, new QFilter[]{recordFilter},
                        "mainbizdate");
        // Records grouped by counter receivable id (asstid).
        Map<Long, List<Row>> settleRecordMap = new HashMap<>(64);
        Set<Long> currencyIds = new HashSet<>(64);
        for (Row settleRecord : settleRecordDataSet.copy()) {
            // Currencies come from the records' maincurrency but are looked up below by the blue
            // entry's currency; a miss falls back to precision 2.
            currencyIds.add(settleRecord.getLong("maincurrency"));
            Long asstId = settleRecord.getLong("asstid");
            List<Row> recordList = settleRecordMap.getOrDefault(asstId, new ArrayList<>(8));
            recordList.add(settleRecord);
            settleRecordMap.put(asstId, recordList);
        }
        // Finds counter receivables that have an entry with non-zero core bill and core entry ids;
        // offsets against them are not deducted.
        QFilter asstArBillFilter = new QFilter("id", "in", settleRecordMap.keySet());
        asstArBillFilter.and(new QFilter("entry.corebillid", "!=", 0L));
        asstArBillFilter.and(new QFilter("entry.corebillentryid", "!=", 0L));
        DataSet asstArBillDataSet = QueryServiceHelper.queryDataSet("queryarcorenotnull", "ar_finarbill", "id", new QFilter[]{asstArBillFilter}, "bizdate");
        Set<Long> noCorrectAsst = new HashSet<>(64);
        for (Row asstRow : asstArBillDataSet) {
            noCorrectAsst.add(asstRow.getLong("id"));
        }
        asstArBillDataSet.close();
        // 都存在则不用处理
        if (noCorrectAsst.size() == settleRecordMap.size()) {
            settleRecordDataSet.close();
            return;
        }
        Map<Object, DynamicObject> currencyMap =
                BusinessDataServiceHelper.loadFromCache("bd_currency", "amtprecision", new QFilter[]{new QFilter("id", "in", currencyIds)});

        for (Map.Entry<Long, List<Row>> settleRecordEntry : settleRecordMap.entrySet()) {
            Long asstId = settleRecordEntry.getKey();
            List<Row> recordRows = settleRecordEntry.getValue();
            // Counter receivables with a core bill are skipped; only offsets against receivables
            // without one reduce amount.
            if (noCorrectAsst.contains(asstId) || recordRows == null || recordRows.isEmpty()) {
                continue;
            }
            for (Row recordRow : recordRows) {
                // 获取结算的金额
                BigDecimal totalSettleAmt = recordRow.getBigDecimal("totalsettleamt");
                // 是否为约定方式
                boolean isPlanSettle = "2".equals(recordRow.getString("settleentry"));
                // Plan mode spreads totalsettleamt over the main receivable's blue entries; the
                // ratio is taken to ten decimals, e.g. 100 over 30 and 70 of 100 gives
                // 0.3000000000, 30.00, then 70.00 to the last entry.
                if (isPlanSettle) {
                    List<Row> mainBillRows = blueBillMap.get(recordRow.getLong("mainbillid"));
                    if (mainBillRows == null || mainBillRows.isEmpty()) {
                        continue;
                    }
                    BigDecimal remainDisposeAmount = totalSettleAmt;
                    BigDecimal disposeAmt = BigDecimal.ZERO;
                    for (int i = 0; i < mainBillRows.size(); i++) {
                        // 按分录金额占比分配，最后一行取剩余
                        Row mainBillRow = mainBillRows.get(i);
                        BigDecimal headAmt = mainBillRow.getBigDecimal("recamount");
                        DynamicObject currency = currencyMap.get(mainBillRow.getLong("currency"));
                        int precision = currency == null ? 2 : currency.getInt("amtprecision");
                        // Unlike allocationAmtByPlan, the last row of the list takes the
                        // remainder, and the list holds blue entries only.
                        if (i != mainBillRows.size() - 1) {
                            BigDecimal entryAmt = mainBillRow.getBigDecimal("e_recamount");
                            BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
                            disposeAmt = totalSettleAmt.multiply(proportion).setScale(precision, RoundingMode.HALF_UP);
                            remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
                        } else {
                            disposeAmt = remainDisposeAmount;
                        }
                        processArSelfParam(mainBillRow, writeBackParamMap, disposeAmt);
                    }
                    continue;
                }
                // Non-plan records deduct the whole totalsettleamt from the record's own core key.
                processArSelfParam(recordRow, writeBackParamMap, totalSettleAmt);
            }
        }
        settleRecordDataSet.close();
    }

    /**
     * 单位数量转换/计算时需按照数量精度策略
     *
     * @param baseQty
     * @param baseUnitInfo
     * @return
     */
    private static BigDecimal getBaseUnitQtyByPrecision(BigDecimal baseQty, DynamicObject baseUnitInfo) {
        // 基本单位
        int precision = baseUnitInfo.getInt("precision") == 0 ? 10 : baseUnitInfo.getInt("precision");
        // 取精算法
        String precisionAccount = baseUnitInfo.getString("precisionaccount");
        // A unit precision of 0 is taken as 10 decimals; precisionaccount 3 rounds away from zero,
        // 2 truncates, anything else rounds half up, e.g. 1.2345 at precision 2 gives 1.24, 1.23
        // and 1.23.
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        // 表达值类型 1 四舍五入，2舍位，3进位
        if ("3".equals(precisionAccount)) {
            roundingMode = RoundingMode.UP;
        } else if ("2".equals(precisionAccount)) {
            roundingMode = RoundingMode.DOWN;
        }
        // setScale can raise the scale as well as lower it, so the returned value carries exactly
        // the chosen precision.
        baseQty = baseQty.setScale(precision, roundingMode);
        return baseQty;
    }
}
