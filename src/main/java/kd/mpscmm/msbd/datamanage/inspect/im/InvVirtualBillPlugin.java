/*
 * Flags inventory bills that meet inter-organization settlement rules but have no virtual bill,
 * and bills whose settlement failed. Before data loads, onPreparePropertys adds the needed field
 * keys and sets the inspect options. exeInspectUnitExtPlugin then uses buildBillModel to fold the
 * dataset rows into one model per bill id. It sends the form id and those ids to the remote
 * SettleBillService validateSettle call, and adds one error per bill for each result set the bill
 * appears in, after the errors the parent class returns.
 */
package kd.mpscmm.msbd.datamanage.inspect.im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.im.InvAddFieldsUnit;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InvBillModel;

/**
 * @Description : 库存事务-组织间结算检查插件。
 *              <p>
 *              主要校验是否符合组织间结算但未生成虚单，以及单据执行组织间结算失败的情况。
 */
@SuppressWarnings("unchecked")
public class InvVirtualBillPlugin extends AbstractDmfPlugin {

    private static final long serialVersionUID = 7921806589366463204L;

    /**
     * Keys of the map returned by validateSettle; each maps to the set of bill ids that fall into
     * that case.
     */
    private static final String SETTLE_FAIL = "settlefail";
    private static final String NO_SETTLE = "nosettle";

    /**
     * 准备字段属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加需要的字段
        String formId = getExeDmfUnitInfo().getEntityNumber();
        e.getFieldKeys().addAll(InvAddFieldsUnit.getInvVirtualFields(formId));
        // 设置检查选项
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        // Options are only adjusted when the parent provides them; with null the field keys are
        // still added.
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet data) {
        List<OperateErrorInfo> errorInfos = super.exeInspectUnitExtPlugin(data);
        List<InvBillModel> invBills = buildBillModel(data);
        // 调用结算服务获取虚单校验结果
        String formId = getExeDmfUnitInfo().getEntityNumber();
        // Collecting to a set passes each bill id once, even though buildBillModel already merges
        // rows by id.
        Set<Long> ids = invBills.stream().map(InvBillModel::getPkValue).collect(Collectors.toSet());
        Map<String, Set<Long>> resultMap =
                (Map<String, Set<Long>>)DispatchServiceHelper.invokeBizService(
                        "scmc", "ism",
                        "SettleBillService", "validateSettle",
                        new Object[] {formId, ids});
        // An absent key yields an empty set, so a missing case simply produces no errors for it.
        Set<Long> settleFailIds = resultMap.getOrDefault(SETTLE_FAIL, new HashSet<>(0));
        Set<Long> noSettleIds = resultMap.getOrDefault(NO_SETTLE, new HashSet<>(0));

        for (InvBillModel billModel : invBills) {
            Long pkValue = billModel.getPkValue();
            String billNo = billModel.getBillNo();
            // 未生成虚单
            if (noSettleIds.contains(pkValue)) {
                errorInfos.add(getExpMsg(formId,
                        ResManager.loadKDString("符合组织间结算判定但未生成虚单，请检查。",
                                "InvVirtualBillPlugin_0", "mpscmm-msbd-datamanage", new Object[0]),
                        pkValue,
                        null, billNo));
            }
            // 结算失败
            if (settleFailIds.contains(pkValue)) {
                errorInfos.add(getExpMsg(formId,
                        ResManager.loadKDString("单据执行组织间结算失败，请检查。",
                                "InvVirtualBillPlugin_1", "mpscmm-msbd-datamanage", new Object[0]),
                        pkValue,
                        null, billNo));
            }
        }

        return errorInfos;
    }

    /**
     * 构建库存单据核心对象
     */
    private List<InvBillModel> buildBillModel(DataSet data) {
        List<InvBillModel> invBills = new ArrayList<>(16);
        Map<Long, InvBillModel> invBillModeMap = new HashMap<>(16);
        // Several rows can share one id, for example one per entry line; the map keeps a single
        // model per id.
        while (data.hasNext()) {
            Row row = data.next();
            Long id = row.getLong("id");
            InvBillModel billModel = invBillModeMap.get(id);
            if (billModel == null) {
                billModel = InvBillModel.getInstance();
                billModel.setPkValue(id);

                invBillModeMap.put(id, billModel);
            }
            // Runs for every row, so the bill number from the last row read for that id is kept.
            billModel.setBillNo(row.getString("billno"));

        }
        // 添加到集合中
        invBills.addAll(invBillModeMap.values());

        return invBills;
    }

}
