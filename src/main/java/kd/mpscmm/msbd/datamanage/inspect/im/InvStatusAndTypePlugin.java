package kd.mpscmm.msbd.datamanage.inspect.im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.im.InvAddFieldsUnit;
import kd.mpscmm.msbd.datamanage.common.consts.im.InvBillEntryConst;
import kd.mpscmm.msbd.datamanage.common.pojo.DmfExpMsgInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InvBillEntryModel;
import kd.mpscmm.msbd.datamanage.common.pojo.InvBillModel;

/**
 * @Description :库存事务-库存状态与库存类型不能为空校验。
 *              <p>
 *              按库存事务的收发方向分别校验物料分录是否存在库存状态与库存类型为空的情况。
 */
public class InvStatusAndTypePlugin extends AbstractDmfPlugin {

    private static final long serialVersionUID = -5752919564991725640L;

    /** 入库 */
    public static final String INVS_TRANSTYPE_TRAN_RECEIPT = "0";
    /** 出库 */
    public static final String INVS_TRANSTYPE_TRAN_DELIVERY = "1";
    /** 入库与出库 */
    public static final String INVS_TRANSTYPE_TRAN_RECEIPTDELIVERY = "2";

    /**
     * 准备字段属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加需要的字段
        String formId = getExeDmfUnitInfo().getEntityNumber();
        // These fields must supply every column buildBillModel reads: id, billno, invscheme and
        // the entry's inbound and outbound status and type.
        e.getFieldKeys().addAll(InvAddFieldsUnit.getInvStatusAndTypeFields(formId));
        // 设置检查选项
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        // If no inspect options are returned, the entry key and data type are left unset.
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet data) {
        // Errors from the base check come first. Those found here are appended to the same list.
        List<OperateErrorInfo> errorInfos = super.exeInspectUnitExtPlugin(data);
        List<InvBillModel> invBills = buildBillModel(data);
        List<DmfExpMsgInfo> dmfExpMsgInfos = checkInvStatusAndType(invBills);
        dmfExpMsgInfos.forEach(v -> errorInfos.add(
                getExpMsg(v.getClassName(), v.getMsg(), v.getPkValue(), v.getEntryId(), v.getBillno())));
        return errorInfos;
    }

    /**
     * 检查是否录库存入库、出库状态、类型
     */
    private List<DmfExpMsgInfo> checkInvStatusAndType(List<InvBillModel> invBills) {
        List<DmfExpMsgInfo> dmfExpMsgInfos = new ArrayList<>(16);
        for (InvBillModel invBillModel : invBills) {
            DynamicObject invScheme = invBillModel.getInvScheme();
            Long pkValue = invBillModel.getPkValue();
            String billNo = invBillModel.getBillNo();
            // A bill whose scheme was not found in the loaded map has a null scheme. Like a blank
            // transceiver, it is skipped and reports nothing here.
            String transCeiver = invScheme == null ? null : invScheme.getString("transceiver");
            if (StringUtils.isBlank(transCeiver)) {
                continue;
            }
            switch (transCeiver) {
                case INVS_TRANSTYPE_TRAN_RECEIPT:
                    dmfExpMsgInfos.addAll(checkEntryByReceipt(invBillModel, pkValue, billNo));
                    break;
                case INVS_TRANSTYPE_TRAN_DELIVERY:
                    dmfExpMsgInfos.addAll(checkEntryByDelivery(invBillModel, pkValue, billNo));
                    break;
                case INVS_TRANSTYPE_TRAN_RECEIPTDELIVERY:
                    dmfExpMsgInfos.addAll(checkEntryByReceiptDelivery(invBillModel, pkValue, billNo));
                    break;
                // Any transceiver value other than "0", "1" or "2" gets no entry check.
                default:
                    break;
            }
        }

        return dmfExpMsgInfos;
    }

