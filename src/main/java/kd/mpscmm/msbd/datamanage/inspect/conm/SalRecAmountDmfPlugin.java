/*
 * Checks each sales contract's stored received and pre-received header totals, and each payment
 * plan row's joined and received amounts, against values recomputed from approved sales orders and
 * from the ArWriteBackScmcHelper write-back calculations, and can write the recomputed values
 * back. Both exeInspectUnitExtPlugin and fixMainDataSet go through calculateData. It collects
 * contract ids from the DataSet, reloads the contracts, and lets record build one
 * AmountInspectData per contract holding the stored values. calHeadAmount and calPayEntryAmount
 * then add computed amounts onto those same objects, so record must run first. Inspection turns
 * mismatches into OperateErrorInfo entries; fixing turns them into batched SQL updates plus
 * FixLogInfo entries.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.common.ArWriteBackScmcHelper;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.AmountInspectData;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.EntryInspectData;

/**
 * 销售合同表头已收预收金额与行项目收款计划汇总比对是否相等
 */
public class SalRecAmountDmfPlugin extends AbstractDmfPlugin {

	private static Log logger = LogFactory.getLog(SalRecAmountDmfPlugin.class);

	/**
	 * Adds the contract id, bill number, both header totals and the bill entry id, seq and settle
	 * org to the query, so each DataSet row seen later carries a contract id that calculateData
	 * can read.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fields = new ArrayList<>();
		fields.add("id");
		fields.add("billno");
		fields.add("prereceiptallamount");	// 已预收合计金额
		fields.add("receiptallamount");		// 已收合计金额
		fields.add("billentry.id as entryid");	// 销售合同明细分录Id
		fields.add("billentry.seq as seq");		// 销售合同明细序号
		fields.add("billentry.entrysettleorg as entrysettleorg");	// 结算组织
		e.getFieldKeys().addAll(fields);

		// The inspect option info is only adjusted when the framework supplies one; it marks
		// "billentry" as the entry collection and sets biz data type 1.
		InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
		if(inspectOptionInfo != null) {
			inspectOptionInfo.setBillEntrySympol("billentry");
			inspectOptionInfo.setBizDataType(1);
		}
	}

	/**
	 * Inspection only recomputes and compares; nothing is written here, unlike fixMainDataSet,
	 * which runs the same calculation and then updates the tables.
	 */
	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet dataSet) {

		List<AmountInspectData> calDataList = this.calculateData(dataSet);

		return this.getErrorInfos(calDataList);
	}

	/**
	 * 比对当前值与计算值,生成错误信息
	 * 需要比对的是单据表头和根据关联表计算的汇总值
	 * @param calDataList
	 * @return
	 */
	private List<OperateErrorInfo> getErrorInfos(List<AmountInspectData> calDataList) {

		List<OperateErrorInfo> errorList = new ArrayList<>();

		// Each contract can yield up to two header errors plus two errors per payment plan row, so
		// one contract may appear several times in the result.
		for (AmountInspectData data : calDataList) {

			BigDecimal calAmount = data.getCalAmount();
			BigDecimal calPreAmount = data.getCalPreAmount();
			BigDecimal curAmount = data.getCurAmount();
			BigDecimal curPreAmount = data.getCurPreAmount();

			String billNo = data.getBillNo();

			// compareTo ignores scale, so stored 100.00 and computed 100 count as equal and
			// produce no error.
			if (curAmount.compareTo(calAmount) != 0) {
				// The resource text is loaded with no arguments and its %1$s and %2$s placeholders
				// are filled afterwards by String.format, with the current value first and the
				// computed value second.
				String msg = ResManager.loadKDString("单据头.已收金额%1$s与计算出的结果%2$s不相等。",
						"SalRecAmountDmfPlugin_0", "mpscmm-msbd-datamanage",
						new Object[]{});
				errorList.add(this.getExpMsg(getClass().getSimpleName(),
						String.format(msg, curAmount.toPlainString(), calAmount.toPlainString()), data.getId(),
						null, billNo));
			}

			if (curPreAmount.compareTo(calPreAmount) != 0) {
				String msg = ResManager.loadKDString("单据头.已预收金额%1$s与计算出的结果%2$s不相等。",
						"SalRecAmountDmfPlugin_1", "mpscmm-msbd-datamanage",
						new Object[]{});
				errorList.add(this.getExpMsg(getClass().getSimpleName(),
						String.format(msg, curPreAmount.toPlainString(), calPreAmount.toPlainString()), data.getId(),
						null, billNo));
			}

			Map<Long, EntryInspectData> entryDatas = data.getEntryDatas();
			// Contracts whose payment plan was empty in record may have no entry map, so only
			// header checks apply to them.
			if (entryDatas!=null && entryDatas.size() > 0) {
				for (EntryInspectData entryInspectData : entryDatas.values()) {
					
					
					BigDecimal curJoinAmount = entryInspectData.getCurJoinAmount();
					BigDecimal curRealAmount = entryInspectData.getCurRealAmount();
					BigDecimal calJoinAmount = entryInspectData.getCalJoinAmount();
					BigDecimal calRealAmount = entryInspectData.getCalRealAmount();
					
					
					Integer seq = entryInspectData.getSeq();
					
					// Row-level errors pass the plan row id, and header errors pass null, so a row
					// error points at the exact payment plan line, and the message shows its seq.
					if (curJoinAmount.compareTo(calJoinAmount) != 0) {
						String msg = ResManager.loadKDString("收款计划第%1$s行关联收款金额%2$s与计算出的结果%3$s不相等。",
								"SalRecAmountDmfPlugin_2", "mpscmm-msbd-datamanage",
								new Object[]{});
						errorList.add(this.getExpMsg(getClass().getSimpleName(),
								String.format(msg, String.valueOf(seq), curJoinAmount.toPlainString(), calJoinAmount.toPlainString()), data.getId(),
								entryInspectData.getEntryid(), billNo));
					}
					
					if (curRealAmount.compareTo(calRealAmount) != 0) {
						String msg = ResManager.loadKDString("收款计划第%1$s行已收金额%2$s与计算出的结果%3$s不相等。",
								"SalRecAmountDmfPlugin_3", "mpscmm-msbd-datamanage",
								new Object[]{});
						errorList.add(this.getExpMsg(getClass().getSimpleName(),
								String.format(msg, String.valueOf(seq), curRealAmount.toPlainString(), calRealAmount.toPlainString()), data.getId(),
								entryInspectData.getEntryid(), billNo));
					}
				}
 			}
		}
		return errorList;
	}

	/**
	 * 采集单据实际数据
	 * 需要比对的是单据表头和根据关联表计算的汇总值
	 * @param data
	 * @return
	 */
	private List<AmountInspectData> calculateData(DataSet data) {

		List<AmountInspectData> datas = new ArrayList<AmountInspectData>();

		// 汇总合同id
		Set<Long> contractIds = new HashSet<>(16);
		// The DataSet carries bill entry columns, so one contract appears once per entry row;
		// collecting into a Set reduces it to one id per contract.
		while (data.hasNext()) {
			Row row = data.next();
			Long id = row.getLong("id");
			contractIds.add(id);
		}

		// 加载合同单据
		DynamicObject[] contractBills = BusinessDataServiceHelper.load("conm_salcontract",
				"id,billno,customer,customer.internal_company,prereceiptallamount,receiptallamount,billentry.id.billentry.seq,billentry.entrysettleorg,payentry.id,payentry.seq,payentry.joinpayamount,payentry.paidamount",
				new QFilter("id", "in", contractIds).toArray());

		// 记录合同汇总数据
		HashMap<Long, AmountInspectData> inspectDataMap = this.record(contractBills);

		// 比对销售合同的预收、已收金额
		this.calHeadAmount(contractBills, inspectDataMap);

		// 比对计划收款信息;
		this.calPayEntryAmount(contractBills, inspectDataMap);

		// Only contracts that record put in the map, those with at least one bill entry, are
		// returned, so the rest are never reported or fixed.
		datas.addAll(inspectDataMap.values());

		return datas;
	}

	/**
	 * 比较合同单据头的已预收、已收金额
	 * @param contractBills
	 * @param inspectDataMap
	 */
	private void calHeadAmount(DynamicObject[] contractBills, HashMap<Long, AmountInspectData> inspectDataMap) {

		// 汇总合同dyId
		Set<Object> contractIds = Arrays.stream(contractBills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

		// Only approved (status "C") sales orders whose first entry row references this contract
		// entity and one of these contract ids are read; the seq 1 filter gives one row per order,
		// so each order's header amounts are counted once.
		DynamicObjectCollection orderEntrys = QueryServiceHelper.query("sm_salorder",
				"id,prereceiptamount,receiptamount,billentry.conbillid as conbillid",
				new QFilter("billstatus", "=", "C").and(new QFilter("billentry.seq", "=", 1))
						.and(new QFilter("billentry.conbillentity", "=", getExeDmfUnitInfo().getEntityNumber()))
						.and(new QFilter("billentry.conbillid", "in", contractIds)).toArray());

		// Holds ids of contracts that have at least one such order; this decides below whether a
		// contract's rows are sent as "conm" or "self".
		HashSet<Long> hasOrderContract = new HashSet<>();

		for (DynamicObject orderEntry : orderEntrys) {
			long conbillid = orderEntry.getLong("conbillid");
			BigDecimal prereceiptallamount = orderEntry.getBigDecimal("prereceiptamount");
			BigDecimal receiptallamount = orderEntry.getBigDecimal("receiptamount");
			AmountInspectData amountInpectData = inspectDataMap.get(conbillid);
			// Order amounts are summed per contract, e.g. two orders on contract 100 with received
			// 30 and 20 add 50 to its computed received total; orders for contracts not in the map
			// are ignored.
			if (amountInpectData != null) {
				amountInpectData.setCalAmount(amountInpectData.getCalAmount().add(receiptallamount));
				amountInpectData.setCalPreAmount(amountInpectData.getCalPreAmount().add(prereceiptallamount));
				hasOrderContract.add(conbillid);
			}
		}

		// Three parameter lists: bill entry rows and payment plan rows of contracts without
		// orders, and both row kinds of contracts with orders.
		List<Map<String, Object>> selfPayEntryParams = new ArrayList<>();
		List<Map<String, Object>> selfBillEntryParams = new ArrayList<>();
		List<Map<String, Object>> orderBillEntryParams = new ArrayList<>();

		// Every bill entry row and every payment plan row becomes one parameter map carrying
		// contract id, row id, settle org, customer id and the internal-customer flag.
		for (DynamicObject bill : contractBills) {

			Object pkValue = bill.getPkValue();
			long partner = bill.getLong("customer.id");
			boolean inOrg = bill.getDynamicObject("customer.internal_company") != null;

			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");

			// Contracts with no bill entries contribute no parameters, matching record, which
			// leaves them out of the map.
			if (billentry.size() > 0) {
				
				for (DynamicObject entry : billentry) {
					
					Object entryPk = entry.getPkValue();


					long settleOrgId = entry.getLong("entrysettleorg.id");
					
					Map<String, Object> map = new HashMap<>();
					map.put("mainbillid", pkValue);
					map.put("mainbillentryid", entryPk);
					map.put("settleorgid", settleOrgId);
					map.put("asstid", partner);
					map.put("internal_company", inOrg);

					// 有订单来源的合同,标识为conm,由销售订单中参与写回的字段写回即可,否则自己汇总合同收款计划来写回.
					if (hasOrderContract.contains(pkValue)) {
						map.put("accessType", "conm");
						orderBillEntryParams.add(map);
						continue;
					}

					map.put("accessType", "self");
					selfBillEntryParams.add(map);
				}

				// 多行结算组织时，写入第一行结算组织
				long settleOrgId = billentry.get(0).getLong("entrysettleorg.id");
				
				// Payment plan rows have no settle org of their own here, so all of them take the
				// first bill entry's settle org read just above.
				DynamicObjectCollection payentry = bill.getDynamicObjectCollection("payentry");
				for (DynamicObject entry : payentry) {
					
					Object entryPk = entry.getPkValue();
					
					HashMap<String, Object> map = new HashMap<>();
					map.put("mainbillid", pkValue);
					map.put("mainbillentryid", entryPk);
					map.put("settleorgid", settleOrgId);
					map.put("asstid", partner);
					map.put("internal_company", inOrg);

					// 有订单来源的合同,标识为conm,由销售订单中参与写回的字段写回即可,否则自己汇总合同收款计划来写回.
					if (hasOrderContract.contains(pkValue)) {
						map.put("accessType", "conm");
						orderBillEntryParams.add(map);
						continue;
					}

					map.put("accessType", "self");
					selfPayEntryParams.add(map);
				}
			}
		}

		// Merging the two self lists lets one helper call compute both kinds of rows for contracts
		// without orders.
		selfBillEntryParams.addAll(selfPayEntryParams);

		// 自产生的销售合同汇总写回,包含头汇总,收款调整汇总
		this.calSelfHeadAmount(inspectDataMap, selfBillEntryParams);
		// 有订单生的销售合同,收款调整汇总
		this.calSelfHeadAmount(inspectDataMap, orderBillEntryParams);
	}

	/**
	 * Builds one parameter map per payment plan row of every contract with bill entries, whether
	 * or not it has orders, asks writeBackPlanRecAmt for each row's joined and received amounts,
	 * and adds them onto the matching EntryInspectData computed fields.
	 */
	private void calPayEntryAmount(DynamicObject[] contractBills, HashMap<Long, AmountInspectData> inspectDataMap) {
		
		// 收款计划采取统一按合同计算,有无订单一致
		List<Map<String, Object>> allPayEntryParams = new ArrayList<>();
		
		for (DynamicObject bill : contractBills) {
			Object pkValue = bill.getPkValue();
			long partner = bill.getLong("customer.id");
			boolean inOrg = bill.getDynamicObject("customer.internal_company") != null;

			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");

			if (billentry.size() > 0) {

				// 多行结算组织时，写入第一行结算组织
				long settleOrgId = billentry.get(0).getLong("entrysettleorg.id");

				DynamicObjectCollection payentry = bill.getDynamicObjectCollection("payentry");
				for (DynamicObject entry : payentry) {
					
					Object entryPk = entry.getPkValue();
					
					HashMap<String, Object> map = new HashMap<>();
					map.put("mainbillid", pkValue);
					map.put("mainbillentryid", entryPk);
					map.put("settleorgid", settleOrgId);
					map.put("asstid", partner);
					map.put("internal_company", inOrg);

					allPayEntryParams.add(map);
				}
			}
		}

		if (allPayEntryParams != null && allPayEntryParams.size() > 0) {
			
			// Each result map is matched back to its contract by mainbillid and to its plan row by
			// mainbillentryid.
			List<Map<String, Object>> planAmountResult = ArWriteBackScmcHelper.writeBackPlanRecAmt(allPayEntryParams);
			if(planAmountResult != null) {
				
				for(Map<String, Object> map : planAmountResult) {
					
					Object mainbillid = map.get("mainbillid");
					Object mainbillentryid = map.get("mainbillentryid");
					
					BigDecimal joinpayamount = (BigDecimal)map.get("joinrecamount");
					BigDecimal paidamount = (BigDecimal)map.get("recamount");
					
					AmountInspectData amountInpectData = inspectDataMap.get(mainbillid);
					// A result lacking either amount is skipped entirely, leaving that row's
					// computed values unchanged.
					if (amountInpectData != null && joinpayamount != null && paidamount != null) {
						
						Map<Long, EntryInspectData> entryDatas = amountInpectData.getEntryDatas();
						
						EntryInspectData entryInspectData = entryDatas.get(mainbillentryid);
						
						// Results for plan rows not recorded in the entry map are ignored; several
						// results for the same row are summed.
						if(entryInspectData != null) {
							BigDecimal calJoinAmount = entryInspectData.getCalJoinAmount();
							BigDecimal calRealAmount = entryInspectData.getCalRealAmount();
							entryInspectData.setCalJoinAmount(calJoinAmount.add(joinpayamount));
							entryInspectData.setCalRealAmount(calRealAmount.add(paidamount));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the map from contract id to AmountInspectData, holding the stored header totals and,
	 * keyed by plan row id, each payment plan row's stored joined and received amounts; contracts
	 * without bill entries are skipped.
	 */
	private HashMap<Long, AmountInspectData> record(DynamicObject[] contractBills) {

		// 最外层容器.
		HashMap<Long, AmountInspectData> inspectDataMap = new HashMap<>();

		for (DynamicObject bill : contractBills) {

			Object pkValue = bill.getPkValue();
			String billNo = bill.getString("billno");
			BigDecimal prereceiptallamount = bill.getBigDecimal("prereceiptallamount");
			BigDecimal receiptallamount = bill.getBigDecimal("receiptallamount");

			long customer = bill.getLong("customer.id");
			boolean inOrg = bill.getDynamicObject("customer.internal_company") != null;

			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");

			if (billentry != null && billentry.size() > 0) {

				// 多行结算组织时，写入第一行结算组织信息.
				DynamicObject firstEntry = billentry.get(0);
				// Like the parameter builders, each plan row is tagged with the first bill entry's
				// settle org.
				long settleOrgId = firstEntry.getLong("entrysettleorg.id");

				DynamicObjectCollection payentry = bill.getDynamicObjectCollection("payentry");

				AmountInspectData inspectData = new AmountInspectData();
				inspectData.setId((Long) pkValue);// 合同单据头Id
				inspectData.setBillNo(billNo);// 合同单据号
				inspectData.setPartner(customer);// 客户Id
				inspectData.setInOrg(inOrg);// 是否内部客户
				// The stored amounts are added onto the object's starting values, and the computed
				// fields are left for the calculation steps to fill.
				inspectData.setCurPreAmount(inspectData.getCurPreAmount().add(prereceiptallamount));// 已预收合计金额
				inspectData.setCurAmount(inspectData.getCalAmount().add(receiptallamount));// 已收合计金额

				if (payentry != null && payentry.size() > 0) {

					// entryId,EntryInspectData
					Map<Long, EntryInspectData> entryDatas = inspectData.getEntryDatas();
					// The entry map is created here only when the contract has payment plan rows.
					if (entryDatas == null) {
						entryDatas = new HashMap<>();
						inspectData.setEntryDatas(entryDatas);
					}

					for (DynamicObject entry : payentry) {
						
						Object entryPk = entry.getPkValue();
						
						// The plan row seq is kept only for messages and fix logs; lookups use the
						// row id.
						int seq = entry.getInt("seq");

						// 关联收款金额
						BigDecimal joinpayamount = entry.getBigDecimal("joinpayamount");
						
						// 已收款金额
						BigDecimal paidamount = entry.getBigDecimal("paidamount");

						EntryInspectData entryInspectData = new EntryInspectData();
						entryInspectData.setEntryid((Long) entryPk);// 计划收款行Id
						entryInspectData.setSeq(seq);// 计划收款行号
						entryInspectData.setSettleOrg(settleOrgId);// 结算组织信息
						entryInspectData.setCurJoinAmount(entryInspectData.getCurJoinAmount().add(joinpayamount));// 当前关联收款金额
						entryInspectData.setCurRealAmount(entryInspectData.getCurRealAmount().add(paidamount));// 当前已收金额

						// Keyed by plan row id, which calPayEntryAmount and both comparison loops
						// use to find the row.
						entryDatas.put((Long) entryPk, entryInspectData);
					}
				}

				inspectDataMap.put((Long) pkValue, inspectData);
			}
		}
		return inspectDataMap;
	}

	/**
	 * 销售合同的合计预收/已收金额
	 * @param inspectDataMap
	 * @param materialBillEntryParams
	 */
	private void calSelfHeadAmount(HashMap<Long, AmountInspectData> inspectDataMap,
			List<Map<String, Object>> materialBillEntryParams) {
		// An empty parameter list skips the helper call, so the second call does nothing when no
		// contract has orders.
		if (materialBillEntryParams != null && materialBillEntryParams.size() > 0) {
			List<Map<String, Object>> noOrderHeadAmountResult = ArWriteBackScmcHelper
					.writeBackHeadRecAmt(materialBillEntryParams);

			if (noOrderHeadAmountResult != null) {
				for (Map<String, Object> map : noOrderHeadAmountResult) {
					Object mainbillid = map.get("mainbillid");// 源单id
					BigDecimal prereceiptallamount = (BigDecimal) map.get("prereceiptallamount");// 已预收合计金额
					BigDecimal receiptallamount = (BigDecimal) map.get("receiptallamount");// 已收合计金额

					// Results for contracts missing from the map are ignored.
					AmountInspectData amountInpectData = inspectDataMap.get(mainbillid);
					if (amountInpectData != null) {
						BigDecimal calAmount = amountInpectData.getCalAmount();
						BigDecimal calPreAmount = amountInpectData.getCalPreAmount();

						// Adding, not assigning, lets the self and order calls and the earlier
						// order sums accumulate on the same contract.
						amountInpectData.setCalAmount(receiptallamount.add(calAmount));// 已收合计金额
						amountInpectData.setCalPreAmount(prereceiptallamount.add(calPreAmount));// 已预收合计金额
					}
				}
			}
		}
	}

	/**
	 * 替换为正确值
	 */
	@Override
	public List<FixLogInfo> fixMainDataSet(DataSet dataSet) {

		// Looks up the display names of the four fields so each fix log shows a readable field
		// name beside its key.
		Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(getExeDmfUnitInfo().getEntityNumber(),
				"prereceiptallamount", "receiptallamount", "joinpayamount", "paidamount");
		
		List<FixLogInfo> list = new ArrayList<>();

		List<Object[]> headList = new ArrayList<>();
		List<Object[]> entryList = new ArrayList<>();

		// The values are recomputed here and not taken from an earlier inspection run, so the fix
		// reflects the data at fix time.
		List<AmountInspectData> calDataList = calculateData(dataSet);
		for (AmountInspectData data : calDataList) {

			BigDecimal calAmount = data.getCalAmount();
			BigDecimal calPreAmount = data.getCalPreAmount();
			BigDecimal curAmount = data.getCurAmount();
			BigDecimal curPreAmount = data.getCurPreAmount();

			// 表头的已预收和已收金额不一致时,才更新
			if (curAmount.compareTo(calAmount) != 0 || curPreAmount.compareTo(calPreAmount) != 0) {
				// The array order must match the headSql placeholders: pre-received, then
				// received, then contract id.
				Object[] param = new Object[3];
				param[0] = data.getCalPreAmount();
				param[1] = data.getCalAmount();
				param[2] = data.getId();
				headList.add(param);

				// Header logs use seq 0 and entry id 0L, since they concern the contract header
				// and not a row.
				FixLogInfo preAmountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(), 0, 0L,
						"prereceiptallamount", fieldName.get("prereceiptallamount"), curPreAmount.toPlainString(), calPreAmount.toPlainString());
				FixLogInfo amountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(), 0, 0L, "receiptallamount", fieldName.get("receiptallamount"),
						curAmount.toPlainString(), calAmount.toPlainString());

				list.add(preAmountLogInfo);
				list.add(amountLogInfo);
			}

			Map<Long, EntryInspectData> entryDatas = data.getEntryDatas();

			if (entryDatas!=null && entryDatas.size() > 0) {
				for (EntryInspectData entryInspectData : entryDatas.values()) {
					BigDecimal curJoinAmount = entryInspectData.getCurJoinAmount();
					BigDecimal curRealAmount = entryInspectData.getCurRealAmount();
					BigDecimal calJoinAmount = entryInspectData.getCalJoinAmount();
					BigDecimal calRealAmount = entryInspectData.getCalRealAmount();

					// Row fixes follow the header rule: if either amount differs, both columns are
					// written and both values logged.
					if (curJoinAmount.compareTo(calJoinAmount) != 0 || curRealAmount.compareTo(calRealAmount) != 0) {
						// The array order must match the entrySql placeholders: joined amount,
						// received amount, then plan row id.
						Object[] param = new Object[3];
						param[0] = entryInspectData.getCalJoinAmount();
						param[1] = entryInspectData.getCalRealAmount();
						param[2] = entryInspectData.getEntryid();
						entryList.add(param);

						FixLogInfo joinAmountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(), entryInspectData.getSeq(), entryInspectData.getEntryid(),
								"joinpayamount", fieldName.get("joinpayamount"), curJoinAmount.toPlainString(), calJoinAmount.toPlainString());
						FixLogInfo realAmountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(), entryInspectData.getSeq(), entryInspectData.getEntryid(),
								"paidamount", fieldName.get("paidamount"), curRealAmount.toPlainString(), calRealAmount.toPlainString());

						list.add(joinAmountLogInfo);
						list.add(realAmountLogInfo);
					}
				}
			}
		}

		// The corrections go straight to the table columns by SQL on the "scm" route rather than
		// through saving bill objects.
		String headSql = "update t_conm_salcontract_f set fprereceiptallamount=?,freceiptallamount=? where fid=?";
		String entrySql = "update t_conm_salcontractpentry set fjoinpayamount=?,fpaidamount=? where fentryid=?";

		if (headList != null && headList.size() > 0) {
			// More than 1000 parameter sets are split into batches of 1000, e.g. 2500 header
			// updates run as batches of 1000, 1000 and 500.
			if (headList.size() > 1000) {
				List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(headList, 1000);
				partition.forEach(batch -> {
					DB.executeBatch(DBRoute.of("scm"), headSql, batch);
				});
			} else {
				DB.executeBatch(DBRoute.of("scm"), headSql, headList);
			}
		}

		// Plan row updates are batched the same way as the header updates.
		if (entryList != null && entryList.size() > 0) {
			if (entryList.size() > 1000) {
				List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(entryList, 1000);
				partition.forEach(batch -> {
					DB.executeBatch(DBRoute.of("scm"), entrySql, batch);
				});
			} else {
				DB.executeBatch(DBRoute.of("scm"), entrySql, entryList);
			}
		}
		// The returned logs list every changed field with its old and new value; they are built
		// before the updates run.
		return list;
	}
}
