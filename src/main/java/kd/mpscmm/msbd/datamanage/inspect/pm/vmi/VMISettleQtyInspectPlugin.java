package kd.mpscmm.msbd.datamanage.inspect.pm.vmi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * @description VMI: Check the physical warehouse sent to the virtual warehouse quantity consistent: physical transfer order quantity = upstream consumption document quantity = repository virtual document quantity
 */

public class VMISettleQtyInspectPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(VMISettleQtyInspectPlugin.class);
    private static final String ENTITY_TRANSFERBILL = "pm_transferbill";
    private static final String ENTITY_PURINBILL = "im_purinbill";

    /**
     * @description Query the field with the smallest granularity required by the current element
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields are requested down to entry level, so each inspected row is one transfer bill
        // entry.
        Collections.addAll(e.getFieldKeys(),
                "id", "billno", "isintertransaction", "srcbillform",
                "billentry.id", "billentry.baseqty", "billentry.joinbaseqty",
                "billentry.settlestatus");
    }

    /**
     * @description Inspection data starts group by and other operations, both for the entire entity attribute, and for the inspection set of common personalization
     */
    @Override
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        // A null option is left untouched.
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBizDataType(2);
            inspectOptionInfo.setBillEntrySympol(null);
        }
    }

    /**
    * @description  Check the quantity data of the inspection unit
     * 1. first check whether the source document quantity is equal to the quantity of the physical transfer document;
     * 2. Second check whether the quantity of the physical transfer document is equal to the quantity of all self-link inventory virtual documents;
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        Map<String, Map<Long, TransferBillInfo>> groupBySrcBillForm = groupBySrcForm(dataSet);
        // No groupable rows means nothing to check, so the result is an empty list.
        if (CommonUtils.isNull(groupBySrcBillForm)) return errorInfos;

        Map<String, BillInfo> billInfoMap = buildBillInfo(groupBySrcBillForm.keySet());
        BillInfo transferBillMetaInfo = getBillInfo(ENTITY_TRANSFERBILL, "billentry");
        // The transfer bill table id is needed by every check, so missing metadata stops the
        // inspection.
        if (transferBillMetaInfo == null)
            throw new KDBizException(ResManager.loadKDString("获取单据信息出错，请检查。", "VMISettleQtyInspectPlugin_0", "mpscmm-msbd-datamanage"));

        BillInfo purInMetaInfo = getBillInfo(ENTITY_PURINBILL, "billentry");
        List<BFRow> transferTargetBFRows = null;
        // Without inbound bill metadata, the inbound comparison is skipped and the other checks
        // still run.
        if (purInMetaInfo != null) {

            Set<Long> transferBillIds = getTransferBillIds(groupBySrcBillForm);

            if (!transferBillIds.isEmpty()) {
                // The tracker rows are loaded once here, for the status-C bills only, and reused
                // by the inbound check below. The inventory check further down passes null and so
                // loads its own rows.
                transferTargetBFRows = BFTrackerServiceHelper.loadTargetRowIds(ENTITY_TRANSFERBILL, transferBillIds.toArray(new Long[0]), getBFTrackerOperateOption());

                // Check if the quantity of the physical transfer documents is consistent with the quantity of the documents put into the warehouse
                errorInfos.addAll(checkTargetPurInVirBillQty(groupBySrcBillForm, purInMetaInfo, transferBillMetaInfo, transferTargetBFRows));
            }
        }

        // Check consistency between source single quantity and physical transfer single quantity and check consistency between physical transfer single vertical quantity and inventory virtual single vertical quantity
        for (Map.Entry<String, Map<Long, TransferBillInfo>> entry : groupBySrcBillForm.entrySet()) {
            String srcEntityNo = entry.getKey();
            Map<Long, TransferBillInfo> pmBillData = entry.getValue();
            BillInfo invBillMetaInfo = billInfoMap.get(srcEntityNo);
            // Source forms whose table definition could not be loaded are missing from billInfoMap
            // and are skipped.
            if (!StringUtils.isEmpty(srcEntityNo) && pmBillData != null && invBillMetaInfo != null) {

                // 1. Check the quantity consistency between the source document and the physical transfer document
                errorInfos.addAll(checkSrcBillQty(pmBillData, invBillMetaInfo, transferBillMetaInfo));

                // 2. Check whether the physical transfer single quantity is consistent with the inventory virtual document quantity
                errorInfos.addAll(checkTargetInvVirBillQty(pmBillData, invBillMetaInfo, transferBillMetaInfo, null));
            }
        }

        return errorInfos;
    }

    // Get the IDs of the transfer bills whose settle status is C
    private Set<Long> getTransferBillIds(Map<String, Map<Long, TransferBillInfo>> groupBySrcBillForm) {
        // Several entries can share one bill, so the set keeps each bill id once.
        Set<Long> transferBillIds = new HashSet<>(10);
        for (Map<Long, TransferBillInfo> entry : groupBySrcBillForm.values()) {
            entry.values().forEach(info -> {
                // Only entries in settle status C are tracked to the inbound bill.
                if ("C".equals(info.getSettleStatus())) {
                    transferBillIds.add(info.getId());
                }
            });
        }
        return transferBillIds;
    }

    /**
    * @description Check the consistency of the source bill quantity and the physical transfer bill quantity
     * 1、Mapping by downstream source bill pipeline line number get the corresponding upstream bill,
     * 2、Based on the upstream and downstream pipeline correspondence, if an upstream row corresponds to multiple downstream rows, then all those downstream rows are summed up and compared with the upstream row ;
     */
    private List<OperateErrorInfo> checkSrcBillQty(Map<Long, TransferBillInfo> transferBillInfos, BillInfo srcBillInfo, BillInfo transferBillMetaInfo) {
        Map<Long, Long> entryIdAndIdMap = new HashMap<>(transferBillInfos.size());
        // Maps entry id to bill id. The same bill id can appear many times.
        transferBillInfos.values().forEach(info -> entryIdAndIdMap.put(info.getEntryId(), info.getId()));
        if (!entryIdAndIdMap.isEmpty() && srcBillInfo != null && transferBillMetaInfo != null) {

            Long srcTableId = srcBillInfo.getTableId();
            Long pmTableId = transferBillMetaInfo.getTableId();

            // The ID of the inventory source bill matching the physical transfer bill
            Set<Long> srcBillIds = getSrcBillIds(entryIdAndIdMap, srcBillInfo, transferBillMetaInfo);
            // The tracker is read forward from the source bills. It can therefore return transfer
            // entries outside this inspection set. Those entries are summed into the comparison
            // but produce no message, because buildErrorInfo skips ids it cannot find.
            Map<Long, Set<Long>> srcEntryIdAndTarEntryIdMap = getEntryMapping(srcTableId, pmTableId, srcBillInfo.getEntityNo(),
                    srcBillIds.toArray(new Long[0]), null);

            // Get the inventory document quantity
            Map<Long, BigDecimal> srcBaseQtyMap = getBillBaseQty(srcBillInfo.getEntityNo(), srcEntryIdAndTarEntryIdMap.keySet().toArray(new Long[0]));

            // Get the quantity of physically transferred documents
            Map<Long, BigDecimal> transferBaseQtyMap = getTargetBillQty(ENTITY_TRANSFERBILL, srcEntryIdAndTarEntryIdMap);

            // Compare source quantity with correspondingly shifted bill quantity
            Set<Long> errorTransferEntryIds = compareBillBaseQty(srcBaseQtyMap, transferBaseQtyMap, srcEntryIdAndTarEntryIdMap, false);

            // Build error info
            return buildErrorInfo(
                    errorTransferEntryIds, transferBillInfos,
                    ResManager.loadKDString("物权转移单编号为【%1$s】的数量与上游消耗单据数量不相等。", "VMISettleQtyInspectPlugin_1", "mpscmm-msbd-datamanage"));
        }

        // A mutable empty list is returned so callers can add to the result.
        return new ArrayList<>(10);
    }

    /**
    * @description check the quantity of physical transfer orders Vs. inventory virtual document quantity
     * 1、Mapping by job flow and archive line by upstream physical transfer bill to get the corresponding virtual bill of book;
     * 2、Based on the upstream and downstream pipeline correspondence, if an upstream row corresponds to multiple downstream rows, then all those downstream rows are summed up and compared with the upstream row ;
     */
    private List<OperateErrorInfo> checkTargetInvVirBillQty(Map<Long, TransferBillInfo> pmBillData, BillInfo invBillMetaInfo,
                                                            BillInfo transferBillMetaInfo, List<BFRow> transferTargetBFRows) {

        Set<Long> transferBillIds = new HashSet<>(10);
        Map<Long, BigDecimal> tansferEntryidAndSettledQtyMap = new HashMap<>(10);
        pmBillData.values().forEach(info -> {
            // Internal transactions and entries in settle status A are left out of the inventory
            // comparison.
            if (!info.isInnerDeal() && !"A".equals(info.getSettleStatus())) {
                transferBillIds.add(info.getId());
                // This comparison uses the settled base quantity, joinbaseqty, not baseqty. The
                // transfer side of checkSrcBillQty instead uses baseqty re-queried from the
                // database.
                tansferEntryidAndSettledQtyMap.put(info.getEntryId(), info.getSettledBaseQty());
            }
        });
        // No eligible entries means no tracker load and no errors.
        if (transferBillIds.isEmpty()) return new ArrayList<>(10);

        Map<Long, Set<Long>> entryMapping = getEntryMapping(transferBillMetaInfo.getTableId(), invBillMetaInfo.getTableId(),
                transferBillMetaInfo.getEntityNo(),
                transferBillIds.toArray(new Long[0]), transferTargetBFRows);
        Map<Long, BigDecimal> invBillQty = getTargetBillQty(invBillMetaInfo.getEntityNo(), entryMapping);
        Set<Long> errorTransferEntryIds = compareBillBaseQty(tansferEntryidAndSettledQtyMap, invBillQty, entryMapping, true);
        return buildErrorInfo(
                errorTransferEntryIds, pmBillData, ResManager.loadKDString("物权转移单编号为【%1$s】的数量与库存虚单单据数量不相等。", "VMISettleQtyInspectPlugin_2", "mpscmm-msbd-datamanage"));
    }

    /**
    * @description check the quantity of physical transfer orders Vs. the quantity of documents placed
     * 1、Mapping by job flow and archive line by upstream physical transfers to get the corresponding warehouse warehouse;
     * 2、Based on the upstream and downstream pipeline correspondence, if an upstream row corresponds to multiple downstream rows, then all those downstream rows are summed up and compared with the upstream row ;
     */
    private List<OperateErrorInfo> checkTargetPurInVirBillQty(Map<String, Map<Long, TransferBillInfo>> allTransferInfo, BillInfo purInMetaInfo,
                                                              BillInfo transferBillMetaInfo, List<BFRow> transferTargetBFRows) {

        Map<Long, BigDecimal> tansferEntryidAndSettledQtyMap = new HashMap<>(10);
        Map<Long, TransferBillInfo> pmBillInfos = new HashMap<>(10);
        Set<Long> transferBillIds = new HashSet<>(10);
        for (Map<Long, TransferBillInfo> entry : allTransferInfo.values()) {
            // Entries from every source form are merged so that a flagged entry id can be resolved
            // whatever form it came from. Only status-C entries are compared.
            pmBillInfos.putAll(entry);
            entry.values().forEach(info -> {
                if ("C".equals(info.getSettleStatus())) {
                    transferBillIds.add(info.getId());
                    tansferEntryidAndSettledQtyMap.put(info.getEntryId(), info.getSettledBaseQty());
                }
            });
        }
        // Because transferTargetBFRows is passed in, these rows are used as they are and no new
        // tracker load happens here.
        Map<Long, Set<Long>> entryMapping = getEntryMapping(transferBillMetaInfo.getTableId(), purInMetaInfo.getTableId(),
                purInMetaInfo.getEntityNo(),
                transferBillIds.toArray(new Long[0]), transferTargetBFRows);
        Map<Long, BigDecimal> purInBillQty = getTargetBillQty(purInMetaInfo.getEntityNo(), entryMapping);
        Set<Long> errorTransferEntryIds = compareBillBaseQty(tansferEntryidAndSettledQtyMap, purInBillQty, entryMapping, true);
        return buildErrorInfo(
                errorTransferEntryIds, pmBillInfos,
                ResManager.loadKDString("物权转移单编号为【%1$s】的数量与入库虚单单据数量不相等。", "VMISettleQtyInspectPlugin_3", "mpscmm-msbd-datamanage"));
    }

    private List<OperateErrorInfo> buildErrorInfo(
            Set<Long> errorTransferEntryIds,
            Map<Long, TransferBillInfo> transferBillInfo,
            String msg) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>(10);

        if (errorTransferEntryIds != null && !errorTransferEntryIds.isEmpty()) {


            // Keyed by bill id, so a bill with several failing entries gets exactly one message.
            Map<Long, String> errorIdAndNo = new HashMap<>(10);
            errorTransferEntryIds.forEach(
                    entryId -> {
                        TransferBillInfo billInfo = transferBillInfo.get(entryId);
                        if (billInfo != null) {
                            errorIdAndNo.put(billInfo.getId(), billInfo.getBillNo());
                        }
                    }
            );

            for (Map.Entry<Long, String> entry : errorIdAndNo.entrySet()) {
                Long id = entry.getKey();
                String billNo = entry.getValue();
                // The message has one %1$s placeholder, which is filled with the bill number. The
                // bill id is passed as both id arguments.
                errorInfos.add(getExpMsg(this.getClass().getName(),
                        String.format(msg, billNo),
                        id, id, billNo));
            }
        }
        return errorInfos;
    }

    // Get the entry mapping relationship between the source document and the correspondingly shifted document
    private Map<Long, Set<Long>> getEntryMapping(Long srcTableId, Long pmTableId, String entityNo, Long[] ids, List<BFRow> bfRows) {

        Map<Long, Set<Long>> srcEntryIdAndTarEntryIdMap = new HashMap<>(10);

        // Callers that already hold the tracker rows pass them in. With null, the target rows of
        // ids in entityNo are loaded here.
        if (bfRows == null) {
            bfRows = BFTrackerServiceHelper.loadTargetRowIds(entityNo, ids, getBFTrackerOperateOption());
        }

        for (BFRow row : bfRows) {
            BFRowId id = row.getId();
            BFRowId sId = row.getSId();

            Long tTableId = id.getTableId();
            Long sTableId = sId.getTableId();

            Long sEntryId = sId.getEntryId();
            Long tEntryId = id.getEntryId();

            // The tracker can return links to other bill types. Only links from srcTableId to
            // pmTableId are kept. One source entry may map to several target entries.
            if (srcTableId.compareTo(sTableId) == 0 && tTableId.compareTo(pmTableId) == 0) {
                srcEntryIdAndTarEntryIdMap.computeIfAbsent(sEntryId, k -> new HashSet<>()).add(tEntryId);
            }
        }
        return srcEntryIdAndTarEntryIdMap;
    }

    // Compare quantities of upstream and downstream documents
    private Set<Long> compareBillBaseQty(Map<Long, BigDecimal> srcBaseQtyMap, Map<Long, BigDecimal> tarEntryQtyMap, Map<Long, Set<Long>> srcEntryIdAndTarEntryIdMap, boolean srcIsTransferBill) {

        Set<Long> errorEntryIds = new HashSet<>(10);

        // Loop through the upstream and downstream shopping entry relationships and check to see if the quantity is equal

        for (Map.Entry<Long, Set<Long>> entry : srcEntryIdAndTarEntryIdMap.entrySet()) {
            Long srcEntryId = entry.getKey();
            Set<Long> tarEntryIds = entry.getValue();
            // An upstream entry with no quantity found is compared as zero.
            BigDecimal srcBaseQty = srcBaseQtyMap.get(srcEntryId) == null ? BigDecimal.ZERO : srcBaseQtyMap.get(srcEntryId);
            BigDecimal targetSumQty = BigDecimal.ZERO;
            if (tarEntryIds != null && !tarEntryIds.isEmpty()) {
                for (Long tarEntryId : tarEntryIds) {
                    BigDecimal targetBaseQty = tarEntryQtyMap.get(tarEntryId);
                    if (targetBaseQty != null) {
                        targetSumQty = targetSumQty.add(targetBaseQty);
                    }
                }
            }

            // An upstream entry is flagged when its quantity differs from the sum of its linked
            // downstream entries. For example, upstream 10 linked to downstream 4 and 5 gives a
            // sum of 9, so it is flagged. A downstream entry with no quantity found adds nothing
            // to the sum.
            if (tarEntryIds != null && srcBaseQty.compareTo(targetSumQty) != 0) {
                // buildErrorInfo looks rows up by transfer entry id. When the transfer bill is
                // upstream, the key is flagged. When the transfer bill is downstream, every linked
                // transfer entry is flagged instead.
                if (srcIsTransferBill) {
                    errorEntryIds.add(srcEntryId);
                } else {
                    errorEntryIds.addAll(tarEntryIds);
                }
            }
        }

        return errorEntryIds;
    }

    // Get the target bill quantity
    private Map<Long, BigDecimal> getTargetBillQty(String entityNo, Map<Long, Set<Long>> srcEntryIdAndTarEntryIdMap) {
        // Target entry ids from all mappings are collected into one list so the quantities are
        // read in a single query.
        if (srcEntryIdAndTarEntryIdMap != null && !srcEntryIdAndTarEntryIdMap.isEmpty()) {

            List<Long> entryIds = new ArrayList<>(srcEntryIdAndTarEntryIdMap.size());
            srcEntryIdAndTarEntryIdMap.values().forEach(
                    ids -> {
                        if (ids != null && !ids.isEmpty()) {
                            entryIds.addAll(ids);
                        }
                    }
            );
            return getBillBaseQty(entityNo, entryIds.toArray(new Long[0]));
        }

        return new HashMap<>(10);
    }

    // Get the quantity of a bill
    private Map<Long, BigDecimal> getBillBaseQty(String entity, Long[] entryIds) {
        // Empty input returns an empty map without querying, since an empty in-filter would add
        // nothing.
        if (entity == null || entryIds == null || entryIds.length < 1)
            return new HashMap<>(10);

        Map<Long, BigDecimal> baseQtyMap = new HashMap<>(entryIds.length);
        // Quantities are read fresh from the database rather than taken from the inspected rows.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entity,
                "billentry.id,billentry.baseqty",
                new QFilter[]{new QFilter("billentry.id", "in", entryIds)}, null)) {
            dataSet.forEach(row -> baseQtyMap.put(
                    row.getLong("billentry.id"), row.getBigDecimal("billentry.baseqty")));
        }

        return baseQtyMap;
    }

    private Set<Long> getSrcBillIds(Map<Long, Long> entryIdAndIdMap, BillInfo billInfo, BillInfo transferBillMetaInfo) {

        Set<Long> srcBillIds = new HashSet<>(10);
        // Both arrays come from the same unchanged HashMap, so position i of the bill id array and
        // position i of the entry id array describe the same transfer entry.
        List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds(transferBillMetaInfo.getEntityNo(), "billentry",
                entryIdAndIdMap.values().toArray(new Long[0]), entryIdAndIdMap.keySet().toArray(new Long[0]),
                getBFTrackerOperateOption());

        Long srcTableId = billInfo.getTableId();

        bfRows.forEach(row -> {
            BFRowId sId = row.getSId();
            Long tableId = sId.getTableId();

            // Only links whose source table is the expected source bill table contribute a bill
            // id.
            if (tableId != null && srcTableId != null && tableId.compareTo(srcTableId) == 0) {
                srcBillIds.add(sId.getBillId());
            }
        });
        return srcBillIds;
    }

    // Group the source document data to facilitate parsing to get transfer order information
    private Map<String, Map<Long, TransferBillInfo>> groupBySrcForm(DataSet dataSet) {

        Map<String, Map<Long, TransferBillInfo>> groupBySrcBillForm = new HashMap<>(10);

        for (Row row : dataSet) {
            String srcbillform = row.getString("srcbillform");
            // Rows without a source form cannot be matched to a source bill type, so they are
            // excluded from every check.
            if (StringUtils.isEmpty(srcbillform)) continue;

            // Inner maps are keyed by entry id. A later row with the same entry id replaces the
            // earlier one.
            Map<Long, TransferBillInfo> transerBillInfos = groupBySrcBillForm.get(srcbillform);
            if (transerBillInfos == null) {
                transerBillInfos = new HashMap<>(10);
            }

            Boolean isinnerdeal = row.getBoolean("isintertransaction");
            String billNo = row.getString("billno");
            String settleStatus = row.getString("billentry.settlestatus");
            Long id = row.getLong("id");
            Long entryId = row.getLong("billentry.id");

            BigDecimal baseQty = row.getBigDecimal("billentry.baseqty");
            BigDecimal settledBaseQty = row.getBigDecimal("billentry.joinbaseqty");
            // A null internal-transaction flag counts as not internal.
            boolean isInnerFlag = isinnerdeal == null ? false : isinnerdeal.booleanValue();
            transerBillInfos.put(entryId, new TransferBillInfo(id, entryId, billNo, isInnerFlag, baseQty, settledBaseQty, settleStatus));

            groupBySrcBillForm.put(srcbillform, transerBillInfos);
        }

        return groupBySrcBillForm;
    }

    private Map<String, BillInfo> buildBillInfo(Set<String> srcEntityNos) {
        // Each source form is resolved independently. Forms without a table definition are left
        // out of the result.
        if (srcEntityNos == null || srcEntityNos.isEmpty()) return new HashMap<>(5);

        Map<String, BillInfo> result = new HashMap<>(5);

        List<String> entitys = new ArrayList<>(srcEntityNos);
        for (String srcEntityNo : entitys) {
            BillInfo billInfo = getBillInfo(srcEntityNo, "billentry");
            if (billInfo == null) continue;
            result.put(srcEntityNo, billInfo);
        }
        return result;
    }

    private BillInfo getBillInfo(String entity, String entryEntity) {
        // A null result tells callers the metadata is unavailable. The public check throws on this
        // only for the transfer bill.
        if (StringUtils.isEmpty(entity) || StringUtils.isEmpty(entryEntity)) return null;
        TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(entity, entryEntity);
        if (tableDefine == null) {
            return null;
        }
        Long tableId = tableDefine.getTableId();

        return new BillInfo(tableId, entity);
    }

    // Track only direct links
    private OperateOption getBFTrackerOperateOption() {
        // Direct links only. Quantities on bills reached through an intermediate bill are not
        // counted.
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", Boolean.TRUE.toString());
        return option;
    }

    /**
     * Holds one transfer bill entry as read from the inspected rows, together with its parent bill
     * id and number.
     */
    static class TransferBillInfo {
        private Long id;
        private Long entryId;
        private String billNo;
        private String settleStatus; // Settlement Status
        private boolean isInnerDeal; // Internal transaction flag
        private BigDecimal baseQty; // Basic Unit Quantity
        private BigDecimal settledBaseQty; // Settled basic unit quantity

        public TransferBillInfo(Long id, Long entryId, String billNo, boolean isInnerDeal, BigDecimal baseQty,
                                BigDecimal settledBaseQty, String settleStatus) {
            this.id = id;
            this.entryId = entryId;
            this.billNo = billNo;
            this.isInnerDeal = isInnerDeal;
            this.baseQty = baseQty;
            this.settledBaseQty = settledBaseQty;
            this.settleStatus = settleStatus;
        }

        public Long getId() {
            return id;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public boolean isInnerDeal() {
            return isInnerDeal;
        }

        public BigDecimal getBaseQty() {
            return baseQty;
        }

        public void setBaseQty(BigDecimal baseQty) {
            this.baseQty = baseQty;
        }

        public BigDecimal getSettledBaseQty() {
            return settledBaseQty;
        }

        public String getSettleStatus() {
            return settleStatus;
        }
    }

    /**
     * Pairs an entity number with its tracker table id for the billentry entry. Tracker rows are
     * matched on that table id.
     */
    static class BillInfo {
        private Long tableId;
        private String entityNo;

        public BillInfo(Long tableId, String entityNo) {
            this.tableId = tableId;
            this.entityNo = entityNo;
        }

        public Long getTableId() {
            return tableId;
        }

        public String getEntityNo() {
            return entityNo;
        }
    }
}