    /**
     * 检查入库单据行
     */
    private List<DmfExpMsgInfo> checkEntryByReceipt(InvBillModel invBillModel, Long pkValue, String billNo) {
        List<InvBillEntryModel> billEntrys = invBillModel.getBillEntrys();
        List<DmfExpMsgInfo> dmfExpMsgInfos = new ArrayList<>(billEntrys.size());
        for (InvBillEntryModel billEntry : billEntrys) {
            // A null id and an id of 0 both count as not set. Status and type are checked
            // separately, so one entry can yield two messages.
            Long invStatusId = billEntry.getInvStatusId();
            Long entryId = billEntry.getEntryId();
            Long invTypesId = billEntry.getInvTypesId();
            // 库存状态
            if ((invStatusId == null || invStatusId.equals(0L))) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(
                                ResManager.loadKDString("第%s行分录“库存事务”的入库方向设置开启，入库库存状态不能为空。",
                                        "InvStatusAndTypePlugin_0", "mpscmm-msbd-datamanage", new Object[0]),
                                billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }
            // 库存类型
            if (invTypesId == null || invTypesId.equals(0L)) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(ResManager.loadKDString("第%s行分录“库存事务”的入库方向设置开启，入库库存类型不能为空。",
                                "InvStatusAndTypePlugin_1", "mpscmm-msbd-datamanage", new Object[0]), billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }
        }
        return dmfExpMsgInfos;
    }

    /**
     * 检查出库单据行
     */
    private List<DmfExpMsgInfo> checkEntryByDelivery(InvBillModel invBillModel, Long pkValue, String billNo) {
        List<InvBillEntryModel> billEntrys = invBillModel.getBillEntrys();
        List<DmfExpMsgInfo> dmfExpMsgInfos = new ArrayList<>(billEntrys.size());
        for (InvBillEntryModel billEntry : billEntrys) {
            // Delivery checks only the out-prefixed status and type. The inbound fields are
            // ignored here.
            Long outInvStatusId = billEntry.getOutInvStatusId();
            Long outInvTypesId = billEntry.getOutInvTypesId();
            Long entryId = billEntry.getEntryId();
            // 库存状态
            if ((outInvStatusId == null || outInvStatusId.equals(0L))) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(
                                ResManager.loadKDString("第%s行分录“库存事务”的出库方向设置开启，出库库存状态不能为空。",
                                        "InvStatusAndTypePlugin_2", "mpscmm-msbd-datamanage", new Object[0]),
                                billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }
            // 库存类型
            if (outInvTypesId == null || outInvTypesId.equals(0L)) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(ResManager.loadKDString("第%s行分录“库存事务”的出库方向设置开启，出库库存类型不能为空。",
                                "InvStatusAndTypePlugin_3", "mpscmm-msbd-datamanage", new Object[0]), billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }
        }
        return dmfExpMsgInfos;
    }

