/*
 * Specializes ArApQtyAndAmountPlugin for purchase contracts and their purchase orders, checking
 * each contract entry's payable quantity, base quantity and amount. It supplies the order entity
 * name and the aliased field lists to read from the contract and the order. calculate hands the
 * collected parameters to ApWriteBackScmcHelper to obtain recomputed values. inspect compares
 * those values with the stored ones, and updateSql and log describe how a mismatched entry is
 * written back and recorded.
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
import kd.mpscmm.msbd.datamanage.inspect.common.ApWriteBackScmcHelper;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.InspectData;

public class PurContractApQtyAndAmountPlugin extends ArApQtyAndAmountPlugin {

	public static final TrackLogService logger = new TrackLogService(PurContractApQtyAndAmountPlugin.class, "conm");

	@Override
	public String getOrderEntity() {
		return "pm_purorderbill";
	}

	@Override
	public List<String> getContractSelectFields() {
		// The initial capacity matches the 13 fields added below.
		List<String> list = new ArrayList<>(13);
		// Contract fields carry a "c" prefix and order fields an "o" prefix, so both sides can be
		// held in one row without name clashes.
		list.add("id as cid");
		list.add("billno as cbillno");
		list.add("billentry.id as centryid");
		list.add("billentry.seq as cseq");
		list.add("billentry.material.masterid as material");
		list.add("billentry.unit as cunit");
		list.add("billentry.baseunit as cbaseunit");
		list.add("billentry.entrysettleorg as csettleorg");
		list.add("supplier as cbizpartner");
		list.add("supplier.internal_company as cinorg");
		list.add("billentry.payablepriceqty as cqty");
		list.add("billentry.payablebaseqty as cbaseqty");
		list.add("billentry.payableamount as camount");
		return list;
	}

	@Override
	public List<String> getOrderSelectFields() {
		// The initial capacity matches the 11 fields added below.
		List<String> list = new ArrayList<>(11);
		list.add("id as oid");
		list.add("billno as obillno");
		list.add("supplier as obizpartner");
		list.add("supplier.internal_company as oinorg");
		list.add("billentry.id as oentryid");
		list.add("billentry.seq as oseq");
		list.add("billentry.unit as ounit");
		list.add("billentry.entrysettleorg as osettleorg");
		list.add("billentry.conbillentity as conbillentity");
		list.add("billentry.conbillid as conbillid");
		list.add("billentry.conbillentryid as conbillentryid");
		return list;
	}

	@Override
	public List<Map<String, Object>> calculate(List<Map<String, Object>> paramList) {
		// Both the parameters and the helper's results are logged as JSON, so a mismatch can be
		// traced back to the exact values sent and returned.
		logger.info("before invoke contract ApCalculate params:" + JSON.toJSONString(paramList));
		List<Map<String, Object>> results = ApWriteBackScmcHelper.constructWriteBackScmcParam(paramList);
		logger.info("after invoke contract ApCalculate returns:" + JSON.toJSONString(results));
		return results;
	}

	@Override
	public String inspect(InspectData data) {
		boolean consistent = true;
		// The message starts with the entry sequence, then gets one sentence appended for each
		// failed check.
		String msg = String.format(ResManager.loadKDString("第%s行", "PurContractApQtyAndAmountPlugin_4", "mpscmm-msbd-datamanage"), data.getSeq());
		msg += "，";
		// 校验应付数量
		BigDecimal calQty = data.getCalQty();
		BigDecimal curQty = data.getCurQty();
		// If either value is null, that check is skipped rather than reported; compareTo ignores
		// scale, so 10 and 10.00 count as equal.
		if (calQty != null && curQty != null && calQty.compareTo(curQty) != 0) {
			msg += String.format(ResManager.loadKDString("存在问题一: 应付数量（%1$s）与计算出来的应付数量（%2$s）不一致。", "PurContractApQtyAndAmountPlugin_0", "mpscmm-msbd-datamanage"), curQty.toPlainString(), calQty.toPlainString());
			consistent = false;
		}
		// 校验应付基本数量
		BigDecimal calBaseQty = data.getCalBaseQty();
		BigDecimal curBaseQty = data.getCurBaseQty();
		if (calBaseQty != null && curBaseQty != null && calBaseQty.compareTo(curBaseQty) != 0) {
			msg += String.format(ResManager.loadKDString("存在问题二: 应付基本数量（%1$s）与计算出来的应付基本数量（%2$s）不一致。", "PurContractApQtyAndAmountPlugin_1", "mpscmm-msbd-datamanage"), curBaseQty.toPlainString(), calBaseQty.toPlainString());
			consistent = false;
		}
		// 校验应付金额
		BigDecimal calAmount = data.getCalAmount();
		BigDecimal curAmount = data.getCurAmount();
		if (calAmount != null && curAmount != null && calAmount.compareTo(curAmount) != 0) {
			msg += String.format(ResManager.loadKDString("存在问题三: 应付金额（%1$s）与计算出来的应付金额（%2$s）不一致。", "PurContractApQtyAndAmountPlugin_2", "mpscmm-msbd-datamanage"), curAmount.toPlainString(), calAmount.toPlainString());
			consistent = false;
		}
		// Returning null signals a consistent entry; any non-null text means at least one of the
		// three values differs.
		return consistent ? null : msg;
	}

	@Override
	public String updateSql() {
		// The placeholders are bound in this order: payable price quantity, payable base quantity,
		// payable amount, then entry id.
		return "update t_conm_purcontractentry_r set fpayablepriceqty=?,fpayablebaseqty=?,fpayableamount=? where fentryid=?";
	}

	@Override
	public List<FixLogInfo> log(InspectData value) {
		// Field display names are looked up from the inspected entity's metadata, so each log
		// entry shows the field's label next to its key.
		Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(getExeDmfUnitInfo().getEntityNumber(),
				"payablepriceqty", "payablebaseqty", "payableamount");
		List<FixLogInfo> list = new ArrayList<>();
		// Each of the three payable fields gets one log entry holding its stored value and its
		// recomputed value as plain strings.
		list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(), "payablepriceqty", fieldName.get("payablepriceqty"),
				value.getCurQty().toPlainString(), value.getCalQty().toPlainString()));
		list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(), "payablebaseqty", fieldName.get("payablebaseqty"),
				value.getCurBaseQty().toPlainString(), value.getCalBaseQty().toPlainString()));
		list.add(new FixLogInfo(value.getBillId(), value.getBillNo(), value.getSeq(), value.getBillentryId(), "payableamount", fieldName.get("payableamount"),
				value.getCurAmount().toPlainString(), value.getCalAmount().toPlainString()));
		return list;
	}
}
