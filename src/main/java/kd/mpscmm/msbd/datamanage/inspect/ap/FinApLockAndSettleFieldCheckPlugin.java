/*
 * Checks payable bills for consistency between their amounts and their lock and settle amounts,
 * and returns one error record per mismatch. Before inspection it lists the header, detail-entry
 * and plan-entry fields the bills must carry. During inspection it first collects every bill's org
 * id and loads one accounting-view system parameter per org in a single batch. It then checks each
 * bill: a parameter of 1, also used when none is found, turns on per-row checks for detail
 * entries, and 2 turns them on for plan entries. The header and the detail-versus-plan totals are
 * compared only when the settle status is unsettle or settled.
 */
package kd.mpscmm.msbd.datamanage.inspect.ap;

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
 * @description：应付锁账结算相关字段校验
 */
public class FinApLockAndSettleFieldCheckPlugin extends AbstractDmfPlugin {
    private static final Log logger = LogFactory.getLog(FinApLockAndSettleFieldCheckPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // This list has to cover every key that checkLockAndSettleField and the batch loop read,
        // including org for org.id and the entry fields under detailentry and planentity, so a
        // check on a new field needs its key added here too.
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("pricetaxtotal");
        fieldKeys.add("unsettleamount");
        fieldKeys.add("settleamount");
        fieldKeys.add("settlestatus");
        fieldKeys.add("detailentry.e_pricetaxtotal");
        fieldKeys.add("detailentry.lockedamt");
        fieldKeys.add("detailentry.unlockamt");
        fieldKeys.add("detailentry.settledamt");
        fieldKeys.add("detailentry.unsettleamt");
        fieldKeys.add("planentity.planpricetax");
        fieldKeys.add("planentity.planlockedamt");
        fieldKeys.add("planentity.unplanlockamt");
        fieldKeys.add("planentity.plansettledamt");
        fieldKeys.add("planentity.unplansettleamt");

        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        // Sets the inspection data type to 0 on the shared option object; this class implements
        // the DynamicObject[] form of exeInspectUnitExtPlugin.
        inspectOptionInfo.setBizDataType(0);
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] args) {
        logger.info("FinApLockAndSettleFieldCheckPlugin:插件巡检执行开始时间：{}", FORMATTER.format(LocalDateTime.now()));
        // 保存数据错误的集合
        List<OperateErrorInfo> errorInfo = new ArrayList<>(10);
        // 获取这批次数据中所有业务实体的参数：key是业务实体id；value是该业务实体“以哪个单据为结算的基础”参数值
        Map<Long, Integer> apSettleParamMap = new HashMap<Long, Integer>(8);
        //1.取出所有org的ids,一次批量查询
        List<Long> orgIds = new ArrayList<>(10);
        // Org ids are gathered before any bill is checked so getApSettleParam can load parameters
        // for the whole batch in one call instead of once per bill; duplicate ids stay in the
        // list.
        for (DynamicObject bill : args) {
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
        }
        //2.查询业务实体应付锁账结算基础参数
        apSettleParamMap = getApSettleParam(orgIds);
        //3.循环巡检
        for (DynamicObject bill : args) {
            Long orgId = bill.getLong("org.id");
            int apSettleParam;
            // 3.1 遍历到当前数据的业务实体时没有找到对应的参数，默认为单据
            if (ObjectUtils.isEmpty(apSettleParamMap.get(orgId))) {
                // An org missing from the map falls back to 1, so its bills get the detail-entry
                // checks and skip the plan-entry ones.
                apSettleParam = 1;
            }else {
                apSettleParam = apSettleParamMap.get(orgId);
            }
            //3.2 单据数据锁结算校验
            checkLockAndSettleField(bill, apSettleParam, errorInfo);
        }
        logger.info("FinApLockAndSettleFieldCheckPlugin：本批次巡检执行结束时间：{}，数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());
        // The list is empty when every bill passes.
        return errorInfo;
    }

    private Map<Long,Integer> getApSettleParam(List<Long> orgPks){
        Map<Long,Integer> resultMap= new HashMap<>();
        AppParam appParam = new AppParam();
        // The app id and the accounting view type together decide which parameter set is loaded
        // for each org.
        appParam.setAppId("+HKZHSKFXOX");
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Map<String, Map<String, Object>> sysParamMap = SystemParamServiceHelper.loadBatchAppParameterByOrg(appParam, orgPks);
        sysParamMap.forEach((id,value)->{
            // checkLockAndSettleField only acts on the values 1 and 2; any other value skips both
            // per-row entry blocks, while the header and total checks still run.
            int result = Integer.parseInt(value.get("ap_003").toString());
            // The returned keys are org ids as strings, so they are turned back into Long to match
            // the lookup by bill.getLong("org.id").
            resultMap.put(Long.valueOf(id),result);
        });
        return resultMap;
    }

    /**
     * Results go into errorInfo rather than being returned; header and total errors carry entryId
     * 0, and row errors carry the row's own id.
     */
    private void checkLockAndSettleField(DynamicObject bill, int apSettleParam, List<OperateErrorInfo> errorInfo) {
        String billno = bill.getString("billno");
        Long billId=bill.getLong("id");
        String settleStatus = bill.getString("settlestatus");
        // 单据头校验
        // 结算状态为未结算或已结算时才对比结算金额
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            // 单据头未结算金额、金额方向
            compare(billno, bill, "pricetaxtotal", "unsettleamount",
                    ResManager.loadKDString("单据头未结算金额须同应付金额方向一致且不能大于应付金额。",
                            "FinApLockAndSettleFieldCheckPlugin_0", "mpscmm-msbd-datamanage"),
                    errorInfo,billId,0L);
            // 单据头已结算金额、金额方向
            compare(billno, bill, "pricetaxtotal", "settleamount",
                    ResManager.loadKDString("单据头已结算金额须同应付金额方向一致且不能大于应付金额。",
                            "FinApLockAndSettleFieldCheckPlugin_1", "mpscmm-msbd-datamanage"),
                    errorInfo,billId,0L);
        }

        // 明细分录校验
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
        // 明细未锁定合计
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        // 明细未结算合计
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        // Every detail row is summed whatever the parameter is, because the totals compared at the
        // end need all rows even when the per-row checks are skipped.
        for (DynamicObject detailEntry : detailEntrys) {
            Long entryId = detailEntry.getLong("id");
            // With parameter 1 each detail row must split e_pricetaxtotal into unsettled plus
            // settled and into unlocked plus locked, with each part no larger than the total and
            // of the same sign.
            if (1==apSettleParam) {
                // 明细分录未结算金额、金额方向
                compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt",
                        ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_2", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 明细分录已结算金额、金额方向
                compare(billno, detailEntry, "e_pricetaxtotal", "settledamt",
                        ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_3", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 明细未结算金额+已结算金额=应付
                compare(billno, detailEntry, "e_pricetaxtotal", "unsettleamt", "settledamt",
                        ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_4", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 明细分录未锁定金额、金额方向
                compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt",
                        ResManager.loadKDString("明细分录未锁定金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_5", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 明细分录已锁定金额、金额方向
                compare(billno, detailEntry, "e_pricetaxtotal", "lockedamt",
                        ResManager.loadKDString("明细分录已锁定金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_6", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 明细未锁定金额+已锁定金额=应付金额
                compare(billno, detailEntry, "e_pricetaxtotal", "unlockamt", "lockedamt",
                        ResManager.loadKDString("明细分录(未锁定金额+已锁定金额)不等于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_7", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
            }
            // 累加明细未锁定金额、未结算金额，后续与计划行合计值校验
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("unlockamt"));
            // These two sums are later compared with the matching plan-row sums, within a 0.1
            // tolerance.
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("unsettleamt"));
        }

        // 计划行分录校验
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        // 计划行未锁定金额
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        // 计划行未结算金额
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntrys) {
            Long entryId = planEntry.getLong("id");
            // With parameter 2 plan rows get the same six checks against planpricetax, plus two
            // cross checks. Settled must not exceed locked, and unlocked must not exceed unsettled
            // in absolute value, because in each pair the second argument is the one held to the
            // smaller bound.
            if (2==apSettleParam) {
                // 计划行分录未结算金额、金额方向
                compare(billno, planEntry, "planpricetax", "unplansettleamt",
                        ResManager.loadKDString("计划行分录未结算金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_8", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 计划行分录已结算金额、金额方向
                compare(billno, planEntry, "planpricetax", "plansettledamt",
                        ResManager.loadKDString("计划行分录已结算金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_9", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 计划行分录未结算金额+已结算金额=应付
                compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt",
                        ResManager.loadKDString("计划行分录(未结算金额+已结算金额)不等于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_10", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 计划行分录未锁定金额、金额方向
                compare(billno, planEntry, "planpricetax", "unplanlockamt",
                        ResManager.loadKDString("计划行分录未锁定金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_11", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 计划行分录已锁定金额、金额方向
                compare(billno, planEntry, "planpricetax", "planlockedamt",
                        ResManager.loadKDString("计划行分录已锁定金额须同应付金额方向一致且不能大于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_12", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 计划行分录未锁定金额+已锁定金额=应付金额
                compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt",
                        ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应付金额。",
                                "FinApLockAndSettleFieldCheckPlugin_13", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 已结算金额须同已锁定金额方向一致且不能大于已锁定金额
                compare(billno, planEntry, "planlockedamt", "plansettledamt",
                        ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。",
                                "FinApLockAndSettleFieldCheckPlugin_14", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
                // 未结算金额须同未锁定金额方向一致且不能小于未锁定金额
                compare(billno, planEntry, "unplansettleamt", "unplanlockamt",
                        ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。",
                                "FinApLockAndSettleFieldCheckPlugin_15", "mpscmm-msbd-datamanage"),
                        errorInfo,billId,entryId);
            }
            // 累加计划行未锁定金额、未结算金额，与明细合计对比
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            // Plan rows are also summed for every parameter value, mirroring the detail loop.
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }
        // 结算状态为未结算或已结算时，才比较物料明细与计划行的未结算金额和未锁定金额合计
        if ("unsettle".equals(settleStatus)||"settled".equals(settleStatus)) {
            // 明细未锁定金额合计对比计划行未锁定金额合计
            compare(billno, detailEntryUnLockSum, planEntryUnLockSum,
                    ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。",
                            "FinApLockAndSettleFieldCheckPlugin_16", "mpscmm-msbd-datamanage"),
                    errorInfo,billId,0L);
            // 明细未结算金额合计对比计划行未结算金额合计
            compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum,
                    ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。",
                            "FinApLockAndSettleFieldCheckPlugin_17", "mpscmm-msbd-datamanage"),
                    errorInfo,billId,0L);
        }
    }

    /**
     * 比较同一单据的两个字段
     */
    private void compare(String billNo, DynamicObject bill, String amountKey1, String amountKey2,
                         String msg,List<OperateErrorInfo> errorInfo, Long billId,Long entryId) {
        // Amount2 must not exceed amount1 in size or point the other way. For example, with
        // amount1 100: amount2 100.05 passes (excess below 0.1), 100.2 fails, -0.05 passes
        // (opposite sign but at most 0.1), and -5 fails. A zero on either side makes the product
        // zero, so only the size rule applies.
        BigDecimal amount1 = bill.getBigDecimal(amountKey1);
        BigDecimal amount2 = bill.getBigDecimal(amountKey2);

        // 金额。方向校验。判断同方向或某个值为0
        if (amount1.multiply(amount2).compareTo(BigDecimal.ZERO) >= 0) {
            // 金额2的绝对值大于金额1的绝对值，且差额不小于0.1认为不一致(非方向原因)
            if(amount1.abs().compareTo(amount2.abs())<0&&amount2.abs().subtract(amount1.abs()).abs().compareTo(BigDecimal.valueOf(0.1))>=0) {
                // The error records the simple class name, the message, the bill id, the entry id
                // and the bill number.
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billNo));
            }
        } else if (amount2.abs().compareTo(BigDecimal.valueOf(0.1)) > 0){
            // 两个值异方向校验,金额2绝对值不大于0.1认为正常
             errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billNo));
        }
    }

    /**
     * 比较同一单据的三个字段，校验金额1=金额2+金额3
     */
    private void compare(String billNo, DynamicObject bill, String amountKey1, String amountKey2, String amountKey3,
                         String msg, List<OperateErrorInfo> errorInfo, Long billId,Long entryId) {
        BigDecimal amount1 = bill.getBigDecimal(amountKey1);
        BigDecimal amount2 = bill.getBigDecimal(amountKey2);
        BigDecimal amount3 = bill.getBigDecimal(amountKey3);
        // This check needs an exact match with no tolerance, unlike the two-field checks: for
        // example, total 100 with 60 unsettled and 40 settled passes, but 40.01 settled fails.
        if(amount2.add(amount3).subtract(amount1).compareTo(BigDecimal.ZERO) != 0){
            errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billNo));
        }
    }

    /**
     * 比较两个金额
     */
    private void compare(String billNo, BigDecimal amount1, BigDecimal amount2, String msg,
                         List<OperateErrorInfo> errorInfo, Long billId, Long entryId) {
        // 金额。方向不一致或绝对值差额大于0.1
        BigDecimal subtract = amount1.abs().subtract(amount2.abs());
        // An error is raised when the signs differ or the sizes differ by more than 0.1. For
        // example, 50 against 50.1 gives a difference of 0.1, and 0.1 minus 0.1 is not above zero,
        // so it passes; 50 against 50.2 fails, and so does 50 against -50.
        if(amount1.multiply(amount2).compareTo(BigDecimal.ZERO)<0 || subtract.abs().subtract(new BigDecimal("0.1")).compareTo(BigDecimal.ZERO)>0) {
            errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, billId, entryId, billNo));
        }
    }

}
