/*
 * Inspects transfer bills (pm_transferbill) for the VMI settlement virtual bills linked downstream
 * of their entries, returning error infos keyed by transfer bill id and bill number.
 * exeInspectUnitExtPlugin groups entry rows by srcbillform and splits each group into
 * inner-transaction and other entries. checkTargetBill then loads all their downstream link rows
 * in one tracker call. Inner entries need audited purchase-in bills; other entries need
 * purchase-in bills and bills of the srcbillform entity, in equal counts and audited. The fields
 * invEntity, purInTableId and the display names hold batch and group state, so checkTargetBill
 * must set them before a group's checks.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.vmi;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 对物权转移单生成的VMI结算虚单的有效性和完整性进行巡检，
 * 按转移单分录逐行检查下游虚单是否存在、是否成对、是否为已审核状态，
 * 并将物权转移单据编号记录在错误信息中。
 */
public class VMISettleInspectPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(VMISettleInspectPlugin.class);
    // 物权转移单
    private static final String ENTITY_TRANSFERBILL = "pm_transferbill";
    // 采购入库单
    private static final String ENTITY_PURINBILL = "im_purinbill";
    /**
     * Used as the entry key for the transfer bill, the purchase-in bill and the srcbillform entity
     * alike, both for tracking links and for loading table definitions.
     */
    private static final String ENTRY_NO = "billentry";

    /**
     * Set once per batch in exeInspectUnitExtPlugin and read by checkTargetIsCouple when an
     * entry's purchase-in side is the one that exists.
     */
    private String purInBillDisplayName ;

    /**
     * Overwritten by checkTargetBill for each srcbillform group; getHasNotAuditsEntryId and
     * VirtualBillMapping.getSingleBillType read it, so groups must be checked one at a time.
     */
    private String invEntity;
    private String invBillDisplayName ;

    /**
     * Table id of the purchase-in bill entry, reset per group in checkTargetBill and compared
     * against each tracked row's target table id to pick out purchase-in targets.
     */
    private Long purInTableId ;

    /**
     * Requesting billentry.id makes each dataset row one entry, so a bill with three entries
     * arrives as three rows sharing the same id and billno.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Collections.addAll(e.getFieldKeys(), "id", "billno", "isintertransaction", "srcbillform", "billentry.id");
    }

    @Override
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        // A null option is left untouched, so no data type or entry symbol is set in that case.
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBizDataType(2); // 单据
            inspectOptionInfo.setBillEntrySympol(null); // 不指定分录
        }
    }

    /**
     * @description: 抽取数据执行巡检
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {
        logger.info("VMISettleInspectPlugin:插件巡检执行开始时间：{}", FORMATTER.format(LocalDateTime.now()));
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        // Keyed by srcbillform, whose value later serves as the entity number of the
        // inventory-side virtual bill; rows with the same srcbillform share one TranserBillInfo.
        Map<String, TranserBillInfo> groupBySrcBillForm = new HashMap<>(10);
        for (Row row : dataSet) {
            String srcbillform = row.getString("srcbillform");

            // Rows without a source form are not inspected at all and produce no errors.
            if (StringUtils.isEmpty(srcbillform)) {
                continue;
            }
            TranserBillInfo transerBillInfo = groupBySrcBillForm.get(srcbillform);
            if (transerBillInfo == null){
                transerBillInfo = new TranserBillInfo();
            }

            String billNo = row.getString("billno");
            Long id = row.getLong("id");
            // Repeated rows of the same bill simply overwrite the same id-to-number pair.
            transerBillInfo.addBillIdAndBillNo(id,billNo);

            Long entryId = row.getLong("billentry.id");
            Boolean isinnerdeal = row.getBoolean("isintertransaction");

            // The flag sends the entry to one of two maps; only the non-inner map is later checked
            // for inventory bills and pairing.
            if (isinnerdeal){
                transerBillInfo.addInnerDealEntryIdAndBillId(entryId,id);
            }else {
                transerBillInfo.addIsNotInnerDealEntryIdAndBillId(entryId,id);
            }
            // Needed for a newly created info; for an existing one it stores the same object
            // again.
            groupBySrcBillForm.put(srcbillform, transerBillInfo);
        }

        // When CommonUtils.isNull reports the grouping empty, the metadata lookup and tracker
        // calls are skipped.
        if (CommonUtils.isNull(groupBySrcBillForm)) {
            return errorInfos;
        }

        // Loaded once for the whole batch, before any group is checked, because the pairing
        // message in checkTargetIsCouple depends on it.
        purInBillDisplayName = MetadataServiceHelper.getDataEntityType(ENTITY_PURINBILL).getDisplayName().toString();

        // Groups run sequentially; each call replaces invEntity and purInTableId before its own
        // checks.
        groupBySrcBillForm.entrySet().forEach(entry -> errorInfos.addAll(checkTargetBill(entry.getKey(), entry.getValue())));

        logger.info("VMISettleInspectPlugin:本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfos.size());
        return errorInfos;
    }

    /**
     * Returns errors for one srcbillform group; an empty source form yields no errors. The inner
     * and non-inner checks share the same list of tracked rows.
     */
    private List<OperateErrorInfo> checkTargetBill(String srcEntity, TranserBillInfo transerBillInfo) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        if (StringUtils.isEmpty(srcEntity)) {
            return errorInfos;
        }
        // Must precede the checks, since the audit check and VirtualBillMapping read this field
        // rather than the parameter.
        invEntity = srcEntity;
        // 内外部交易转移单分录id和单据id
        Map<Long, Long> allEntryIdANdBillId = new HashMap<>(10);
        Map<Long, Long> innerDealEntryIdAndBillId = transerBillInfo.getInnerDealEntryIdAndBillId();
        Map<Long, Long> isNotInnerDealEntryIdAndBillId = transerBillInfo.getIsNotInnerDealEntryIdAndBillId();
        allEntryIdANdBillId.putAll(innerDealEntryIdAndBillId);
        // A separate copy is merged here because checkInnerDealData later removes keys from the
        // inner map in place.
        allEntryIdANdBillId.putAll(isNotInnerDealEntryIdAndBillId);
        // 获取下游的结算单据行
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(
                ENTITY_TRANSFERBILL,ENTRY_NO,
                allEntryIdANdBillId.values().toArray(new Long[0]), allEntryIdANdBillId.keySet().toArray(new Long[0]),
                getBFTrackerOperateOption());
        // With no tracker result the group reports nothing, not even missing virtual bills.
        if (bfRows == null){
            return errorInfos;
        }
        TableDefine purInTableDefine = ConvertMetaServiceHelper.loadTableDefine(ENTITY_PURINBILL, ENTRY_NO);
        // Set here, before both checks, because checkInnerDealData and getTargetBillMapping
        // compare target table ids against it.
        purInTableId = purInTableDefine.getTableId();

        // 匹配内部交易事务转移单与结算单据
        errorInfos.addAll(checkInnerDealData(innerDealEntryIdAndBillId,transerBillInfo.billIdAndBillNo, bfRows));
        // 匹配非内部交易事务转移单与结算单据
        errorInfos.addAll(checkIsNotInnerDealData(srcEntity,isNotInnerDealEntryIdAndBillId, transerBillInfo.getBillIdAndBillNo(), bfRows));
        return errorInfos;
    }

    /**
     * Builds, for each inner entry, the set of purchase-in bills linked below it, then reports
     * entries whose linked bills are not all audited and entries with no purchase-in bill at all.
     * It removes matched keys from the passed map, which is the TranserBillInfo's own inner map.
     */
    private List<OperateErrorInfo> checkInnerDealData(  Map<Long, Long> innerDealEntryIdAndBillId,
                                                        Map<Long, String> billIdAndBillNo, List<BFRow> innderBfRows) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        if (CommonUtils.isNull(innerDealEntryIdAndBillId) || innderBfRows == null){
            return errorInfos;
        }
        // <transferBillEntrySrcId,tarBillId>,根据分录id找到目标单据id
        HashMap<Long, Set<Long>> sEntryIdAndTBillIds = new HashMap<>(10);
        // Kept apart from the map above because getTargetIsNotAuditSEntryIdMap deletes keys from
        // that map in place.
        Set<Long> hasTargetBillSrcEntryIds = new HashSet<>(10);
        for (BFRow bfRow : innderBfRows){
            BFRowId tId = bfRow.getId();
            BFRowId sId = bfRow.getSId();
            Long tTableId = tId.getTableId();
            //不是采购入库单
            if (!purInTableId.equals(tTableId)){
                continue;
            }
            Long sEntryId = sId.getEntryId();
            Long tBillId = tId.getBillId();
            Long sBillId = innerDealEntryIdAndBillId.get(sEntryId);
            // A null lookup means the tracked row belongs to a non-inner entry of the same group,
            // since the tracker call covered both kinds.
            if (sBillId != null){
                sEntryIdAndTBillIds.computeIfAbsent(sEntryId, k -> new HashSet<>()).add(tBillId);
                hasTargetBillSrcEntryIds.add(sEntryId);
            }
        }

        // 判断虚拟单据状态
        if (sEntryIdAndTBillIds.size() > 0) {
            // The returned map holds only entries with at least one purchase-in bill not in status
            // C.
            HashMap<Long, Set<Long>> targetIsNotAuditSrcBillMap = getTargetIsNotAuditSEntryIdMap(sEntryIdAndTBillIds ,ENTITY_PURINBILL);
            for (Long sEntryId : targetIsNotAuditSrcBillMap.keySet()){
                Long sBillId = innerDealEntryIdAndBillId.get(sEntryId);
                if (sBillId != null){
                    // One message per entry, so a bill with two such entries gets two identical
                    // messages.
                    errorInfos.add(getExpMsg(
                            getClass().getName(),
                            ResManager.loadKDString("物权转移单存在下游虚单不是已审核状态，请到“VMI采购结算>结算记录”中查看原因并重试。",
                                    "VMISettleInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), sBillId, sBillId, billIdAndBillNo.get(sBillId))
                    );
                }
            }
        }
        // 存在没有生成采购入库虚单的分录
        if (hasTargetBillSrcEntryIds.size() != innerDealEntryIdAndBillId.size()) {
            // 移除所有匹配的源单分录ID
            innerDealEntryIdAndBillId.keySet().removeAll(hasTargetBillSrcEntryIds);

            // Example: three inner entries, two with purchase-in links; sizes differ (2 vs 3),
            // removal leaves one entry, and one message is raised for its bill.
            if (innerDealEntryIdAndBillId.size() > 0) {
                innerDealEntryIdAndBillId.values().forEach(sBillId ->
                        errorInfos.add(getExpMsg(
                                getClass().getName(),
                                ResManager.loadKDString("物权转移单生成的结算虚单已不存在，请到“VMI采购结算>结算记录”中查看。",
                                        "VMISettleInspectPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), sBillId, sBillId, billIdAndBillNo.get(sBillId))
                ));
            }
        }
        innerDealEntryIdAndBillId = null;
        return errorInfos;
    }

    /**
     * The parameter shadows the field but carries the same value, because checkTargetBill passes
     * srcEntity after storing it in invEntity.
     */
    private List<OperateErrorInfo> checkIsNotInnerDealData(String invEntity, Map<Long, Long> isNotInnerDealEntryIdAndBillId, Map<Long, String> billIdAndBillNo, List<BFRow> isNotInnerBfRows) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        if (CommonUtils.isNull(isNotInnerDealEntryIdAndBillId) || isNotInnerBfRows == null) {
            return errorInfos;
        }

        // Must be set before checkTargetIsCouple, which names the inventory side with this display
        // name.
        invBillDisplayName = MetadataServiceHelper.getDataEntityType(invEntity).getDisplayName().toString();
        TableDefine invTableDefine = ConvertMetaServiceHelper.loadTableDefine(invEntity, ENTRY_NO);

        // <转移单分录id，虚拟单据id对象>
        Map<Long, VirtualBillMapping> sEntryIdAndVirtualBillMap = getTargetBillMapping(invTableDefine,isNotInnerDealEntryIdAndBillId, billIdAndBillNo, isNotInnerBfRows);
        isNotInnerBfRows = null;
        // 没有任何下游虚单的分录
        isNotInnerDealEntryIdAndBillId.forEach((sEntryId, sBillId) -> {
            // Such an entry gets the missing message here and is skipped by the pairing and audit
            // checks, which iterate only the mapping.
            if (!sEntryIdAndVirtualBillMap.containsKey(sEntryId)) {
                errorInfos.add(getExpMsg(
                        getClass().getName(),
                        ResManager.loadKDString("物权转移单生成的结算虚单已不存在，请到“VMI采购结算>结算记录”中查看。",
                                "VMISettleInspectPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), sBillId, sBillId, billIdAndBillNo.get(sBillId))
                );
            }
        });

        // 判断每一行生成的结算虚单是否成对
        errorInfos.addAll(checkTargetIsCouple(sEntryIdAndVirtualBillMap,isNotInnerDealEntryIdAndBillId, billIdAndBillNo));
        // 判断虚拟单据是否不为已审核状态
        errorInfos.addAll(checkTargetIsAudit(sEntryIdAndVirtualBillMap,isNotInnerDealEntryIdAndBillId, billIdAndBillNo));
        return errorInfos;
    }

    // 判断虚拟单据是否不为已审核状态
    private List<OperateErrorInfo> checkTargetIsAudit(  Map<Long, VirtualBillMapping> sEntryIdAndVirtualBillMap,
                                                        Map<Long, Long> isNotInnerDealEntryIdAndBillId,
                                                        Map<Long, String> billIdAndBillNo) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();

        Set<Long> allHasIsNotAuditsEntryIds = new HashSet<>(10);
        // 判断是否已审核
        allHasIsNotAuditsEntryIds.addAll(getHasNotAuditsEntryId(sEntryIdAndVirtualBillMap,ENTITY_PURINBILL));
        allHasIsNotAuditsEntryIds.addAll(getHasNotAuditsEntryId(sEntryIdAndVirtualBillMap,invEntity));
        sEntryIdAndVirtualBillMap = null;

        Set<Long> allHasIsNotAuditsBillIds = new HashSet<>(10);
        allHasIsNotAuditsEntryIds.forEach(sEntryId -> {
            Long sBillId = isNotInnerDealEntryIdAndBillId.get(sEntryId);
            if (sBillId != null){
                allHasIsNotAuditsBillIds.add(sBillId);
            }
        });

        if (!allHasIsNotAuditsBillIds.isEmpty()){
            allHasIsNotAuditsBillIds.forEach(sBillId -> {
                errorInfos.add(getExpMsg(
                        getClass().getName(),
                        ResManager.loadKDString("物权转移单存在下游虚单不是已审核状态，请到“VMI采购结算>结算记录”中查看原因并重试。",
                                "VMISettleInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), sBillId, sBillId, billIdAndBillNo.get(sBillId))
                );
            });
        }
        return errorInfos;
    }

    /**
     * Collects the entries' bill sets of the chosen type, skipping entries without that type, and
     * returns the entries with any unaudited bill of that type. An entity matching neither type
     * returns the empty result.
     */
    private Set<Long> getHasNotAuditsEntryId( Map<Long, VirtualBillMapping> sEntryIdAndVirtualBillMap,
                                              String entity) {
        Set<Long> result = new HashSet<>(10);
        HashMap<Long, Set<Long>> sEntryIdAndTBillId = new HashMap<>(10);
        if (invEntity.equals(entity)){
            sEntryIdAndVirtualBillMap.entrySet().forEach(entry -> {
                HashSet<Long> invBillIds = entry.getValue().getInvBillIds();
                if (invBillIds == null || invBillIds.size() == 0){
                    return;
                }
                sEntryIdAndTBillId.put(entry.getKey(), invBillIds);
            });
            // With an empty collected map the callee runs no query and returns it empty.
            return getTargetIsNotAuditSEntryIdMap(sEntryIdAndTBillId,invEntity).keySet();
        }
        if (ENTITY_PURINBILL.equals(entity)){
            sEntryIdAndVirtualBillMap.entrySet().forEach(entry -> {
                HashSet<Long> purInBillIds = entry.getValue().getPurInBillIds();
                if (purInBillIds == null || purInBillIds.size() == 0){
                    return;
                }
                sEntryIdAndTBillId.put(entry.getKey(), purInBillIds);
            });
            return getTargetIsNotAuditSEntryIdMap(sEntryIdAndTBillId,ENTITY_PURINBILL).keySet();
        }
        return result;
    }

    // 不是成双的提示
    private List<OperateErrorInfo> checkTargetIsCouple(Map<Long, VirtualBillMapping> sEntryIdAndVirtualBillMap,
                                                       Map<Long, Long> isNotInnerDealEntryIdAndBillId,
                                                       Map<Long, String> billIdAndBillNo) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        for (Map.Entry<Long, VirtualBillMapping> entry :sEntryIdAndVirtualBillMap.entrySet()){
            VirtualBillMapping virtualBillMapping =  entry.getValue();
            if (virtualBillMapping.isCouple()){
                continue;
            }
            Long sEntryId = entry.getKey();
            Long sBillId = isNotInnerDealEntryIdAndBillId.get(sEntryId);
            String singleBillType = virtualBillMapping.getSingleBillType();
            // Skips entries whose counts turn out equal, where getSingleBillType returns null, and
            // entries not found in the non-inner map.
            if (sBillId == null || singleBillType == null){
                continue;
            }
            String entityDisplayName = ENTITY_PURINBILL.equals(singleBillType) ? invBillDisplayName : purInBillDisplayName;
            errorInfos.add(getExpMsg(
                    getClass().getName(),
                    String.format(ResManager.loadKDString("物权转移单只生成%1$s虚单，请到“VMI采购结算>结算记录”中查看原因。",
                            "VMISettleInspectPlugin_2", "mpscmm-msbd-datamanage", new Object[0]), entityDisplayName), sBillId, sBillId, billIdAndBillNo.get(sBillId))
            );
        }
        return errorInfos;
    }

    /**
     * Sorts each tracked row by its target table into the inventory or purchase-in set of its
     * source entry; rows of inner entries or of other tables are dropped.
     */
    private Map<Long, VirtualBillMapping> getTargetBillMapping(TableDefine invTableDefine,
                                                               Map<Long, Long> isNotInnerDealEntryIdAndBillId,
                                                               Map<Long, String> billIdAndBillNo,
                                                               List<BFRow> isNotInnerBfRows) {
        Map<Long, VirtualBillMapping> sEntryIdAndVirBillId = new HashMap<>(10);
        Long invTableId = invTableDefine.getTableId();
        for (BFRow bfRow : isNotInnerBfRows){
            BFRowId tId = bfRow.getId();
            BFRowId sId = bfRow.getSId();
            Long tableId = tId.getTableId();
            Long sEntryId = sId.getEntryId();
            Long tBillId = tId.getBillId();
            Long sBillId = isNotInnerDealEntryIdAndBillId.get(sEntryId);
            // The inventory table is tested first and continue skips the purchase-in test, so a
            // row is counted on one side only.
            if (tableId.equals(invTableId) && sBillId != null){
                VirtualBillMapping virtualBillMapping = sEntryIdAndVirBillId.get(sEntryId);
                if (virtualBillMapping == null){
                    virtualBillMapping = new VirtualBillMapping();
                }
                virtualBillMapping.addInvBillId(tBillId);
                // Putting back is needed when the mapping was just created; otherwise it stores
                // the same object.
                sEntryIdAndVirBillId.put(sEntryId,virtualBillMapping);
                continue;
            }
            if (tableId.equals(purInTableId) && sBillId != null){
                VirtualBillMapping virtualBillMapping = sEntryIdAndVirBillId.get(sEntryId);
                if (virtualBillMapping == null){
                    virtualBillMapping = new VirtualBillMapping();
                }
                virtualBillMapping.addPurInBillId(tBillId);
                sEntryIdAndVirBillId.put(sEntryId,virtualBillMapping);
            }
        }
        return sEntryIdAndVirBillId;
    }

    /**
     * Removes, in place, entries whose linked bills all have billstatus C, and returns that same
     * map, so entries left have at least one bill outside C. Example: entry 1 linked to {10,11},
     * entry 2 to {12}, C bills {10,12}; only entry 1 remains.
     */
    private HashMap<Long, Set<Long>> getTargetIsNotAuditSEntryIdMap(HashMap<Long, Set<Long>> sEntryIdAndTBillIds,
                                                                    String entityNo) {
        if (sEntryIdAndTBillIds.size() > 0) {
            Set<Long> billIds = new HashSet<>(10);
            sEntryIdAndTBillIds.entrySet().forEach(entry -> {
                if (entry.getValue() != null) {
                    billIds.addAll(entry.getValue());
                }
            });
            DynamicObjectCollection tarBillCol = QueryServiceHelper.query(entityNo, "id", new QFilter[]{
                    new QFilter("id", "in", billIds), new QFilter("billstatus", "=", "C")});
            // If none of the bills is in status C, every entry is kept unchanged as unaudited.
            if (tarBillCol.isEmpty()) {
                return sEntryIdAndTBillIds;
            }
            List<Long> auditTBillIds = new ArrayList<>(10);
            tarBillCol.forEach(bill -> {
                auditTBillIds.add((Long) bill.get("id"));
            });
            Iterator<Map.Entry<Long, Set<Long>>> iterator = sEntryIdAndTBillIds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Set<Long>> next = iterator.next();
                Set<Long> tarBillIds = next.getValue();
                // Entries without linked bills are dropped here, but only when at least one bill
                // was in status C.
                if (tarBillIds == null || tarBillIds.isEmpty()){
                    iterator.remove();
                    continue;
                }
                // Works on a copy because the sets may be a VirtualBillMapping's own, which must
                // stay intact for the other checks.
                ArrayList<Long> tarBillIdList = new ArrayList<>(tarBillIds);
                tarBillIdList.removeAll(auditTBillIds);
                if (tarBillIdList.isEmpty()){
                    iterator.remove();
                }
            }
        }
        return sEntryIdAndTBillIds;
    }

    /**
     * Per-source-form accumulator filled row by row: entry-to-bill maps split by the
     * inner-transaction flag, plus bill numbers used in every error message.
     */
    static class TranserBillInfo{

        private Map<Long, Long> innerDealEntryIdAndBillId = new HashMap<>(10);
        private Map<Long, Long> isNotInnerDealEntryIdAndBillId = new HashMap<>(10);
        private Map<Long, String> billIdAndBillNo = new HashMap<>(10);

        public TranserBillInfo(){};
        public Map<Long, Long> getInnerDealEntryIdAndBillId() {
            return innerDealEntryIdAndBillId;
        }
        public Map<Long, Long> getIsNotInnerDealEntryIdAndBillId() {
            return isNotInnerDealEntryIdAndBillId;
        }
        public Map<Long, String> getBillIdAndBillNo() {
            return billIdAndBillNo;
        }
        public void addInnerDealEntryIdAndBillId(Long innerEntryId, Long innerBillId) {
            this.innerDealEntryIdAndBillId.put(innerEntryId,innerBillId);
        }
        public void addIsNotInnerDealEntryIdAndBillId(Long isNotInnerEntryId, Long isNotInnerBillId) {
            this.isNotInnerDealEntryIdAndBillId.put(isNotInnerEntryId,isNotInnerBillId);
        }
        public void addBillIdAndBillNo(Long billId,String billNo){
            this.billIdAndBillNo.put(billId,billNo);
        }
    }
    //  一个转移单分录对应生成的虚单
    class VirtualBillMapping{
        /**
         * Each set stays null until a bill of that type is added, and null means no virtual bill
         * of that type was linked.
         */
        HashSet<Long> invBillIds;
        HashSet<Long> purInBillIds;
        public VirtualBillMapping(){}

        public void addInvBillId(Long invBillId){
            if (invBillIds == null){
               invBillIds = new HashSet<>(5);
            }
            invBillIds.add(invBillId);
        }
        public void addPurInBillId(Long purInBillId){
            if (purInBillIds == null){
                purInBillIds =  new HashSet<>(5);
            }
            purInBillIds.add(purInBillId);
        }

        public HashSet<Long> getInvBillIds() {
            return invBillIds;
        }

        public HashSet<Long> getPurInBillIds() {
            return purInBillIds;
        }

        // 是否成对的
        public boolean isCouple(){
            // Compares counts only, not which bills: one of each type counts as a couple, while a
            // missing side never does.
            if (purInBillIds != null && invBillIds != null && purInBillIds.size() == invBillIds.size()){
                return true;
            }
            return false;
        }

        /**
         * Names the side that is missing or has fewer bills, using the invEntity field; equal
         * non-null counts give null.
         */
        public String getSingleBillType(){
            if (purInBillIds == null){
                return ENTITY_PURINBILL;
            }
            if (invBillIds == null){
                return invEntity;
            }
            if (invBillIds.size() > purInBillIds.size()){
                return ENTITY_PURINBILL;
            }
            if (invBillIds.size() < purInBillIds.size()){
                return invEntity;
            }
            return null;
        }
    }
    /**
     * A new option per call, passed to loadTargetRowIds in checkTargetBill with
     * botp_track_only_dirt_link set to true.
     */
    private OperateOption getBFTrackerOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", Boolean.TRUE.toString());
        return option;
    }

}
