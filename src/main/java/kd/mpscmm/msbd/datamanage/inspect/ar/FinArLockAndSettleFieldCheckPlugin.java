/*
 * Inspects receivable bills for inconsistent locked, unlocked, settled and unsettled amounts at
 * header, detail-entry and plan-entry level, and returns one error entry per failed rule.
 * onPreparePropertys lists the fields to load. exeInspectUnitExtPlugin then gathers each bill's
 * org, fetches a per-org parameter in one batch, and passes each bill with that value to
 * checkLockAndSettleField. That method picks detail-entry or plan-entry rules by the parameter (1
 * or 2) and totals both entry sets. It routes each rule to one of three compare overloads, which
 * all append to a single shared error list.
 */
package kd.mpscmm.msbd.datamanage.inspect.ar;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * <p>应收单锁定金额与结算金额字段巡检插件</p>
 */
public class FinArLockAndSettleFieldCheckPlugin extends AbstractDmfPlugin {

    //日志输出
    private static final Log logger = LogFactory.getLog(FinArLockAndSettleFieldCheckPlugin.class);

    /**
     * Declares every property the checks below read, including entry and planentity subfields by
     * dotted path, so each bill arrives with the header, detail and plan amounts it needs.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("recamount");
        fieldKeys.add("unsettleamount");
        fieldKeys.add("settleamount");
        fieldKeys.add("settlestatus");
        fieldKeys.add("entry.e_recamount");
        fieldKeys.add("entry.e_lockedamt");
        fieldKeys.add("entry.e_unlockamt");
        fieldKeys.add("entry.e_settledamt");
        fieldKeys.add("entry.e_unsettleamt");
        fieldKeys.add("planentity.planpricetax");
        fieldKeys.add("planentity.planlockedamt");
        fieldKeys.add("planentity.unplanlockamt");
        fieldKeys.add("planentity.plansettledamt");
        fieldKeys.add("planentity.unplansettleamt");

        // 指定业务数据类型
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        // The inspect option object is obtained from the base plugin and set here to business data
        // type 0 during property preparation, before any bill is inspected.
        inspectOptionInfo.setBizDataType(0);
    }

    /**
     * 执行巡检，记录开始、结束时间及本批次异常数据数量
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] args) {
        logger.info("FinArLockAndSettleFieldCheckPlugin:插件巡检执行开始时间：{}", FORMATTER.format(LocalDateTime.now()));
        // One error list is shared by all bills in the batch; each failed rule adds one entry, so
        // a single bill can add several.
        List<OperateErrorInfo> errorInfo = new ArrayList<>(10);
        Map<Long, Integer> arSettleParamMap = new HashMap<>(8);
        List<Long> orgIds = new ArrayList<>(10);
        for (DynamicObject bill : args) {
            // Org ids are collected as they come, duplicates included, so that one batched lookup
            // covers the whole batch.
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
        }
        // A single cached batch lookup replaces one parameter query per bill; the result is keyed
        // by org id.
        arSettleParamMap = getArSettleParam(orgIds);
        for (DynamicObject bill : args) {
            Long orgId = bill.getLong("org.id");
            int arSettleParam = 1;
            // An org with no parameter entry, or a null value, falls back to 1, which selects the
            // detail-entry rules in checkLockAndSettleField.
            if (ObjectUtils.isEmpty(arSettleParamMap.get(orgId))) {
                arSettleParam = 1;
            } else {
                arSettleParam = arSettleParamMap.get(orgId);
            }
            checkLockAndSettleField(bill, arSettleParam, errorInfo);
        }
        logger.info("FinArLockAndSettleFieldCheckPlugin：本批次巡检执行结束时间：{}，数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());
        return errorInfo;
    }

    /**
     * 获取应收单结算粒度参数:
     *
     * @param orgPks
     * @return
     */
    private Map<Long, Integer> getArSettleParam(List<Long> orgPks) {
        // Builds a map from org id to the integer value of the ar_003 parameter, loaded for the
        // accounting org view. Orgs the helper returns nothing for are simply absent, and the
        // caller treats them as 1.
        Map<Long, Integer> resultMap = new HashMap<>();
        AppParam appParam = new AppParam();
        appParam.setAppId("/BBRH+122=39");
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Map<String, Map<String, Object>> sysParamMap = SystemParamServiceHelper
            .loadBatchAppParameterByOrgFromCache(appParam, orgPks);
        // The helper keys its result by org id as a string, so Long.valueOf converts it back to
        // match the Long keys used by the caller.
        sysParamMap.forEach((id, value) -> {
            // parseInt needs the stored value to be a decimal integer string; anything else throws
            // out of the whole inspection run.
            int result = Integer.parseInt(value.get("ar_003").toString());
            resultMap.put(Long.valueOf(id), result);
        });
        return resultMap;
    }