    /**
     * 检查入库和出库同时开启的单据行
     */
    private List<DmfExpMsgInfo> checkEntryByReceiptDelivery(InvBillModel invBillModel, Long pkValue, String billNo) {
        List<InvBillEntryModel> billEntrys = invBillModel.getBillEntrys();
        List<DmfExpMsgInfo> dmfExpMsgInfos = new ArrayList<>(billEntrys.size());
        for (InvBillEntryModel billEntry : billEntrys) {
            Long entryId = billEntry.getEntryId();
            // Both directions are checked independently, so one entry can yield up to four
            // messages. They use the same resource keys as the single-direction checks, so the
            // wording matches.
            Long invStatusId = billEntry.getInvStatusId();
            Long invTypesId = billEntry.getInvTypesId();
            Long outInvStatusId = billEntry.getOutInvStatusId();
            Long outInvTypesId = billEntry.getOutInvTypesId();
            // 校验入库
            if ((invStatusId == null || invStatusId.equals(0L))) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(
                                ResManager.loadKDString("第%s行分录“库存事务”的入库方向设置开启，入库库存状态不能为空。",
                                        "InvStatusAndTypePlugin_0", "mpscmm-msbd-datamanage", new Object[0]),
                                billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }
            if (invTypesId == null || invTypesId.equals(0L)) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(ResManager.loadKDString("第%s行分录“库存事务”的入库方向设置开启，入库库存类型不能为空。",
                                "InvStatusAndTypePlugin_1", "mpscmm-msbd-datamanage", new Object[0]), billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }

            // 校验出库
            if ((outInvStatusId == null || outInvStatusId.equals(0L))) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(
                                ResManager.loadKDString("第%s行分录“库存事务”的出库方向设置开启，出库库存状态不能为空。",
                                        "InvStatusAndTypePlugin_2", "mpscmm-msbd-datamanage", new Object[0]),
                                billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }
            // 库存类型
            if (outInvTypesId == null || outInvTypesId.equals(0L)) {
                dmfExpMsgInfos.add(DmfExpMsgInfo.getInstance(getClass().getSimpleName(),
                        String.format(ResManager.loadKDString("第%s行分录“库存事务”的出库方向设置开启，出库库存类型不能为空。",
                                "InvStatusAndTypePlugin_3", "mpscmm-msbd-datamanage", new Object[0]), billEntry.getSeq()),
                        pkValue, entryId, billNo));
            }
        }
        return dmfExpMsgInfos;
    }

    /**
     * 构建库存单据对象
     */
    private List<InvBillModel> buildBillModel(DataSet data) {
        // The DataSet holds one row per entry. Rows with the same bill id are folded into one
        // model, and each row adds one entry.
        List<InvBillModel> invBills = new ArrayList<>(16);
        Map<Long, InvBillModel> invBillModeMap = new HashMap<>(16);
        Set<Long> invSchemeIds = new HashSet<>(16);
        // This loop reads the DataSet to its end, so nothing after it can iterate the rows again.
        while (data.hasNext()) {
            Row row = data.next();
            Long id = row.getLong("id");
            Long invSchemeId = row.getLong("invscheme");
            invSchemeIds.add(invSchemeId);
            InvBillModel billModel = invBillModeMap.get(id);
            if (billModel == null) {
                billModel = InvBillModel.getInstance();
                billModel.setPkValue(id);

                invBillModeMap.put(id, billModel);
            }
            // Header values are set from every row, so the last row of a bill decides its billno
            // and scheme id.
            billModel.setBillNo(row.getString("billno"));
            billModel.setInvSchemeId(invSchemeId);

            InvBillEntryModel entry = billModel.addNewEntry();
            entry.setEntryId(row.getLong(InvBillEntryConst.getEntryField("id")));
            entry.setSeq(row.getInteger(InvBillEntryConst.getEntryField("seq")));
            entry.setInvStatusId(row.getLong(InvBillEntryConst.getEntryField("invstatus")));
            entry.setInvTypesId(row.getLong(InvBillEntryConst.getEntryField("invtype")));
            entry.setOutInvStatusId(row.getLong(InvBillEntryConst.getEntryField("outinvstatus")));
            entry.setOutInvTypesId(row.getLong(InvBillEntryConst.getEntryField("outinvtype")));
        }

        // Every row adds its scheme id, even a null one, so this is empty only when the DataSet
        // had no rows. The scheme load is then skipped.
        if (invSchemeIds.isEmpty()) {
            return invBills;
        }

        // 添加到集合中
        invBills.addAll(invBillModeMap.values());
        // 加载方案信息
        Map<Object, DynamicObject> invSchemes =
                BusinessDataServiceHelper.loadFromCache(
                        "im_invscheme", "transceiver",
                        new QFilter("id", "in", invSchemeIds).toArray());
        // Only transceiver is loaded for each scheme. A scheme id absent from the map leaves the
        // bill's scheme null.
        for (InvBillModel invBill : invBills) {
            invBill.setInvScheme(invSchemes.get(invBill.getInvSchemeId()));
        }
        return invBills;
    }

}
