/*
 * Checks the linked quantities and receivable amount on sales contract entries against values
 * recomputed from sales orders ("sm_salorder"). Contract fields are read under aliases prefixed
 * "c", and order fields under aliases prefixed "o". The order rows carry the contract entity, bill
 * id and entry id that tie them to a contract entry. calculate hands the rows to
 * ArWriteBackScmcHelper to rebuild the receivable data. inspect reports mismatches between current
 * and calculated values, updateSql writes the calculated values back, and log records old and new
 * values for each field.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.inspect.common.ArWriteBackScmcHelper;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.InspectData;

/**
 *  销售合同关联数量
 */
public class SalContractArQtyAndAmountPlugin extends ArApQtyAndAmountPlugin {

    /**
     * Shared by all instances and tagged "conm"; calculate writes its input and output here as
     * JSON.
     */
    public static final TrackLogService logger = new TrackLogService(SalContractArQtyAndAmountPlugin.class, "conm");

    @Override
    public String getOrderEntity() {
        return "sm_salorder";
    }

    @Override
    public List<String> getContractSelectFields() {
        // Aliases cqty, cbaseqty and camount name the same three contract-entry fields that
        // updateSql overwrites and log reports.
        List<String> items = new ArrayList<>(13);
        items.add("id as cid");
        items.add("billno as cbillno");
        items.add("billentry.id as centryid");
        items.add("billentry.seq as cseq");
        items.add("billentry.material.masterid as material");
        items.add("billentry.unit as cunit");
        items.add("billentry.baseunit as cbaseunit");
        items.add("billentry.entrysettleorg as csettleorg");
        items.add("customer as cbizpartner");
        items.add("customer.internal_company as cinorg");
        items.add("billentry.joinpriceqty as cqty");
        items.add("billentry.joinpricebaseqty as cbaseqty");
        items.add("billentry.aramount as camount");
        return items;
    }

    @Override
    public List<String> getOrderSelectFields() {
        // The order side selects no quantity or amount fields; only identity, partner, unit,
        // settlement org and the three contract link columns are read.
        List<String> items = new ArrayList<>(11);
        items.add("id as oid");
        items.add("billno as obillno");
        items.add("customer as obizpartner");
        items.add("customer.internal_company as oinorg");
        items.add("billentry.id as oentryid");
        items.add("billentry.seq as oseq");
        items.add("billentry.unit as ounit");
        items.add("billentry.entrysettleorg as osettleorg");
        // 合同单据类型Id
        items.add("billentry.conbillentity as conbillentity");
        // 合同单据Id
        items.add("billentry.conbillid as conbillid");
        // 合同单据行Id
        items.add("billentry.conbillentryid as conbillentryid");
        return items;
    }

    @Override
    public List<Map<String, Object>> calculate(List<Map<String, Object>> paramList) {
        // The whole parameter list and result list are serialized, so log size grows with the
        // number of rows.
        logger.info("before invoke order ArCalculate params:" + JSON.toJSONString(paramList));
        List<Map<String, Object>> results = ArWriteBackScmcHelper.constructReceivableData(paramList);
        logger.info("after invoke order ArCalculate returns:" + JSON.toJSONString(results));
        return results;
    }

    @Override
    public String inspect(InspectData data) {
        boolean consistent = true;
        // Message prefix built from the entry's sequence number, for example row 3 gives the
        // localized text for "row 3".
        String messageStart = String.format(ResManager.loadKDString("第%s行", "SalContractArQtyAndAmountPlugin_4", "mpscmm-msbd-datamanage", new Object[0]), data.getSeq());
        String message = messageStart + "，";
        BigDecimal calQty = data.getCalQty();
        BigDecimal curQty = data.getCurQty();
        // A null on either side skips the check instead of counting as a mismatch; compareTo
        // ignores scale, so 5.0 and 5.00 are treated as equal.
        if (calQty != null && curQty != null && calQty.compareTo(curQty) != 0) {
            String msgTemplate = ResManager.loadKDString("存在问题一: 应收数量（%1$s）与计算出来的应收数量（%2$s）不一致。",
                    "SalContractArQtyAndAmountPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
            String msg = String.format(msgTemplate, curQty.toPlainString(), calQty.toPlainString());
            // Issue texts are appended directly after one another, in the fixed order quantity,
            // base quantity, amount.
            message += msg;
            consistent = false;
        }
        BigDecimal calBaseQty = data.getCalBaseQty();
        BigDecimal curBaseQty = data.getCurBaseQty();
        if (calBaseQty != null && curBaseQty != null && calBaseQty.compareTo(curBaseQty) != 0) {
            String msgTemplate = ResManager.loadKDString("存在问题二: 应收基本数量（%1$s）与计算出来的应收基本数量（%2$s）不一致。",
                    "SalContractArQtyAndAmountPlugin_1", "mpscmm-msbd-datamanage", new Object[0]);
            String msg = String.format(msgTemplate, curBaseQty.toPlainString(), calBaseQty.toPlainString());
            message += msg;
            consistent = false;
        }
        BigDecimal calAmount = data.getCalAmount();
        BigDecimal curAmount = data.getCurAmount();
        if (calAmount != null && curAmount != null && calAmount.compareTo(curAmount) != 0) {
            String msgTemplate = ResManager.loadKDString("存在问题三: 应收金额（%1$s）与计算出来的应收金额（%2$s）不一致。",
                    "SalContractArQtyAndAmountPlugin_2", "mpscmm-msbd-datamanage", new Object[0]);
            String msg = String.format(msgTemplate, curAmount.toPlainString(), calAmount.toPlainString());
            message += msg;
            consistent = false;
        }

        // null signals the entry is consistent; otherwise the prefixed message lists every failing
        // check.
        return consistent ? null : message;
    }

    @Override
    public String updateSql() {
        // Bind parameters in this order: quantity, base quantity, receivable amount, then entry
        // id.
        return "update t_conm_salcontractentry_r set fjoinpriceqty=? ,fjoinpricebaseqty=?,faramount=? where fentryid=?";
    }

    @Override
    public List<FixLogInfo> log(InspectData value) {

        // Display names of the three fields are resolved from the entity of the unit currently
        // being executed.
        Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(getExeDmfUnitInfo().getEntityNumber(), "joinpriceqty", "joinpricebaseqty", "aramount");
        List<FixLogInfo> list = new ArrayList<>();
        // Unlike inspect, this calls toPlainString on all six values without null checks, so every
        // current and calculated value must be set or a NullPointerException is raised.
        list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(),
                "joinpriceqty", fieldName.get("joinpriceqty"), value.getCurQty().toPlainString(), value.getCalQty().toPlainString()));
        list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(),
                "joinpricebaseqty", fieldName.get("joinpricebaseqty"), value.getCurBaseQty().toPlainString(), value.getCalBaseQty().toPlainString()));
        list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(),
                "aramount", fieldName.get("aramount"), value.getCurAmount().toPlainString(), value.getCalAmount().toPlainString()));
        // Always three entries, one per updated field, even when only one of them differed.
        return list;
    }
}