    /**
     * 数据校验
     *
     * @param bill
     * @param arSettleParam
     * @param errorInfo
     */
    private void checkLockAndSettleField(DynamicObject bill, int arSettleParam, List<OperateErrorInfo> errorInfo) {
        // Header rules and the total comparison run only when settlestatus is unsettle or settled.
        // Entry rules run for any status, according to the granularity parameter.
        String billno = bill.getString("billno");
        String settleStatus = bill.getString("settlestatus");
        // 单据id
        Long billId = bill.getLong("id");
        // 单据头未结算金额须同应收金额方向一致且不能大于应收金额。
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            compare(billno, bill, "recamount", "unsettleamount",
                    ResManager.loadKDString("单据头未结算金额须同应收金额方向一致且不能大于应收金额。",
                            "FinArLockAndSettleFieldCheckPlugin_0", "mpscmm-msbd-datamanage"), errorInfo, billId,
                    0L);

            // 单据头已结算金额须同应收金额方向一致且不能大于应收金额。
            compare(billno, bill, "recamount", "settleamount", ResManager
                            .loadKDString("单据头已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArLockAndSettleFieldCheckPlugin_1",
                                    "mpscmm-msbd-datamanage"),
                    errorInfo, billId, 0L);
        }
        // 明细行遍历
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        // Totals start at zero, so a bill with no detail entries compares as a zero total.
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject detailEntry : detailEntrys) {
            // Errors found on an entry carry that entry's id; header-level and total errors below
            // pass 0 instead.
            Long entryId = detailEntry.getLong("id");
            // 粒度为明细时
            if (1 == arSettleParam) {
                // 明细行未结算金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, detailEntry, "e_recamount",
                        "e_unsettleamt", ResManager
                                .loadKDString("明细分录未结算金额须同应收金额方向一致且不能大于应收金额。",
                                        "FinArLockAndSettleFieldCheckPlugin_2", "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
                // 明细行已结算金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, detailEntry, "e_recamount",
                        "e_settledamt", ResManager
                                .loadKDString("明细分录已结算金额须同应收金额方向一致且不能大于应收金额。",
                                        "FinArLockAndSettleFieldCheckPlugin_3", "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
                // 明细行（未结算金额+已结算金额）不等于应收金额。
                compare(billno, detailEntry, "e_recamount",
                        "e_unsettleamt",
                        "e_settledamt", ResManager
                                .loadKDString("明细分录(未结算金额+已结算金额)不等于应收金额。",
                                        "FinArLockAndSettleFieldCheckPlugin_4", "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
                // 明细行未锁定金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, detailEntry, "e_recamount",
                        "e_unlockamt", ResManager
                                .loadKDString("明细分录未锁定金额须同应收金额方向一致且不能大于应收金额。",
                                        "FinArLockAndSettleFieldCheckPlugin_5", "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
                // 明细行已锁定金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, detailEntry, "e_recamount",
                        "e_lockedamt", ResManager
                                .loadKDString("明细分录已锁定金额须同应收金额方向一致且不能大于应收金额。",
                                        "FinArLockAndSettleFieldCheckPlugin_6", "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
                // 明细行(未锁定金额+已锁定金额)不等于应收金额。
                compare(billno, detailEntry, "e_recamount",
                        "e_unlockamt",
                        "e_lockedamt", ResManager
                                .loadKDString("明细分录(未锁定金额+已锁定金额)不等于应收金额。",
                                        "FinArLockAndSettleFieldCheckPlugin_7", "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
            }
            // Totals are accumulated for every detail entry whatever the granularity, so the total
            // comparison at the end runs under both settings.
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("e_unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("e_unsettleamt"));
        }
        // 计划行遍历
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        // Same as the detail totals: an empty plan collection leaves both sums at zero.
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntrys) {
            Long entryId = planEntry.getLong("id");
            // 粒度为计划行时
            if (2 == arSettleParam) {
                // 计划行未结算金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, planEntry, "planpricetax",
                        "unplansettleamt", ResManager
                        .loadKDString("计划行分录未结算金额须同应收金额方向一致且不能大于应收金额。",
                                "FinArLockAndSettleFieldCheckPlugin_8", "mpscmm-msbd-datamanage"), errorInfo, billId,
                    entryId);
                // 计划行已结算金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, planEntry, "planpricetax",
                    "plansettledamt", ResManager
                        .loadKDString("计划行分录已结算金额须同应收金额方向一致且不能大于应收金额。",
                            "FinArLockAndSettleFieldCheckPlugin_9", "mpscmm-msbd-datamanage"), errorInfo, billId,
                    entryId);
                // 计划行（未结算金额+已结算金额）不等于应收金额。
                compare(billno, planEntry, "planpricetax",
                    "unplansettleamt", "plansettledamt",
                    ResManager
                        .loadKDString("计划行分录(未结算金额+已结算金额)不等于应收金额。", "FinArLockAndSettleFieldCheckPlugin_10",
                            "mpscmm-msbd-datamanage"),
                    errorInfo, billId, entryId);
                // 计划行未锁定金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, planEntry, "planpricetax",
                    "unplanlockamt", ResManager
                        .loadKDString("计划行分录未锁定金额须同应收金额方向一致且不能大于应收金额。",
                            "FinArLockAndSettleFieldCheckPlugin_11", "mpscmm-msbd-datamanage"), errorInfo, billId,
                    entryId);
                // 计划行已锁定金额须同应收金额方向一致且不能大于应收金额。
                compare(billno, planEntry, "planpricetax",
                    "planlockedamt", ResManager
                        .loadKDString("计划行分录已锁定金额须同应收金额方向一致且不能大于应收金额。",
                            "FinArLockAndSettleFieldCheckPlugin_12", "mpscmm-msbd-datamanage"), errorInfo, billId,
                    entryId);
                // 计划行(未锁定金额+已锁定金额)不等于应收金额。
                compare(billno, planEntry, "planpricetax",
                    "unplanlockamt", "planlockedamt",
                    ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应收金额。",
                            "FinArLockAndSettleFieldCheckPlugin_13",
                            "mpscmm-msbd-datamanage"),
                    errorInfo, billId, entryId);
                // 计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。
                compare(billno, planEntry, "planlockedamt",
                        "plansettledamt", ResManager
                                .loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。",
                                        "FinArLockAndSettleFieldCheckPlugin_14", "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
                // 计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。
                compare(billno, planEntry, "unplansettleamt",
                        "unplanlockamt", ResManager
                                .loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinArLockAndSettleFieldCheckPlugin_15",
                                        "mpscmm-msbd-datamanage"),
                        errorInfo, billId, entryId);
            }
            // Plan totals are also summed regardless of granularity, so they are comparable with
            // the detail totals.
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }

        // 物料明细未锁定金额合计与计划行未锁定金额合计不一致。
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            // Checks that the detail and plan totals agree within 0.1 and have the same sign.
            // Example: detail unlocked total 50 and plan total 50.11 give a gap of 0.11, which is
            // reported.
            compare(billno, detailEntryUnLockSum, planEntryUnLockSum, ResManager
                    .loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。",
                            "FinArLockAndSettleFieldCheckPlugin_16", "mpscmm-msbd-datamanage"), errorInfo, billId,
                    0L);
            // 物料明细未结算金额合计与计划行未结算金额合计不一致。
            compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager
                            .loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。",
                                    "FinArLockAndSettleFieldCheckPlugin_17", "mpscmm-msbd-datamanage"),
                    errorInfo, billId, 0L);
        }
    }

    /**
     * 比较同单据体不同字段之间的大小
     *
     * @param billno
     * @param bill
     * @param amountKey1
     * @param amountKey2
     * @param msg        提示信息内容
     * @param errorInfo
     */
    private void compare(String billno, DynamicObject bill, String amountKey1, String amountKey2, String msg,
                         List<OperateErrorInfo> errorInfo, Long billId, Long entryId) {
        // Treats amount1 as the limit and amount2 as the checked value. Values of the same sign
        // pass unless |amount2| exceeds |amount1| by at least 0.10. Values of opposite sign pass
        // only if |amount2| is at most 0.10.
        BigDecimal amount1 = bill.getBigDecimal(amountKey1);
        BigDecimal amount2 = bill.getBigDecimal(amountKey2);

        // A product of zero or more means same sign or either value is zero. Example: recamount 0
        // with settleamount 5 takes this branch, and the gap of 5 is reported.
        if (amount1.multiply(amount2).compareTo(BigDecimal.ZERO) >= 0) {
            // Only an overrun is checked: |amount2| smaller than or equal to |amount1| never
            // reports, however large the gap.
            if (amount1.abs().compareTo(amount2.abs()) < 0) {
                // 两金额属于同向时，校验金额大小
                if ((amount2.abs().subtract(amount1.abs())).abs().compareTo(BigDecimal.valueOf(0.10)) >= 0) {
                    errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billno));
                }
            }
        } else {
            // 两金额属于异向时，第二个金额的绝对值大于0.1即为异常
            if (amount2.abs().compareTo(BigDecimal.valueOf(0.10)) > 0) {
                // Here the tolerance is exclusive. Example: recamount 100 with unsettled -0.10
                // passes, while -0.11 is reported.
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billno));
            }
        }
    }

    /**
     * 比较同单据体不同字段之间的大小
     *
     * @param billno
     * @param bill
     * @param amountKey1
     * @param amountKey2
     * @param amountKey3
     * @param msg        提示信息内容
     * @param errorInfo
     */
    private void compare(String billno, DynamicObject bill, String amountKey1, String amountKey2, String amountKey3,
                         String msg, List<OperateErrorInfo> errorInfo, Long billId, Long entryId) {
        // Requires amount2 plus amount3 to equal amount1 exactly, with no tolerance. compareTo
        // ignores scale, so 100.00 equals 100. Example: 60 + 40 against 100 passes, while 60 +
        // 39.99 is reported.
        BigDecimal amount1 = bill.getBigDecimal(amountKey1);
        BigDecimal amount2 = bill.getBigDecimal(amountKey2);
        BigDecimal amount3 = bill.getBigDecimal(amountKey3);
        int compare = (amount2.add(amount3))
                .subtract(amount1).compareTo(BigDecimal.ZERO);
        if (compare != 0) {
            // The error name comes from the runtime class's simple name; msg, billId, entryId and
            // billno go to getExpMsg to build the entry.
            errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billno));
        }
    }

    /**
     * 校验金额大小
     *
     * @param billno
     * @param amount1
     * @param amount2
     * @param msg        提示信息内容
     * @param errorInfo
     * @param billId
     * @param entryId
     */
    private void compare(String billno, BigDecimal amount1, BigDecimal amount2, String msg,
                         List<OperateErrorInfo> errorInfo, Long billId, Long entryId) {
        // 绝对差值不能大于0.1
        BigDecimal subtract = amount1.abs().subtract(amount2.abs());
        // 两金额方向相反，或两金额绝对值之差的绝对值大于0.1时为异常
        if ((amount1.multiply(amount2).compareTo(BigDecimal.ZERO) < 0)
                || ((subtract).abs().subtract(new BigDecimal("0.1"))).compareTo(BigDecimal.ZERO) > 0) {
            // Reported when the signs differ, or when the absolute values differ by more than 0.1.
            // A zero on either side never counts as a sign mismatch. Example: 50 and 50.1 pass,
            // since 0.1 minus 0.1 is not above zero, but 50 and -50 are reported.
            errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billno));
        }
    }

}
