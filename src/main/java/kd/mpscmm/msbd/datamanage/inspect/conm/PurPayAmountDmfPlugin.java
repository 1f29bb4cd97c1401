/*
 * Checks and repairs the paid and prepaid totals stored on purchase contracts and on their payment
 * plan rows. The inspection and repair entry points run the same calculation. Contract ids from
 * the incoming data set are reloaded as full bills. record then captures the stored amounts into
 * one AmountInspectData per contract, and calHeadAmount and calPayEntryAmount add recomputed
 * amounts into those same objects. Inspection compares stored against computed values and returns
 * one error per differing field. Repair writes the computed values back through batched SQL and
 * returns a log row per rewritten field.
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
import kd.mpscmm.msbd.datamanage.inspect.common.ApWriteBackScmcHelper;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.AmountInspectData;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.EntryInspectData;

public class PurPayAmountDmfPlugin extends AbstractDmfPlugin {

	private static Log logger = LogFactory.getLog(PurPayAmountDmfPlugin.class);

	/**
	 * Adds the head and billentry fields the framework must load for each row, aliasing the entry
	 * fields so a row carries entryid, seq and entrysettleorg directly. When the option object
	 * exists, it is told that the entry key is billentry and that the business data type is 1.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fields = new ArrayList<>();
		fields.add("id");
		fields.add("billno");
		fields.add("paidpreallamount");
		fields.add("paidallamount");
		fields.add("billentry.id as entryid");
		fields.add("billentry.seq as seq");
		fields.add("billentry.entrysettleorg as entrysettleorg");
		e.getFieldKeys().addAll(fields);
		InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
		if (inspectOptionInfo != null) {
			inspectOptionInfo.setBillEntrySympol("billentry");
			inspectOptionInfo.setBizDataType(1);
		}
	}

	/**
	 * Runs the shared calculation over the data set and turns every difference into an error;
	 * nothing is written here.
	 */
	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet contracts) {
		List<AmountInspectData> calDataList = this.calculateData(contracts);
		return getErrorInfos(calDataList);
	}

	/**
	 * Produces up to two head errors per contract and up to two errors per payment plan row.
	 * Comparison uses compareTo, so scale is ignored: a stored 100.00 against a computed 100
	 * counts as equal and yields no error. Head errors pass a null entry id, while row errors pass
	 * the payment plan row id so the message points at that row.
	 */
	private List<OperateErrorInfo> getErrorInfos(List<AmountInspectData> calDataList) {
		List<OperateErrorInfo> errorList = new ArrayList<>();
		for (AmountInspectData data : calDataList) {
			BigDecimal calAmount = data.getCalAmount();
			BigDecimal calPreAmount = data.getCalPreAmount();
			BigDecimal curAmount = data.getCurAmount();
			BigDecimal curPreAmount = data.getCurPreAmount();
			String billNo = data.getBillNo();
			if (curAmount.compareTo(calAmount) != 0) {
				String msg = ResManager.loadKDString("单据头.已付金额%1$s与计算出的结果%2$s不相等。", "PurPayAmountDmfPlugin_0",
						"mpscmm-msbd-datamanage");
				errorList.add(getExpMsg(this.getClass().getSimpleName(),
						String.format(msg, curAmount.toPlainString(), calAmount.toPlainString()), data.getId(), null,
						billNo));
			}
			if (curPreAmount.compareTo(calPreAmount) != 0) {
				String msg = ResManager.loadKDString("单据头.已预付金额%1$s与计算出的结果%2$s不相等。", "PurPayAmountDmfPlugin_1",
						"mpscmm-msbd-datamanage");
				errorList.add(getExpMsg(this.getClass().getSimpleName(),
						String.format(msg, curPreAmount.toPlainString(), calPreAmount.toPlainString()), data.getId(),
						null, billNo));
			}
			Map<Long, EntryInspectData> entryDatas = data.getEntryDatas();
			// Contracts without payment plan rows have no entry map or an empty one, so only the
			// two head checks apply to them.
			if (entryDatas != null && entryDatas.size() > 0) {
				for (EntryInspectData entryInspectData : entryDatas.values()) {
					BigDecimal curJoinAmount = entryInspectData.getCurJoinAmount();
					BigDecimal curRealAmount = entryInspectData.getCurRealAmount();
					BigDecimal calJoinAmount = entryInspectData.getCalJoinAmount();
					BigDecimal calRealAmount = entryInspectData.getCalRealAmount();
					// This is the payment plan row's seq taken from payentry in record, not the
					// billentry seq.
					Integer seq = entryInspectData.getSeq();
					if (curJoinAmount.compareTo(calJoinAmount) != 0) {
						String msg = ResManager.loadKDString("付款计划第%1$s行关联付款金额%2$s与计算出的结果%3$s不相等。",
								"PurPayAmountDmfPlugin_2", "mpscmm-msbd-datamanage");
						errorList.add(getExpMsg(this.getClass().getSimpleName(),
								String.format(msg, String.valueOf(seq), curJoinAmount.toPlainString(),
										calJoinAmount.toPlainString()),
								data.getId(), entryInspectData.getEntryid(), billNo));
					}
					if (curRealAmount.compareTo(calRealAmount) != 0) {
						String msg = ResManager.loadKDString("付款计划第%1$s行已付金额%2$s与计算出的结果%3$s不相等。", "PurPayAmountDmfPlugin_3",
								"mpscmm-msbd-datamanage");
						errorList.add(getExpMsg(this.getClass().getSimpleName(),
								String.format(msg, String.valueOf(seq), curRealAmount.toPlainString(),
										calRealAmount.toPlainString()),
								data.getId(), entryInspectData.getEntryid(), billNo));
					}
				}
			}
		}
		return errorList;
	}

	/**
	 * The data set is read only for its id column and is consumed by this loop. The set keeps each
	 * contract id once, so a contract appearing in several rows is loaded only once.
	 */
	private List<AmountInspectData> calculateData(DataSet contracts) {
		List<AmountInspectData> datas = new ArrayList<>();
		Set<Long> contractIds = new HashSet<>(16);

		while (contracts.hasNext()) {
			Row row = contracts.next();
			Long id = row.getLong("id");
			contractIds.add(id);
		}
		// Full bills are reloaded because the calculation needs supplier, the supplier's internal
		// company and the payentry rows, none of which the fields added in onPreparePropertys
		// include.
		DynamicObject[] contractBills = BusinessDataServiceHelper.load("conm_purcontract",
				"id,billno,supplier,supplier.internal_company,paidpreallamount,paidallamount,"
						+ "billentry.id,billentry.seq,billentry.entrysettleorg,payentry.id,payentry.seq,payentry.joinpayamount,payentry.paidamount",
				new QFilter("id", "in", contractIds).toArray());
		// The order matters here. record must build the map first, because both calculation steps
		// only add into objects already in it and skip any id it lacks.
		HashMap<Long, AmountInspectData> inspectDataMap = record(contractBills);
		this.calHeadAmount(contractBills, inspectDataMap);
		this.calPayEntryAmount(contractBills, inspectDataMap);
		datas.addAll(inspectDataMap.values());
		return datas;
	}

	/**
	 * Builds one request map per payment plan row and asks ApWriteBackScmcHelper for every row's
	 * linked and paid amounts in a single call. Each row of a contract uses the settlement org of
	 * that contract's first billentry. Contracts with no billentry are skipped, matching record,
	 * which never adds them to the map.
	 */
	private void calPayEntryAmount(DynamicObject[] contractBills, HashMap<Long, AmountInspectData> inspectDataMap) {
		List<Map<String, Object>> allPayEntryParams = new ArrayList<>();
		for (DynamicObject bill : contractBills) {
			Object pkValue = bill.getPkValue();
			long partner = bill.getLong("supplier.id");
			// Only whether the supplier has an internal company is passed on, as a boolean flag.
			boolean inOrg = bill.getDynamicObject("supplier.internal_company") != null;
			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
			if (billentry.size() > 0) {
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

		// The helper is called only when at least one payment plan row exists.
		if (allPayEntryParams != null && allPayEntryParams.size() > 0) {
			List<Map<String, Object>> planAmountResult = ApWriteBackScmcHelper.writeBackPayPlanAmt(allPayEntryParams);
			if (planAmountResult != null) {
				for (Map<String, Object> map : planAmountResult) {
					Object mainbillid = map.get("mainbillid");
					Object mainbillentryid = map.get("mainbillentryid");
					BigDecimal joinpayamount = (BigDecimal) map.get("joinpayamount");
					BigDecimal paidamount = (BigDecimal) map.get("paidamount");
					AmountInspectData amountInpectData = inspectDataMap.get(mainbillid);
					// Result rows with a null amount, or for a contract not in the map, are
					// ignored and leave that row's computed values unchanged. Amounts are added
					// rather than assigned, so several result rows for one entry accumulate. For
					// example, results of 30 and 20 for the same row raise its computed value by
					// 50.
					if (amountInpectData != null && joinpayamount != null && paidamount != null) {
						Map<Long, EntryInspectData> entryDatas = amountInpectData.getEntryDatas();
						EntryInspectData entryInspectData = entryDatas.get(mainbillentryid);
						// A result for a row id that record did not capture is dropped.
						if (entryInspectData != null) {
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
	 * Computes head totals from two sources that add together. First, purchase orders in status C
	 * whose first entry points at one of these contracts of this entity contribute their own paid
	 * and prepaid totals, and those contracts are marked in hasOrderContract. Then every billentry
	 * of every contract becomes a request to writeBackHeadPaidAmt. The request is tagged
	 * accessType conm for marked contracts and self otherwise, and the two groups are sent in
	 * separate calls.
	 */
	private void calHeadAmount(DynamicObject[] contractBills, HashMap<Long, AmountInspectData> inspectDataMap) {
		Set<Object> contractIds = Arrays.stream(contractBills).map(DataEntityBase::getPkValue)
				.collect(Collectors.toSet());
		// The seq = 1 filter keeps at most one row per order, so an order whose several entries
		// point at the same contract is counted once.
		DynamicObjectCollection orderEntrys = QueryServiceHelper.query("pm_purorderbill",
				"id,paidpreallamount,paidallamount,billentry.conbillid as conbillid",
				new QFilter("billstatus", "=", "C")
						.and(new QFilter("billentry.seq", "=", 1))
						.and(new QFilter("billentry.conbillentity", "=", this.getExeDmfUnitInfo().getEntityNumber()))
						.and(new QFilter("billentry.conbillid", "in", contractIds)).toArray());
		HashSet<Long> hasOrderContract = new HashSet<>();
		for (DynamicObject orderEntry : orderEntrys) {
			long conbillid = orderEntry.getLong("conbillid");
			BigDecimal paidpreallamount = orderEntry.getBigDecimal("paidpreallamount");
			BigDecimal paidallamount = orderEntry.getBigDecimal("paidallamount");
			AmountInspectData amountInpectData = inspectDataMap.get(conbillid);
			// Only contracts present in the map are marked, so orders never affect contracts that
			// record left out.
			if (amountInpectData != null) {
				amountInpectData.setCalAmount(amountInpectData.getCalAmount().add(paidallamount));
				amountInpectData.setCalPreAmount(amountInpectData.getCalPreAmount().add(paidpreallamount));
				hasOrderContract.add(conbillid);
			}
		}

		List<Map<String, Object>> selfPayEntryParams = new ArrayList<>();
		List<Map<String, Object>> orderPayEntryParams = new ArrayList<>();
		for (DynamicObject bill : contractBills) {
			Object pkValue = bill.getPkValue();
			long partner = bill.getLong("supplier.id");
			boolean inOrg = bill.getDynamicObject("supplier.internal_company") != null;
			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billentry) {
				Object entryPk = entry.getPkValue();

				HashMap<String, Object> map = new HashMap<>();
				map.put("mainbillid", pkValue);
				map.put("mainbillentryid", entryPk);
				map.put("settleorgid", entry.getLong("entrysettleorg.id"));
				map.put("asstid", partner);
				map.put("internal_company", inOrg);
				// pkValue is a Long here, since record casts the same primary keys to Long, so it
				// matches the ids stored in hasOrderContract.
				if (hasOrderContract.contains(pkValue)) {
					map.put("accessType", "conm");
					orderPayEntryParams.add(map);
				} else {
					map.put("accessType", "self");
					selfPayEntryParams.add(map);
				}
			}
		}

		// Contracts without a qualifying order get only the helper's result added onto their
		// starting computed values.
		if (selfPayEntryParams != null && selfPayEntryParams.size() > 0) {
			List<Map<String, Object>> noOrderHeadAmountResult = ApWriteBackScmcHelper.writeBackHeadPaidAmt(selfPayEntryParams);
            if (noOrderHeadAmountResult != null) {
                for (Map<String, Object> map : noOrderHeadAmountResult) {
                    Object mainbillid = map.get("mainbillid");
                    BigDecimal paidpreallamount = (BigDecimal) map.get("paidpreallamount");
					BigDecimal paidallamount = (BigDecimal) map.get("paidallamount");
					AmountInspectData amountInpectData = inspectDataMap.get(mainbillid);
					if (amountInpectData != null) {
						BigDecimal calAmount = amountInpectData.getCalAmount();
						BigDecimal calPreAmount = amountInpectData.getCalPreAmount();
						amountInpectData.setCalAmount(paidallamount.add(calAmount));
						amountInpectData.setCalPreAmount(paidpreallamount.add(calPreAmount));
                    }
				}
			}
        }

		// For contracts with a qualifying order, the helper's result is added onto the order
		// totals already accumulated above. For example, an order total of 100 plus a returned 40
		// gives a computed head paid amount of 140.
		if (orderPayEntryParams != null && orderPayEntryParams.size() > 0) {
			List<Map<String, Object>> orderHeadAmountResult = ApWriteBackScmcHelper  
					.writeBackHeadPaidAmt(orderPayEntryParams);
			if (orderHeadAmountResult != null) {
				for (Map<String, Object> map : orderHeadAmountResult) {
					Object mainbillid = map.get("mainbillid");
					BigDecimal paidpreallamount = (BigDecimal) map.get("paidpreallamount");
					BigDecimal paidallamount = (BigDecimal) map.get("paidallamount");
					AmountInspectData amountInpectData = inspectDataMap.get(mainbillid);
					if (amountInpectData != null) {
						BigDecimal calAmount = amountInpectData.getCalAmount();
						BigDecimal calPreAmount = amountInpectData.getCalPreAmount();
						amountInpectData.setCalAmount(paidallamount.add(calAmount));
						amountInpectData.setCalPreAmount(paidpreallamount.add(calPreAmount));
					}
				}
			}
		}
	}

	/**
	 * Captures the stored amounts before any recalculation. It builds one AmountInspectData per
	 * contract, keyed by its Long id, with a nested EntryInspectData per payment plan row keyed by
	 * that row's id. Contracts with no billentry are left out entirely, so neither the check nor
	 * the repair ever touches them.
	 */
	private HashMap<Long, AmountInspectData> record(DynamicObject[] contractBills) {
		HashMap<Long, AmountInspectData> inspectDataMap = new HashMap<>();
		for (DynamicObject bill : contractBills) {
			Object pkValue = bill.getPkValue();
			String billNo = bill.getString("billno");
			BigDecimal paidpreallamount = bill.getBigDecimal("paidpreallamount");
			BigDecimal paidallamount = bill.getBigDecimal("paidallamount");
			long supplier = bill.getLong("supplier.id");
			boolean inOrg = bill.getDynamicObject("supplier.internal_company") != null;
			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
			if (billentry != null && billentry.size() > 0) {
				// The settlement org comes from the first billentry only and is copied onto every
				// payment plan row.
				long settleOrgId = billentry.get(0).getLong("entrysettleorg.id");
				DynamicObjectCollection payentry = bill.getDynamicObjectCollection("payentry");
				AmountInspectData inspectData = new AmountInspectData();
				inspectData.setId((Long) pkValue);
				inspectData.setBillNo(billNo);
				inspectData.setPartner(supplier);
				inspectData.setInOrg(inOrg);
				inspectData.setCurPreAmount(inspectData.getCurPreAmount().add(paidpreallamount));
				inspectData.setCurAmount(inspectData.getCalAmount().add(paidallamount));

				if (payentry != null && payentry.size() > 0) {
					Map<Long, EntryInspectData> entryDatas = inspectData.getEntryDatas();
					// The map is created only when payentry rows exist; getErrorInfos and
					// fixMainDataSet both check for null before iterating.
					if (entryDatas == null) {
						entryDatas = new HashMap<>();
						inspectData.setEntryDatas(entryDatas);
					}
					for (DynamicObject entry : payentry) {
						Object entryPk = entry.getPkValue();
						int seq = entry.getInt("seq");
						BigDecimal joinpayamount = entry.getBigDecimal("joinpayamount");
						BigDecimal paidamount = entry.getBigDecimal("paidamount");
						EntryInspectData entryInspectData = new EntryInspectData();
						entryInspectData.setEntryid((Long) entryPk);
						entryInspectData.setSeq(seq);
						entryInspectData.setSettleOrg(settleOrgId);
						entryInspectData
								.setCurJoinAmount(entryInspectData.getCurJoinAmount().add(joinpayamount));
						entryInspectData
								.setCurRealAmount(entryInspectData.getCurRealAmount().add(paidamount));
						// This Long key is the same one calPayEntryAmount uses to look up the
						// helper's results for this row.
						entryDatas.put((Long) entryPk, entryInspectData);
					}

				}
				inspectDataMap.put((Long) pkValue, inspectData);
			}
		}
		return inspectDataMap;
	}

	/**
	 * Repairs by recalculating and then writing the computed values straight to the contract
	 * tables with batched SQL. If either head amount differs, both head amounts are rewritten and
	 * both are logged, including the one that already matched. The same holds for the two payment
	 * plan row amounts. Head log rows use seq 0 and entry id 0L, while row log rows carry the
	 * payment plan seq and id.
	 */
	@Override
	public List<FixLogInfo> fixMainDataSet(DataSet mainData) {
		// Looks up the display names of the four fields for this entity so each log row can show
		// them next to the field key.
		Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(this.getExeDmfUnitInfo().getEntityNumber(), "paidpreallamount",
				"paidallamount", "joinpayamount", "paidamount");
		List<FixLogInfo> list = new ArrayList<>();
		List<Object[]> headList = new ArrayList<>();
		List<Object[]> entryList = new ArrayList<>();
		List<AmountInspectData> calDataList = this.calculateData(mainData);
		for (AmountInspectData data : calDataList) {
			BigDecimal calAmount = data.getCalAmount();
			BigDecimal calPreAmount = data.getCalPreAmount();
			BigDecimal curAmount = data.getCurAmount();
			BigDecimal curPreAmount = data.getCurPreAmount();

			if (curAmount.compareTo(calAmount) != 0 || curPreAmount.compareTo(calPreAmount) != 0) {
				// The parameter order follows the placeholders in headSql: prepaid amount, paid
				// amount, then the contract id.
				Object[] param = new Object[3];
				param[0] = data.getCalPreAmount();
				param[1] = data.getCalAmount();
				param[2] = data.getId();
				headList.add(param);
				FixLogInfo preAmountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(), 0, 0L, "paidpreallamount",
						fieldName.get("paidpreallamount"), curPreAmount.toPlainString(), calPreAmount.toPlainString());
				FixLogInfo amountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(), 0, 0L, "paidallamount",
						fieldName.get("paidallamount"), curAmount.toPlainString(), calAmount.toPlainString());
				list.add(preAmountLogInfo);
				list.add(amountLogInfo);
			}
			Map<Long, EntryInspectData> entryDatas = data.getEntryDatas();
			if (entryDatas != null && entryDatas.size() > 0) {
				for (EntryInspectData entryInspectData : entryDatas.values()) {
					BigDecimal curJoinAmount = entryInspectData.getCurJoinAmount();
					BigDecimal curRealAmount = entryInspectData.getCurRealAmount();
					BigDecimal calJoinAmount = entryInspectData.getCalJoinAmount();
					BigDecimal calRealAmount = entryInspectData.getCalRealAmount();
					if (curJoinAmount.compareTo(calJoinAmount) != 0 || curRealAmount.compareTo(calRealAmount) != 0) {
						// The order matches entrySql: linked amount, paid amount, then the payment
						// plan row id.
						Object[] param = new Object[3];
						param[0] = entryInspectData.getCalJoinAmount();
						param[1] = entryInspectData.getCalRealAmount();
						param[2] = entryInspectData.getEntryid();
						entryList.add(param);
						FixLogInfo joinAmountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(),
								entryInspectData.getSeq(), entryInspectData.getEntryid(), "joinpayamount",
								fieldName.get("joinpayamount"), curJoinAmount.toPlainString(),
								calJoinAmount.toPlainString());
						FixLogInfo realAmountLogInfo = new FixLogInfo(data.getId(), data.getBillNo(),
								entryInspectData.getSeq(), entryInspectData.getEntryid(), "paidamount",
								fieldName.get("paidamount"), curRealAmount.toPlainString(),
								calRealAmount.toPlainString());
						list.add(joinAmountLogInfo);
						list.add(realAmountLogInfo);
					}
				}
			}
		}
		// Head amounts are updated by fid and payment plan amounts by fentryid, both on the scm
		// route.
		String headSql = "update t_conm_purcontract_f set fpaidpreallamount=?,fpaidallamount=? where fid=?";
		String entrySql = "update t_conm_purcontractpentry set fjoinpayamount=?,fpaidamount=? where fentryid=?";
		if (headList != null && headList.size() > 0) {
			// Lists over 1000 rows are split by DmfSchemeExecuteHelper.partition with size 1000,
			// and each part runs as its own batch. Smaller lists go in a single batch.
			if (headList.size() > 1000) {
				List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(headList, 1000);
				partition.forEach(batch -> DB.executeBatch(DBRoute.of("scm"), headSql, batch));
			} else {
				DB.executeBatch(DBRoute.of("scm"), headSql, headList);
			}
		}
		// Payment plan rows are written independently of the head rows, so a contract can get row
		// updates even when its head totals matched.
		if (entryList != null && entryList.size() > 0) {
			if (entryList.size() > 1000) {
				List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(entryList, 1000);
				partition.forEach(batch -> DB.executeBatch(DBRoute.of("scm"), entrySql, batch));
			} else {
				DB.executeBatch(DBRoute.of("scm"), entrySql, entryList);
			}
		}
		return list;
	}
}
