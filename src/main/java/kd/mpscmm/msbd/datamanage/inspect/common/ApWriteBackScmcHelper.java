/*
 * Computes the amounts that supply-chain documents get written back from payable bills, payment
 * bills and settlement records. writeBackHeadPaidAmt adds per-bill paid and prepaid totals from
 * payment bills (processCasPayBill) to amounts that processSettleRecord spreads from settlement
 * records over payable entries, then merges them by core bill id. writeBackPayPlanAmt sums joined
 * and paid amounts per core entry from payment bills, less their self settlements.
 * constructWriteBackScmcParam sums quantities and amounts from payable entries with billstatus
 * "C", then subtracts self-settled amounts. Working maps are keyed by
 * "mainbillid_mainbillentryid", built before the queries and changed in place. The thread-local
 * count links the plan allocation loops to allocationAmtByPlan.
 */
package kd.mpscmm.msbd.datamanage.inspect.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;

/**
 * 释义：<br>
 * 核销回写支持类
 */
public class ApWriteBackScmcHelper {

	/**
	 * Logs the inputs and intermediate maps of the public entry points.
	 */
	private static final Log logger = LogFactory.getLog(ApWriteBackScmcHelper.class);


	/**
	 * 供应链插件核销回写单据头已付金额服务
	 *
	 * @param params 传入参数
	 * @return List<Map < String, Object>> 应付单头已付金额
	 */
	public static List<Map<String, Object>> writeBackHeadPaidAmt(List<Map<String, Object>> params) {

		// Empty or null input gives an empty mutable list; the guard must come first, because the
		// next line reads params.get(0).
		if (params == null || params.isEmpty()) {
			return new ArrayList<>(2);
		}
		// accessType is read only from the first param, so the whole batch is treated as one
		// access type; processCasPayBill and processSettleRecord read it the same way.
		Object accessType = params.get(0).get("accessType");
		logger.info("writeBackHeadPaidAmt - params : " + params + " accessType:" + accessType);
		// 统计付款单上核心单据的已付金额
		Map<Long, Map<String, BigDecimal>> corePrePayMap = processCasPayBill(params);
		// corePrePayMap is keyed by core bill id alone, not by entry, and holds paidpreallamount
		// and paidallamount totals from payment bills.
		logger.info("writeBackHeadPaidAmt - corePrePayMap : " + corePrePayMap);
		// 1、查询付款单、应付单，应付单关联付款单，付款单的关联来源单据，
		// 2、查询结算记录单、付款单关联结算记录单
		// 3、获取入参数据，根据组织、核心单据、关联来源单据，进行匹配，
		Map<String, Map<String, Object>> settleAmountMap = processSettleRecord(params);
		// settleAmountMap has one zero-initialised map per distinct input key, filled from
		// settlement records; the merge below folds both maps into one result per core bill id.
		logger.info("writeBackHeadPaidAmt - settleAmountMap : " + settleAmountMap);
		// 4、核心单据上的数据与 基于结算给出的数据 汇总
		return writeBackHeadPaidAmtMergeParam(corePrePayMap, settleAmountMap);
	}

	/**
	 * 供应链插件核销回写订单付款计划服务
	 * <br>
	 * 1、初始化计算参数
	 * <br>
	 * 2、查询付款单
	 * <br>
	 * 3、付款单作为“已申请，已付款”
	 *
	 * @param params List<Map<String, Object>> 入参
	 * @return List<Map < String, Object>> 回写结果
	 */
	public static List<Map<String, Object>> writeBackPayPlanAmt(List<Map<String, Object>> params) {
		// Same guard as the other entry points: no params gives an empty list and no query.
		if (params == null || params.isEmpty()) {
			return new ArrayList<>(2);
		}
		logger.info("writeBackPayPlanAmt - params : " + params);
		// 1、初始化计算参数
		Map<String, Map<String, Object>> result = getInitResult(params);
		// The ids are cast to Long, so a param holding another type fails here; a null id is added
		// to the set as it is.
		Set<Long> mainBillIds = new HashSet<>(64);
		Set<Long> mainBillEntryIds = new HashSet<>(64);
		for (Map<String, Object> param : params) {
			mainBillIds.add((Long) param.get("mainbillid"));
			mainBillEntryIds.add((Long) param.get("mainbillentryid"));
		}
		// Both conditions are checked separately, so a payment entry can match the bill id of one
		// param and the entry id of another; such cross pairs are dropped later because their
		// composite key is not in result.
		QFilter qFilter = new QFilter("entry.e_corebillid", "in", mainBillIds);
		qFilter.and("entry.e_corebillentryid", "in", mainBillEntryIds);
		// processOrderPayPlan4PayBill next fills joinpayamount and paidamount of the result maps
		// in place.
		logger.info("writeBackPayPlanAmt - result.values()_0 : " + result.values());
		// 2、查询付款单
		processOrderPayPlan4PayBill(qFilter, result);
		logger.info("writeBackPayPlanAmt - result.values()_2 : " + result.values());
		// One map per distinct key; params that repeat a key collapse into the map of the last of
		// them.
		return new ArrayList<>(result.values());
	}


	/**
	 * 供应链插件组装回写应付单待核销金额参数
	 * <br/>
	 * 	1、初始化回写参数；
	 * <br/>
	 * 	2、查询符合条件的应付单分录-处理待核销金额；
	 * <br/>
	 * 	3、查询核销产生的结算记录单业务日期-处理待核销金额；
	 * <br/>
	 *
	 * @param param List<Map<String, Object>>
	 * @return List<Map < String, Object>>
	 */
	public static List<Map<String, Object>> constructWriteBackScmcParam(List<Map<String, Object>> param) {
		// 1、参数校验
		if (param == null || param.isEmpty()) {
			// Null or empty input returns an empty list; processFinApBill and processApSelfBill
			// are not reached.
			return new ArrayList<>(2);
		}
		logger.info("constructWriteBackPurParam ： " + param);
		// 2、初始化参数
		Map<String, Map<String, Object>> writeBackParamMap = new HashMap<>(64);
		// 3、组织回写参数
		for (Map<String, Object> inParam : param) {
			// Every param gets a zeroed map, so keys with no payable rows still appear in the
			// output with zero amounts.
			Map<String, Object> writeBackParam = new HashMap<>(8);
			// 所需参数
			Object mainBillId = inParam.get("mainbillid");
			Object mainBillEntryId = inParam.get("mainbillentryid");
			writeBackParam.put("mainbillid", mainBillId);
			writeBackParam.put("mainbillentryid", mainBillEntryId);
			writeBackParam.put("baseqty", BigDecimal.ZERO);
			writeBackParam.put("amount", BigDecimal.ZERO);
			writeBackParam.put("qty", BigDecimal.ZERO);
			// A later param with the same bill and entry ids replaces the earlier map.
			writeBackParamMap.put(String.valueOf(mainBillId).concat("_").concat(String.valueOf(mainBillEntryId)), writeBackParam);
		}
		// 处理应付单数据
		Map<Long, List<Row>> blueBillMap = processFinApBill(param, writeBackParamMap);
		// processFinApBill has added qty, baseqty and amount; its returned map lists each payable
		// bill's entries with a positive tax-inclusive amount.
		logger.info("writeBackParamMap_1" + writeBackParamMap);
		// 处理结算记录
		processApSelfBill(writeBackParamMap, blueBillMap);
		// processApSelfBill subtracts self-settled amounts and can add keys for core entries that
		// were not in the input.
		logger.info("writeBackParamMap_2" + writeBackParamMap);
		// 组织回写参数
		return new ArrayList<>(writeBackParamMap.values());
	}



	/**
	 * 供应链插件核销回写单据头已付金额服务
	 *
	 * @param params 传入参数
	 * @return Map<String, Object> 回写参数
	 */
	private static Map<String, Map<String, Object>> processSettleRecord(List<Map<String, Object>> params) {

		// 1、初始化参数存放集合
		Map<String, Map<String, Object>> result = getInitResult(params);
		// Every key starts with zero amounts, so each early return below still yields a map for
		// every input param.
		Object accessType = params.get(0).get("accessType");
		// For "conm" access the settlement records are not read, and the merge then uses only the
		// payment-bill totals.
		if ("conm".equals(accessType)) {
			return result;
		}

		// Only the org and bill ids are collected; entry ids are matched later through the
		// composite key.
		Set<Long> mainBillIds = new HashSet<>(64);
		Set<Long> orgIds = new HashSet<>(64);
		for (Map<String, Object> param : params) {
			// settleorgid and mainbillid are cast to Long; a param of another type throws here.
			orgIds.add((Long) param.get("settleorgid"));
			mainBillIds.add((Long) param.get("mainbillid"));
		}

		// 2、查询应付单，关联付款单、关联来源单据
		//查询应付单
		QFilter filter = new QFilter("org", "in", orgIds);
		// Payable bills are found by org and core bill id only, so rows for other entries of the
		// same core bill come back and are dropped in the loop below.
		filter.and("detailentry.corebillid", "in", mainBillIds);
		// Rows are ordered by bizdate, which sets the order of rows within each payable bill's
		// list and so which entry is last in the plan allocation.
		DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryFinApBill", "ap_finapbill",
				"id,org,asstacttype,asstact,detailentry.corebillid corebillid," +
						"detailentry.corebillentryid corebillentryid,currency," +
						"pricetaxtotal,detailentry.e_pricetaxtotal e_pricetaxtotal," +
						"detailentry.id detailentryId,detailentry.corebilltype corebilltype", new QFilter[]{filter}, "bizdate");
		Map<Long, List<Row>> finApMap = new HashMap<>(64);
		Map<Long, Row> finApEntryMap = new HashMap<>(64);
		Set<Long> currencyIds = new HashSet<>(32);
		// The loop runs over a copy of the data set, and the original is closed after the loop.
		for (Row finApRow : finApDataSet.copy()) {
			String key = String.valueOf(finApRow.getLong("corebillid")).concat("_").concat(String.valueOf(finApRow.getLong("corebillentryid")));
			Map<String, Object> writeParam = result.get(key);
			// A payable entry whose core bill and entry pair matches no input param is ignored.
			if (writeParam == null) {
				continue;
			}
			Boolean internalCompany = (Boolean) writeParam.get("internal_company");
			// For internal-company params the payable's asstact must equal the param's asstid;
			// other payable rows are skipped.
			if (Boolean.TRUE.equals(internalCompany) && finApRow.getLong("asstact").compareTo((Long) writeParam.get("asstid")) != 0) {
				continue;
			}
			Long billId = finApRow.getLong("id");
			// finApMap groups the kept entries by payable bill id, for plan allocation;
			// finApEntryMap indexes the same rows by payable entry id, for entry-level records.
			List<Row> details = finApMap.getOrDefault(billId, new ArrayList<>(2));
			details.add(finApRow);
			finApMap.put(billId, details);
			finApEntryMap.put(finApRow.getLong("detailentryId"), finApRow);
			currencyIds.add(finApRow.getLong("currency"));
		}
		finApDataSet.close();
		// No matching payable entry means no settlement record can apply, so the zeroed result is
		// returned.
		if (finApMap.isEmpty()) {
			return result;
		}
		Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache(currencyIds.toArray(new Long[0]), "bd_currency");
		// Currency records supply amtprecision, the rounding scale for every proportional split;
		// without them nothing is allocated.
		if (currencyMap == null || currencyMap.isEmpty()) {
			return result;
		}
		// 3、查询结算记录单（嵌套查询），根据应付单的关联来源单据 和 结算关系，查询结算记录单借方（根据结算关系，实际需查询关联来源单据上的对应金额，情况较为复杂，分支逐一处理）
		processRecordByFinMain(finApMap, finApEntryMap, result, currencyMap);
		// 4、查询结算记录单，根据结算关系和关联来源单据，查询结算记录单借方
		processRecordByFinAsst(finApMap, finApEntryMap, result, currencyMap);
		// Both record passes add into the same result maps, so the figures of the main-bill pass
		// and the counterpart pass are summed.
		return result;
	}

	/**
	 * 根据应付单主信息处理结算记录，需要处理应付单关联的资金类单据和结算记录
	 *
	 * @param result result
	 */
	private static void processRecordByFinMain(Map<Long, List<Row>> finApMap, Map<Long, Row> finApEntryMap, Map<String, Map<String, Object>> result, Map<Object, DynamicObject> currencyMap) {
		// Records whose main bill is one of the kept payable bills, limited to five settlement
		// relations.
		QFilter filter = new QFilter("mainbillid", "in", finApMap.keySet());
		filter.and("settlerelation", "in", Arrays.asList("appaysettle", "aparsettle", "paytrans", "aprecsettle", "liqsettle"));
		DataSet recordDataSet = QueryServiceHelper.queryDataSet("queryApSettleRecord", "ap_settlerecord",
				"totalsettleamt,settlerelation,settleentry,entry.settleamt settleamt,entry.billid billid,mainbillid,entry.billentryid billentryid,mainbillentryid,entry.e_billentity e_billentity,id,entry.id entryId", new QFilter[]{filter}, "mainbizdate");
		// An empty result closes the data set at once and leaves result unchanged.
		if (!recordDataSet.hasNext()) {
			recordDataSet.close();
			return;
		}
		Set<Long> asstBillIds = new HashSet<>(64);
		Map<Long, List<Row>> recordMap = new HashMap<>(64);
		for (Row recordRow : recordDataSet.copy()) {
			// Only appaysettle and aprecsettle rows use the counterpart bill's biztype and
			// core-bill fields, so only their billid values are collected.
			if ("appaysettle".equals(recordRow.getString("settlerelation")) || "aprecsettle".equals(recordRow.getString("settlerelation"))) {
				asstBillIds.add(recordRow.getLong("billid"));
			}
			// Rows are grouped by settlement record id, so each group is one record with all its
			// entries.
			Long recordId = recordRow.getLong("id");
			List<Row> recordRows = recordMap.getOrDefault(recordId, new ArrayList<>(2));
			recordRows.add(recordRow);
			recordMap.put(recordId, recordRows);
		}
		recordDataSet.close();
		Map<Long, Row> asstRowMap = new HashMap<>(64);
		if (!asstBillIds.isEmpty()) {
			// The same id set is looked up in three bill entities; rows go into asstRowMap by
			// entry id, and a later query overwrites an earlier row with the same entry id.
			DataSet casPayDataSet = QueryServiceHelper.queryDataSet("queryCasPayBill", "cas_paybill",
					"id,paymenttype.biztype biztype,entry.e_corebillid e_corebillid,entry.id entryId,sourcebilltype,sourcebillid,entry.e_corebilltype e_corebilltype", new QFilter[]{new QFilter("id", "in", asstBillIds)}, "bizdate");
			for (Row casPayRow : casPayDataSet.copy()) {
				asstRowMap.put(casPayRow.getLong("entryId"), casPayRow);
			}
			casPayDataSet.close();
			// Paid bills supply only biztype, so a cas_paybill-only core-bill check cannot apply
			// to them.
			DataSet paidBillDataSet = QueryServiceHelper.queryDataSet("queryPaidBill", "ap_paidbill",
					"id,paymenttype.biztype biztype,entry.id entryId", new QFilter[]{new QFilter("id", "in", asstBillIds)}, "bizdate");
			for (Row paidBillRow : paidBillDataSet.copy()) {
				asstRowMap.put(paidBillRow.getLong("entryId"), paidBillRow);
			}
			paidBillDataSet.close();
			// Receipt bills take biztype from receivingtype, which the aprecsettle "103" check
			// reads.
			DataSet casRecDataSet = QueryServiceHelper.queryDataSet("queryCasRecBill", "cas_recbill",
					"id,receivingtype.biztype biztype,entry.id entryId", new QFilter[]{new QFilter("id", "in", asstBillIds)}, "bizdate");
			for (Row recBillRow : casRecDataSet.copy()) {
				asstRowMap.put(recBillRow.getLong("entryId"), recBillRow);
			}
			casRecDataSet.close();
		}
		for (Map.Entry<Long, List<Row>> longListEntry : recordMap.entrySet()) {
			List<Row> recordRows = longListEntry.getValue();
			if (recordRows == null || recordRows.size() == 0) {
				continue;
			}
			// Fields shared by the record, such as settlerelation, totalsettleamt and settleentry,
			// are read from the first row of the group.
			Row record = recordRows.get(0);
			String settleRelation = record.getString("settlerelation");
			long mainBillId = record.getLong("mainbillid");
			List<Row> finApBill = finApMap.get(mainBillId);
			if (finApBill == null || finApBill.isEmpty()) {
				continue;
			}
			// Precision comes from the currency of the payable bill's first kept entry; a record
			// whose currency was not loaded is skipped.
			Long currencyId = finApBill.get(0).getLong("currency");
			DynamicObject currency = currencyMap.get(currencyId);
			if (currency == null) {
				continue;
			}
			BigDecimal totalSettleAmt = record.getBigDecimal("totalsettleamt");
			BigDecimal entrySettleTotal = BigDecimal.ZERO;
			// The sum of the entry settle amounts is the denominator of the proportional splits
			// below.
			for (Row recordRow : recordRows) {
				entrySettleTotal = entrySettleTotal.add(recordRow.getBigDecimal("settleamt"));
			}
			// Settleentry "2" spreads the record total over every kept entry of the payable bill;
			// otherwise the record is tied to one payable entry through mainbillentryid.
			boolean isPlan = "2".equals(record.getString("settleentry"));
			if (isPlan) {
				// count is set to the number of entries with a non-zero tax-inclusive amount;
				// allocationAmtByPlan counts it down so that the last such entry takes the
				// remainder.
				count.set(0);
				for (Row detailEntry : finApBill) {
					if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_pricetaxtotal")) != 0) {
						count.set(count.get() + 1);
					}
				}
				// Worked example: total 100, bill total 300, entries 100 and 200 at precision 2;
				// the first entry gets 33.33, and the second gets the remaining 66.67.
				BigDecimal remainDisDetailAmt = totalSettleAmt;
				// Tracks, per settlement entry id, how much of that entry has been given out
				// across the payable entries of this record.
				Map<Long, BigDecimal> recordEntryUseAmtMap = new HashMap<>(8);
				for (Row detailEntry : finApBill) {
					String coreBillType = detailEntry.getString("corebilltype");
					// The allocation runs before the key and org checks, so skipped entries still
					// use up their share and the remainder stays right.
					BigDecimal detailSettleAmt = allocationAmtByPlan(detailEntry, currencyMap, remainDisDetailAmt, totalSettleAmt);
					remainDisDetailAmt = remainDisDetailAmt.subtract(detailSettleAmt);
					// A payable entry whose core pair matches no input key, or whose org differs
					// from the param's settleorgid, gets no amount.
					String key = String.valueOf(detailEntry.getLong("corebillid")).concat("_").concat(String.valueOf(detailEntry.getLong("corebillentryid")));
					Map<String, Object> writeBackParam = result.get(key);
					if (writeBackParam == null) {
						continue;
					}
					if (!detailEntry.getLong("org").equals(writeBackParam.get("settleorgid"))) {
						continue;
					}
					// Running remainder of this payable entry's share; the last record entry takes
					// whatever is left.
					BigDecimal remainSettleEntryAmt = detailSettleAmt;
					for (int i = 0; i < recordRows.size(); i++) {
						Row recordRow = recordRows.get(i);
						BigDecimal disposeAmt = detailSettleAmt;
						BigDecimal entrySettleAmt = recordRow.getBigDecimal("settleamt");
						long asstBillEntryId = recordRow.getLong("billentryid");
						long settleEntryId = recordRow.getLong("entryId");
						BigDecimal recordEntryUseAmt = recordEntryUseAmtMap.getOrDefault(settleEntryId, BigDecimal.ZERO);
						// When count is 0 (the entry taking the remainder, or any entry after it),
						// each record entry takes its own unused amount, negated when its sign
						// differs from the record total.
						if (count.get() == 0) {
							if (entrySettleAmt.signum() != totalSettleAmt.signum()) {
								disposeAmt = entrySettleAmt.negate().subtract(recordEntryUseAmt);
							} else {
								disposeAmt = entrySettleAmt.subtract(recordEntryUseAmt);
							}
						} else {
							// Proportional split of the entry share: for example, share 33.33 over
							// settle amounts 40 and 60 gives 13.33 to the first, and the last
							// takes 20.00.
							if (i == recordRows.size() - 1) {
								disposeAmt = remainSettleEntryAmt;
							} else {
								disposeAmt = detailSettleAmt.multiply(entrySettleAmt).divide(entrySettleTotal, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
							}
						}
						// Cap: used plus this amount may not go past the entry's absolute settle
						// amount; for example, entry 50 with 45 used and 10 proposed is cut to 5,
						// and is negated when signs differ.
						if (disposeAmt.abs().add(recordEntryUseAmt.abs()).compareTo(entrySettleAmt.abs()) > 0) {
							if (totalSettleAmt.signum() != entrySettleAmt.signum()) {
								disposeAmt = entrySettleAmt.abs().subtract(recordEntryUseAmt.abs()).negate();
							} else {
								disposeAmt = entrySettleAmt.subtract(recordEntryUseAmt);
							}
						}
						// The remainder and the per-entry used total are updated before any of the
						// relation checks below can skip the posting.
						remainSettleEntryAmt = remainSettleEntryAmt.subtract(disposeAmt);
						recordEntryUseAmtMap.put(settleEntryId, disposeAmt.add(recordEntryUseAmt));
						// Both totals are read once per record entry, and every put below adds to
						// these values read before any update.
						BigDecimal paidAllAmount = (BigDecimal) writeBackParam.get("paidallamount");
						BigDecimal paidPreAllAmount = (BigDecimal) writeBackParam.get("paidpreallamount");
						// The counterpart row is found by the record entry's billentryid in the
						// combined payment, paid and receipt rows.
						Row asstRow = asstRowMap.get(asstBillEntryId);
						// For appaysettle the amount counts only when the counterpart entry was
						// found; it always adds to paidallamount and adds to paidpreallamount for
						// biztype "202".
						if (asstRow != null && "appaysettle".equals(settleRelation)) {
							String asstEntity = recordRow.getString("e_billentity");
							if ("cas_paybill".equals(asstEntity)) {
								String eCoreBillType = asstRow.getString("e_corebilltype");
								Long coreBillId = asstRow.getLong("e_corebillid");
								// A cas_paybill counterpart with a non-zero core bill id and the
								// same core bill type as the payable entry is left out here, so it
								// adds to neither total.
								if (coreBillId != 0 && equals(eCoreBillType, coreBillType)) {
									continue;
								}
								if ("202".equals(asstRow.getString("biztype"))) {
									writeBackParam.put("paidpreallamount", paidPreAllAmount.add(disposeAmt));
								}
							} else {
								if ("202".equals(asstRow.getString("biztype"))) {
									writeBackParam.put("paidpreallamount", paidPreAllAmount.add(disposeAmt));
								}
							}
							writeBackParam.put("paidallamount", paidAllAmount.add(disposeAmt));
						}
						// For aprecsettle, a counterpart of biztype "103" adds to the prepaid
						// total; the paid total is added by the block below.
						if (asstRow != null && "aprecsettle".equals(settleRelation)) {
							if ("103".equals(asstRow.getString("biztype"))) {
								writeBackParam.put("paidpreallamount", paidPreAllAmount.add(disposeAmt));
							}
						}
						// These four relations add to the paid total whether or not a counterpart
						// row was found.
						if ("aparsettle".equals(settleRelation) || "paytrans".equals(settleRelation)
								|| "aprecsettle".equals(settleRelation) || "liqsettle".equals(settleRelation)) {
							writeBackParam.put("paidallamount", paidAllAmount.add(disposeAmt));
						}
					}
				}
			} else {
				// Entry-level record: the payable entry is found by mainbillentryid among the kept
				// entries.
				long mainBillEntryId = record.getLong("mainbillentryid");
				Row finEntry = finApEntryMap.get(mainBillEntryId);
				if (finEntry == null) {
					continue;
				}
				// The same key and org checks as in the plan branch decide whether this record
				// adds anything.
				String key = String.valueOf(finEntry.getLong("corebillid")).concat("_").concat(String.valueOf(finEntry.getLong("corebillentryid")));
				Map<String, Object> writeBackParam = result.get(key);
				if (writeBackParam == null) {
					continue;
				}
				if (!finEntry.getLong("org").equals(writeBackParam.get("settleorgid"))) {
					continue;
				}
				String coreBillType = finEntry.getString("corebilltype");
				// The record total is split over its entries by settle amount: total 100 over
				// entries 1 and 2 gives 33.33, then the last gets 66.67.
				BigDecimal remainingAmt = totalSettleAmt;
				for (int i = 0; i < recordRows.size(); i++) {
					Row recordRow = recordRows.get(i);
					BigDecimal recordEntrySettleAmt = totalSettleAmt;
					// Unlike the plan branch there is no cap here; the last entry takes the
					// remainder, so the parts add up to the record total exactly.
					if (i == recordRows.size() - 1) {
						recordEntrySettleAmt = remainingAmt;
					} else {
						recordEntrySettleAmt = totalSettleAmt.multiply(recordRow.getBigDecimal("settleamt")).divide(entrySettleTotal, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
						remainingAmt = remainingAmt.subtract(recordEntrySettleAmt);
					}
					long asstBillEntryId = recordRow.getLong("billentryid");
					BigDecimal paidAllAmount = (BigDecimal) writeBackParam.get("paidallamount");
					BigDecimal paidPreAllAmount = (BigDecimal) writeBackParam.get("paidpreallamount");
					Row asstRow = asstRowMap.get(asstBillEntryId);
					// The relation rules match the plan branch: appaysettle needs a counterpart
					// and skips matching core-linked payment bills, with "202" also adding to
					// prepaid.
					if (asstRow != null && "appaysettle".equals(settleRelation)) {
						String asstEntity = recordRow.getString("e_billentity");
						if ("cas_paybill".equals(asstEntity)) {
							String eCoreBillType = asstRow.getString("e_corebilltype");
							Long coreBillId = asstRow.getLong("e_corebillid");
							if (coreBillId != 0 && equals(eCoreBillType, coreBillType)) {
								continue;
							}
							if ("202".equals(asstRow.getString("biztype"))) {
								writeBackParam.put("paidpreallamount", paidPreAllAmount.add(recordEntrySettleAmt));
							}
						} else {
							if ("202".equals(asstRow.getString("biztype"))) {
								writeBackParam.put("paidpreallamount", paidPreAllAmount.add(recordEntrySettleAmt));
							}
						}
						writeBackParam.put("paidallamount", paidAllAmount.add(recordEntrySettleAmt));
					}
					// For aprecsettle with a "103" counterpart the prepaid total grows; the paid
					// total is handled just below.
					if (asstRow != null && "aprecsettle".equals(settleRelation)) {
						if ("103".equals(asstRow.getString("biztype"))) {
							writeBackParam.put("paidpreallamount", paidPreAllAmount.add(recordEntrySettleAmt));
						}
					}
					// The four non-appaysettle relations always add the entry's share to the paid
					// total.
					if ("aparsettle".equals(settleRelation) || "paytrans".equals(settleRelation)
							|| "aprecsettle".equals(settleRelation) || "liqsettle".equals(settleRelation)) {
						writeBackParam.put("paidallamount", paidAllAmount.add(recordEntrySettleAmt));
					}
				}
			}
		}
	}

	/**
	 * 根据应付单单据体处理结算记录，结算关系为应收应付结算（arapsettle）的结算记录
	 *
	 * @param result result
	 */
	private static void processRecordByFinAsst(Map<Long, List<Row>> finApMap, Map<Long, Row> finApEntryMap, Map<String, Map<String, Object>> result, Map<Object, DynamicObject> currencyMap) {
		// 此处为批量处理数据，一锅端吧。
		QFilter filter = new QFilter("entry.billid", "in", finApMap.keySet());
		// Here the payable bill is the counterpart on a record entry (entry.billid), not the main
		// bill, and only arapsettle records are read.
		filter.and("settlerelation", "=", "arapsettle");
		// Results are ordered by mainbizdate; an empty set is closed and the method returns.
		DataSet recordDataSet = QueryServiceHelper.queryDataSet("queryApSettleRecord", "ap_settlerecord",
				"totalsettleamt,settlerelation,settleentry,entry.settleamt settleamt,entry.billid billid,mainbillid,entry.billentryid billentryid,mainbillentryid,id", new QFilter[]{filter}, "mainbizdate");
		if (!recordDataSet.hasNext()) {
			recordDataSet.close();
			return;
		}
		// Rows are grouped by record id, the same as in the main-bill pass.
		Map<Long, List<Row>> recordMap = new HashMap<>(64);
		for (Row recordRow : recordDataSet.copy()) {
			Long recordId = recordRow.getLong("id");
			List<Row> recordRows = recordMap.getOrDefault(recordId, new ArrayList<>(2));
			recordRows.add(recordRow);
			recordMap.put(recordId, recordRows);
		}
		recordDataSet.close();
		for (Map.Entry<Long, List<Row>> longListEntry : recordMap.entrySet()) {
			List<Row> recordRows = longListEntry.getValue();
			if (recordRows == null || recordRows.size() == 0) {
				continue;
			}
			Row record = recordRows.get(0);
			BigDecimal entrySettleTotal = BigDecimal.ZERO;
			for (Row recordRow : recordRows) {
				entrySettleTotal = entrySettleTotal.add(recordRow.getBigDecimal("settleamt"));
			}
			// Each entry of the record uses its own settleamt, not the record total.
			boolean isPlan = "2".equals(record.getString("settleentry"));
			for (Row recordRow : recordRows) {
				BigDecimal recordEntrySettleAmt = recordRow.getBigDecimal("settleamt");
				long asstBillId = recordRow.getLong("billid");
				// Entries whose counterpart bill is not one of the kept payable bills are ignored.
				List<Row> finApBill = finApMap.get(asstBillId);
				if (finApBill == null) {
					continue;
				}
				if (isPlan) {
					// count is reset for each matching record entry, so every entry amount is
					// spread over all kept entries of its payable bill.
					count.set(0);
					for (Row detailEntry : finApBill) {
						if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_pricetaxtotal")) != 0) {
							count.set(count.get() + 1);
						}
					}
					// The whole entry settle amount is spread, and the last non-zero payable entry
					// takes what is left.
					BigDecimal remainDisposeAmount = recordEntrySettleAmt;
					for (Row detailEntry : finApBill) {
						//按照计划类型分配金额
						BigDecimal disposeAmt = allocationAmtByPlan(detailEntry, currencyMap, remainDisposeAmount, recordEntrySettleAmt);
						// The remainder is reduced before the key and org checks, so skipped
						// entries still take their share.
						remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
						String key = String.valueOf(detailEntry.getLong("corebillid")).concat("_").concat(String.valueOf(detailEntry.getLong("corebillentryid")));
						Map<String, Object> writeBackParam = result.get(key);
						if (writeBackParam == null) {
							continue;
						}
						if (!detailEntry.getLong("org").equals(writeBackParam.get("settleorgid"))) {
							continue;
						}
						BigDecimal paidAllAmount = (BigDecimal) writeBackParam.get("paidallamount");
						// arapsettle adds only to paidallamount; paidpreallamount is never changed
						// in this pass.
						writeBackParam.put("paidallamount", paidAllAmount.add(disposeAmt));
					}
					// Plan rows stop here, so the entry-level match below runs only for non-plan
					// records.
					continue;
				}
				// Non-plan rows match a payable entry by the record entry's billentryid.
				long asstBillEntryId = recordRow.getLong("billentryid");
				Row finEntry = finApEntryMap.get(asstBillEntryId);
				if (finEntry == null) {
					continue;
				}
				String key = String.valueOf(finEntry.getLong("corebillid")).concat("_").concat(String.valueOf(finEntry.getLong("corebillentryid")));
				Map<String, Object> writeBackParam = result.get(key);
				if (writeBackParam == null) {
					continue;
				}
				if (!finEntry.getLong("org").equals(writeBackParam.get("settleorgid"))) {
					continue;
				}
				BigDecimal paidAllAmount = (BigDecimal) writeBackParam.get("paidallamount");
				// The full entry settle amount is added, with no proportional split.
				writeBackParam.put("paidallamount", paidAllAmount.add(recordEntrySettleAmt));
			}
		}
	}

	/**
	 * Per-thread count of non-zero payable entries still waiting for allocation; callers must set
	 * it before each allocation loop, and allocationAmtByPlan counts it down.
	 */
	private static final ThreadLocal<Integer> count = ThreadLocal.withInitial(() -> 0);

	/**
	 * 根据应付单分录对核销金额进行重新分配
	 * <br>
	 *
	 * @param detailEntry            应付单分录
	 * @param currencyMap            币别精度
	 * @param remainDisposeAmount    剩余的应分配金额
	 * @param allocationAllAmt 总需分配金额
	 * @return 本次分配金额
	 */
	private static BigDecimal allocationAmtByPlan(Row detailEntry,
												  Map<Object, DynamicObject> currencyMap,
												  BigDecimal remainDisposeAmount,
												  BigDecimal allocationAllAmt) {
		// Zero is returned for null inputs and for zero-amount entries, and in those cases count
		// is not changed.
		BigDecimal disposeAmt = BigDecimal.ZERO;
		if (detailEntry == null || currencyMap == null) {
			return disposeAmt;
		}
		DynamicObject currency = currencyMap.get(detailEntry.getLong("currency"));
		// headAmt is the payable bill's own tax-inclusive total, repeated on every entry row; it
		// is the denominator of the share.
		BigDecimal headAmt = detailEntry.getBigDecimal("pricetaxtotal");
		BigDecimal entryAmt = detailEntry.getBigDecimal("e_pricetaxtotal");
		// A zero-amount entry does not count down count, so it can never be the one that takes the
		// remainder.
		if (entryAmt.compareTo(BigDecimal.ZERO) == 0) {
			return disposeAmt;
		}
		// Counting down first means the entry that brings count to 0 is the last non-zero entry in
		// row order.
		count.set(count.get() - 1);
		if (count.get() == 0) {
			disposeAmt = remainDisposeAmount;
		} else {
			// The share is total times entry amount over bill amount, rounded HALF_UP to the
			// currency precision: 100 × 100 / 300 gives 33.33.
			disposeAmt = allocationAllAmt.multiply(entryAmt).divide(headAmt, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
		}
		return disposeAmt;
	}

	/**
	 * 供应链插件核销回写应付单已付单已付金额服务 数据初始化
	 *
	 * @param params 传入参数
	 * @return Map<String, Object> 回写参数
	 */
	private static Map<String, Map<String, Object>> getInitResult(List<Map<String, Object>> params) {
		// An empty input gives an empty map, so callers iterating it do nothing.
		if (params == null || params.isEmpty()) {
			return new HashMap<>(2);
		}
		Map<String, Map<String, Object>> result = new HashMap<>(64);
		for (Map<String, Object> param : params) {
			// 所需参数
			Map<String, Object> initMap = new HashMap<>(8);
			// Identity, org, asstid and internal_company are copied from the param, so later
			// checks can compare payable rows with them.
			initMap.put("mainbillid", param.get("mainbillid"));
			initMap.put("mainbillentryid", param.get("mainbillentryid"));
			initMap.put("settleorgid", param.get("settleorgid"));
			initMap.put("asstid", param.get("asstid"));
			initMap.put("internal_company", param.get("internal_company"));
			// All four amounts start at zero, so callers can add to them without a null check.
			initMap.put("paidpreallamount", BigDecimal.ZERO);
			initMap.put("paidallamount", BigDecimal.ZERO);
			initMap.put("joinpayamount", BigDecimal.ZERO);
			initMap.put("paidamount", BigDecimal.ZERO);
			// Null ids turn into the text "null" in the key; a repeated key keeps the last param's
			// map.
			result.put(String.valueOf(param.get("mainbillid")).concat("_").concat(String.valueOf(param.get("mainbillentryid"))), initMap);
		}
		return result;
	}


	/**
	 * 组装回写应付单待核销金额参数
	 * <br/>
	 * 	2、查询符合条件的应付单分录-处理待核销金额；
	 * <br/>
	 *
	 * @param param             MAP<String, Object>
	 * @param writeBackParamMap 回写参数
	 * @return Map<String, Row>
	 */
	private static Map<Long, List<Row>> processFinApBill(List<Map<String, Object>> param, Map<String, Map<String, Object>> writeBackParamMap) {
		// Maps payable bill id to its entries with a positive amount, for the self-settlement
		// step.
		Map<Long, List<Row>> blueBillMap = new HashMap<>(64);
		if (param == null || param.isEmpty()) {
			return blueBillMap;
		}
		// 外层集合
		Set<Long> coreBillIds = new HashSet<>(param.size());
		// 外层集合对应的单据体id集合
		Set<Long> coreBillEntryIds = new HashSet<>(param.size());
		// 查询基础单位
		Set<Long> unitIds = new HashSet<>(param.size());
		// 供应链发票组织id
		List<Long> orgIds = new ArrayList<>(param.size());
		for (Map<String, Object> map : param) {
			Object mainBillId = map.get("mainbillid");
			Object mainBillEntryId = map.get("mainbillentryid");
			Object settleOrgId = map.get("settleorgid");
			// Params missing any id are left out of the query, but their zeroed map from the
			// caller is kept.
			if (mainBillId == null || mainBillEntryId == null || settleOrgId == null) {
				continue;
			}
			coreBillIds.add((Long) mainBillId);
			coreBillEntryIds.add((Long) mainBillEntryId);
			orgIds.add((Long) settleOrgId);
			// The param unit is the target unit of the quantity conversion; a null unit is
			// collected as it is.
			unitIds.add((Long) map.get("unit"));
		}
		Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(), "bd_measureunits");
		// The selector adds quantity, material and base-unit fields to the payable entry data.
		String selector = "id,org,asstacttype,asstact,detailentry.id entryid,detailentry.e_pricetaxtotal e_pricetaxtotal," +
				"detailentry.quantity quantity,detailentry.corebillentryid corebillentryid," +
				"detailentry.corebillid corebillid,pricetaxtotal,currency,detailentry.material material," +
				"detailentry.e_baseunit e_baseunit,detailentry.e_baseunitqty e_baseunitqty";
		// 步骤1、查询应付单
		DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryfinapbill", "ap_finapbill",
				selector,
				new QFilter[]{new QFilter("org", "in", orgIds),
						new QFilter("detailentry.corebillentryid", "in", coreBillEntryIds),
						new QFilter("detailentry.corebillid", "in", coreBillIds),
						new QFilter("billstatus", "=", "C")}, "bizdate");
		// The four filters are combined, but each id is matched on its own, so every row is
		// checked again by its key below.
		for (Row finApRow : finApDataSet.copy()) {
			// Same key format as String.valueOf(...).concat, so it matches the keys the caller
			// built.
			String coreKey = finApRow.getLong("corebillid") + "_" + finApRow.getLong("corebillentryid");
			Map<String, Object> writeBackParam = writeBackParamMap.get(coreKey);
			if (writeBackParam == null) {
				// 回写参数
				writeBackParam = new HashMap<>(8);
				writeBackParam.put("mainbillid", finApRow.getLong("corebillid"));
				writeBackParam.put("mainbillentryid", finApRow.getLong("corebillentryid"));
				writeBackParam.put("baseqty", BigDecimal.ZERO);
				writeBackParam.put("amount", BigDecimal.ZERO);
				writeBackParam.put("qty", BigDecimal.ZERO);
			}
			// Linear scan over params for the first one with the same key; no match returns an
			// empty map and skips the row.
			Map<String, Object> inCoreParam = getCoreBillParam(param, coreKey);
			if (inCoreParam.isEmpty()) {
				continue;
			}
			//内转资金台单据关联的采购单和PM发票必须是同一个业务主体和往来关系
			Boolean internalCompany = (Boolean) inCoreParam.get("internal_company");
			// The query filter allows any listed org, so this line pins each row to its own
			// param's settleorgid; internal-company params also need asstact equal to asstid.
			if (((Boolean.TRUE.equals(internalCompany)
					&& (finApRow.getLong("asstact").compareTo((Long) inCoreParam.get("asstid"))) != 0))
					|| (finApRow.getLong("org").compareTo((Long) inCoreParam.get("settleorgid")) != 0)) {
				continue;
			}
			// Only positive-amount entries are kept for self settlement; zero and negative rows
			// still add to the quantities and amount below.
			if (BigDecimal.ZERO.compareTo(finApRow.getBigDecimal("e_pricetaxtotal")) < 0) {
				Long billId = finApRow.getLong("id");
				List<Row> rowList = blueBillMap.getOrDefault(billId, new ArrayList<>(32));
				rowList.add(finApRow);
				blueBillMap.put(billId, rowList);
			}
			// The target is the payable entry's base unit; a unit missing from the batch cache is
			// loaded one at a time and kept in unitMap for later rows.
			Long measureUnitId = finApRow.getLong("e_baseunit");
			DynamicObject srcUnit = unitMap.get(inCoreParam.get("unit"));
			DynamicObject desUnit = unitMap.get(measureUnitId);
			if (desUnit == null) {
				desUnit = BusinessDataServiceHelper.loadSingleFromCache(measureUnitId, "bd_measureunits");
				unitMap.put(measureUnitId, desUnit);
			}
			// Converts the base-unit quantity into the param's unit for that material, and the
			// result is added to qty.
			BigDecimal qtyConv = MaterialHelper.getDesQtyConv(finApRow.getLong("material"), desUnit,
					finApRow.getBigDecimal("e_baseunitqty"), srcUnit, true);
			BigDecimal qty = (BigDecimal) writeBackParam.get("qty");
			writeBackParam.put("qty", qtyConv.add(qty));
			// 基本单位数量
			BigDecimal baseQty = (BigDecimal) writeBackParam.get("baseqty");
			// baseqty sums the raw base-unit quantities without conversion.
			writeBackParam.put("baseqty", baseQty.add(finApRow.getBigDecimal("e_baseunitqty")));
			// 价税合计
			BigDecimal amount = (BigDecimal) writeBackParam.get("amount");
			// amount sums tax-inclusive entry amounts, negative ones included.
			writeBackParam.put("amount", finApRow.getBigDecimal("e_pricetaxtotal").add(amount));
			// Putting the map back registers any map created above.
			writeBackParamMap.put(coreKey, writeBackParam);
		}
		finApDataSet.close();
		return blueBillMap;
	}

	/**
	 * 处理结算记录
	 * <br/>
	 * 	3、查询核销产生的结算记录单-处理待核销金额；
	 * <br/>
	 *
	 * @param writeBackParamMap 回写参数
	 */
	private static void processApSelfBill(Map<String, Map<String, Object>> writeBackParamMap,
										  Map<Long, List<Row>> blueBillMap) {
		// Nothing to do without target maps or positive payable bills.
		if (writeBackParamMap == null || blueBillMap == null
				|| writeBackParamMap.isEmpty() || blueBillMap.isEmpty()) {
			return;
		}
		// 查询蓝字应付单自身核销的结算记录
		String recordSelector = "mainbillid,mainbillentryid,totalsettleamt,entry.billid asstid,entry.billentryid asstentryid,settleentry,corebillentryid,corebillid,maincurrency";
		// Only apself records whose main bill is one of the kept payable bills.
		QFilter recordFilter = new QFilter("settlerelation", "=", "apself");
		recordFilter.and(new QFilter("mainbillid", "in", blueBillMap.keySet()));
		// Records with an empty or blank settleentry are excluded.
		recordFilter.and(new QFilter("settleentry", "not in", Arrays.asList("", " ")));
		DataSet settleRecordDataSet = QueryServiceHelper.queryDataSet("querysettlerocord", "ap_settlerecord",
				recordSelector,
				new QFilter[]{recordFilter}, "mainbizdate");
		Map<Long, List<Row>> settleRecordMap = new HashMap<>(64);
		// 获取币别精度
		Set<Long> currencyIds = new HashSet<>(64);
		// Groups records by the counterpart bill id and collects the main currencies for
		// precision.
		for (Row settleRecord : settleRecordDataSet.copy()) {
			currencyIds.add(settleRecord.getLong("maincurrency"));
			Long asstId = settleRecord.getLong("asstid");
			List<Row> recordList = settleRecordMap.getOrDefault(asstId, new ArrayList<>(8));
			recordList.add(settleRecord);
			settleRecordMap.put(asstId, recordList);
		}
		// 1 关联应付单存在核心单据的不处理，全部存在时直接返回
		QFilter asstApBillFilter = new QFilter("id", "in", settleRecordMap.keySet());
		asstApBillFilter.and(new QFilter("detailentry.corebillid", "!=", 0L));
		asstApBillFilter.and(new QFilter("detailentry.corebillentryid", "!=", 0L));
		DataSet asstApBillDataSet = QueryServiceHelper.queryDataSet("querycorenotnull", "ap_finapbill",
				"id",
				new QFilter[]{asstApBillFilter}, "bizdate");
		Set<Long> noCorrectAsst = new HashSet<>(64);
		for (Row asstRow : asstApBillDataSet) {
			noCorrectAsst.add(asstRow.getLong("id"));
		}
		asstApBillDataSet.close();
		// The found ids are a subset of the keys, so equal sizes mean every counterpart is
		// excluded (or there are no records), and the method returns early.
		if (noCorrectAsst.size() == settleRecordMap.size()) {
			settleRecordDataSet.close();
			return;
		}
		// 2 循环结算记录关联的应付单，根据结算记录单上单据体的核心单据id与应付单单据体的核心单据id匹配，提取结算记录对应的应付单单据id，关联字段
		Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", "amtprecision",
				new QFilter[]{new QFilter("id", "in", currencyIds)});
		for (Map.Entry<Long, List<Row>> settleRecordEntry : settleRecordMap.entrySet()) {
			Long asstId = settleRecordEntry.getKey();
			List<Row> recordRows = settleRecordEntry.getValue();
			// Excluded counterparts and empty groups add nothing.
			if (noCorrectAsst.contains(asstId) || recordRows == null || recordRows.isEmpty()) {
				continue;
			}
			for (Row recordRow : recordRows) {
				BigDecimal totalSettleAmt = recordRow.getBigDecimal("totalsettleamt");
				// 3 判断结算分录生成依据是否是计划，如果是计划结算类型，结算金额按照应付单上的账单分摊，进行过滤
				boolean isPlanSettle = "2".equals(recordRow.getString("settleentry"));
				// A plan record spreads its total over the main payable bill's positive entries; a
				// non-plan record posts its total to its own core pair.
				if (isPlanSettle) {
					// A main bill with no kept positive entries is skipped.
					List<Row> mainBillRows = blueBillMap.get(recordRow.getLong("mainbillid"));
					if (mainBillRows == null || mainBillRows.isEmpty()) {
						continue;
					}
					// 按分录价税合计占比分摊，最后一行取剩余金额
					BigDecimal remainDisposeAmount = totalSettleAmt;
					BigDecimal disposeAmt = BigDecimal.ZERO;
					for (int i = 0; i < mainBillRows.size(); i++) {
						Row mainBillRow = mainBillRows.get(i);
						// Each row carries its bill's total as the share's denominator.
						BigDecimal headAmt = mainBillRow.getBigDecimal("pricetaxtotal");
						DynamicObject currency = currencyMap.get(mainBillRow.getLong("currency"));
						// Precision falls back to 2 when the entry's currency is not among the
						// loaded main currencies.
						int precision = currency == null ? 2 : currency.getInt("amtprecision");
						if (i != mainBillRows.size() - 1) {
							BigDecimal entryAmt = mainBillRow.getBigDecimal("e_pricetaxtotal");
							// The ratio is taken to 10 places before scaling: total 100, entries
							// 100 and 200 of 300 give 33.33, and the last row takes 66.67.
							BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
							disposeAmt = totalSettleAmt.multiply(proportion).setScale(precision, RoundingMode.HALF_UP);
							remainDisposeAmount = remainDisposeAmount.subtract(disposeAmt);
						} else {
							// The last row takes the remainder, so the parts add up to the record
							// total.
							disposeAmt = remainDisposeAmount;
						}
						// The payable row carries its own core bill and entry ids, so the share
						// lands on that core entry's key.
						processApSelfParam(mainBillRow, writeBackParamMap, disposeAmt);
					}
				} else {
					// The record row's own corebillid and corebillentryid choose the target key.
					processApSelfParam(recordRow, writeBackParamMap, totalSettleAmt);
				}
			}
		}
		settleRecordDataSet.close();
	}

	/**
	 * 根据金额处理核销入参
	 *
	 * @param recordRow         recordRow
	 * @param writeBackParamMap 入参
	 * @param disposeAmt        金额
	 */
	private static void processApSelfParam(Row recordRow, Map<String, Map<String, Object>> writeBackParamMap, BigDecimal disposeAmt) {
		// Builds the same "bill_entry" key as elsewhere from the row's core ids.
		Long coreBillId = recordRow.getLong("corebillid");
		Long coreBillEntryId = recordRow.getLong("corebillentryid");
		String coreKey = coreBillId + "_" + coreBillEntryId;
		Map<String, Object> writeBackParam = writeBackParamMap.get(coreKey);
		// A missing key gets a new zeroed map, so self settlements can add core entries that were
		// not in the input.
		if (writeBackParam == null) {
			writeBackParam = new HashMap<>(4);
			writeBackParam.put("mainbillid", coreBillId);
			writeBackParam.put("mainbillentryid", coreBillEntryId);
			writeBackParam.put("baseqty", BigDecimal.ZERO);
			writeBackParam.put("qty", BigDecimal.ZERO);
			writeBackParam.put("amount", BigDecimal.ZERO);
		}
		BigDecimal amount = (BigDecimal) writeBackParam.get("amount");
		// Self-settled amounts reduce amount: 500 invoiced less 120 settled leaves 380.
		writeBackParam.put("amount", amount.add(disposeAmt.negate()));
		writeBackParamMap.put(coreKey, writeBackParam);
	}

	/**
	 * 资金类单据处理
	 * <br>
	 *
	 * @param params 入参
	 * @return 核心单据id对应的已付金额
	 */
	private static Map<Long, Map<String, BigDecimal>> processCasPayBill(List<Map<String, Object>> params) {
		// conm access counts unsettled amounts of status-D payments and skips the settlement
		// records.
		Object accessType = params.get(0).get("accessType");
		Map<Long, Map<String, BigDecimal>> result = new HashMap<>(32);
		Set<Long> mainBillIds = new HashSet<>(64);
		for (Map<String, Object> param : params) {
			mainBillIds.add((Long) param.get("mainbillid"));
		}
		// Payment entries are matched by core bill id only, and totals are summed per core bill.
		QFilter filter = new QFilter("entry.e_corebillid", "in", mainBillIds);
		DataSet payBillDataSet = QueryServiceHelper.queryDataSet("processCasPayBill", "cas_paybill",
				"id,entry.e_payableamt e_payableamt,entry.e_corebillid e_corebillid,"
						+ "paymenttype.biztype biztype,entry.e_corebillentryid e_corebillentryid,entry.id entryId,billstatus,entry.e_unsettledamt e_unsettledamt",
				new QFilter[]{filter}, "bizdate");
		if (!payBillDataSet.hasNext()) {
			payBillDataSet.close();
			return result;
		}
		// 存储付款单id，用于接下来查询结算记录
		Set<Long> casPayBillIds = new HashSet<>(64);
		// 存储对应的入参
		Map<Long, Row> casPayRowMap = new HashMap<>(64);
		// Every payment row, whatever its status, registers its bill id for the settlement query
		// and its entry for record matching.
		for (Row payRow : payBillDataSet.copy()) {
			String bizType = payRow.getString("biztype");
			casPayBillIds.add(payRow.getLong("id"));
			Long eCoreBillId = payRow.getLong("e_corebillid");
			Map<String, BigDecimal> amountMap = result.get(eCoreBillId);
			if (amountMap == null) {
				amountMap = new HashMap<>(2);
				amountMap.put("paidpreallamount", BigDecimal.ZERO);
				amountMap.put("paidallamount", BigDecimal.ZERO);
			}
			BigDecimal paidPreAllAmount = amountMap.get("paidpreallamount");
			BigDecimal paidAllAmount = amountMap.get("paidallamount");
			// With conm access only status-D rows count, adding e_unsettledamt to both totals.
			if ("conm".equals(accessType)) {
				if ("D".equals(payRow.getString("billstatus"))) {
					BigDecimal unSettleAmt = payRow.getBigDecimal("e_unsettledamt");
					amountMap.put("paidallamount", paidAllAmount.add(unSettleAmt));
					amountMap.put("paidpreallamount", paidPreAllAmount.add(unSettleAmt));
				}
			} else if (Arrays.asList("D", "F", "I").contains(payRow.getString("billstatus"))) {
				BigDecimal ePayableAmt = payRow.getBigDecimal("e_payableamt");
				if ("202".equals(bizType)) {
					amountMap.put("paidpreallamount", paidPreAllAmount.add(ePayableAmt));
				}
				amountMap.put("paidallamount", paidAllAmount.add(ePayableAmt));
			}
			// The map is stored even when nothing was added, so every core bill with a payment
			// entry gets an entry, possibly zero.
			result.put(eCoreBillId, amountMap);
			casPayRowMap.put(payRow.getLong("entryId"), payRow);
		}
		payBillDataSet.close();
		// For conm the settlement records are not read.
		if ("conm".equals(accessType)) {
			return result;
		}
		// payself and payrecsettle records on these payment bills are subtracted from the core
		// bill totals.
		DataSet settleRecords = QueryServiceHelper.queryDataSet("queryCasRecord", "ap_settlerecord",
				"totalsettleamt,mainbillid,mainbillentryid,settlerelation",
				new QFilter[]{new QFilter("mainbillid", "in", casPayBillIds),
						new QFilter("settlerelation", "in", Arrays.asList("payself", "payrecsettle"))}, "mainbizdate");
		if (!settleRecords.hasNext()) {
			settleRecords.close();
			return result;
		}
		for (Row settleRecord : settleRecords) {
			// A record is linked to the payment entry named by its mainbillentryid; records
			// without a match are ignored.
			Row payRow = casPayRowMap.get(settleRecord.getLong("mainbillentryid"));
			BigDecimal totalSettleAmt = settleRecord.getBigDecimal("totalsettleamt");
			if (payRow == null) {
				continue;
			}
			Long eCoreBillId = payRow.getLong("e_corebillid");
			Map<String, BigDecimal> amountMap = result.get(eCoreBillId);
			if (amountMap == null) {
				amountMap = new HashMap<>(2);
				amountMap.put("paidpreallamount", BigDecimal.ZERO);
				amountMap.put("paidallamount", BigDecimal.ZERO);
			}
			BigDecimal paidAllAmount = amountMap.get("paidallamount");
			BigDecimal paidPreAllAmount = amountMap.get("paidpreallamount");
			// The subtraction does not check payment status; biztype "202" also reduces the
			// prepaid total.
			if ("202".equals(payRow.getString("biztype"))) {
				amountMap.put("paidpreallamount", paidPreAllAmount.add(totalSettleAmt.negate()));
			}
			amountMap.put("paidallamount", paidAllAmount.add(totalSettleAmt.negate()));
		}
		settleRecords.close();
		return result;
	}


	/**
	 * Sums the per-entry settlement amounts into one map per core bill and adds that bill's
	 * payment-bill totals exactly once.
	 */
	private static List<Map<String, Object>> writeBackHeadPaidAmtMergeParam(Map<Long, Map<String, BigDecimal>> corePrePayMap,
																			Map<String, Map<String, Object>> settleAmountMap) {
		// Keyed by core bill id, so the entries of one bill are summed together.
		Map<Long, Map<String, Object>> result = new HashMap<>(64);
		for (Map.Entry<String, Map<String, Object>> recordEntry : settleAmountMap.entrySet()) {
			Map<String, Object> recordValue = recordEntry.getValue();
			Long mainBillId = (Long) recordValue.get("mainbillid");
			Map<String, BigDecimal> prePayMap = corePrePayMap.get(mainBillId);
			// A map created on the first entry of a bill is reused for its later entries, which
			// add their amounts to it.
			Map<String, Object> writeBackParam = result.getOrDefault(mainBillId, new HashMap<>(2));
			BigDecimal paidPreAllAmount = (BigDecimal) writeBackParam.getOrDefault("paidpreallamount", BigDecimal.ZERO);
			BigDecimal paidAllAmount = (BigDecimal) writeBackParam.getOrDefault("paidallamount", BigDecimal.ZERO);
			paidPreAllAmount = paidPreAllAmount.add((BigDecimal) recordValue.getOrDefault("paidpreallamount", BigDecimal.ZERO));
			paidAllAmount = paidAllAmount.add((BigDecimal) recordValue.getOrDefault("paidallamount", BigDecimal.ZERO));
			writeBackParam.put("paidpreallamount", paidPreAllAmount);
			writeBackParam.put("paidallamount", paidAllAmount);
			// The payment totals are added only to the stored value, while the local sums stay
			// settlement-only.
			if (prePayMap != null) {
				writeBackParam.put("paidpreallamount", paidPreAllAmount.add(prePayMap.getOrDefault("paidpreallamount", BigDecimal.ZERO)));
				writeBackParam.put("paidallamount", paidAllAmount.add(prePayMap.getOrDefault("paidallamount", BigDecimal.ZERO)));
			}
			writeBackParam.put("mainbillid", mainBillId);
			result.put(mainBillId, writeBackParam);
			// Removing the bill's payment totals after first use keeps a second entry of the same
			// bill from adding them again.
			corePrePayMap.remove(mainBillId);
		}
		logger.info("writeBackHeadPaidAmtMergeParam - finalparam : " + result.values());
		// Each map holds mainbillid, paidpreallamount and paidallamount.
		return new ArrayList<>(result.values());
	}


	/**
	 * 根据【订单】拼接付款计划的付款申请单
	 * <br>
	 *
	 * @param qFilter queryFilter
	 * @param result  result
	 */
	@Deprecated
	private static void processOrderPayPlan4PayApply(QFilter qFilter, Map<String, Map<String, Object>> result) {
		// Payment applications matching the filter, limited to the two listed source bill types.
		DataSet payApplyDataSet = QueryServiceHelper.queryDataSet("queryPayApply", "ap_payapply",
				"entry.e_corebillid e_corebillid,entry.e_corebillentryid e_corebillentryid,"
						+ "entry.e_approvedseleamt e_approvedseleamt,billstatus,entry.lockedamt lockedamt",
				new QFilter[]{qFilter, new QFilter("sourcebilltype", "in", Arrays.asList("conm_purcontract", "pm_purorderbill"))}, "applydate");
		for (Row payApplyRow : payApplyDataSet) {
			String key = String.valueOf(payApplyRow.getLong("e_corebillid")).concat("_").concat(String.valueOf(payApplyRow.getLong("e_corebillentryid")));
			Map<String, Object> writeBackParam = result.get(key);
			if (writeBackParam == null) {
				continue;
			}
			BigDecimal joinPayAmount = (BigDecimal) writeBackParam.get("joinpayamount");
			// The approved amount adds to joinpayamount for every status.
			joinPayAmount = joinPayAmount.add(payApplyRow.getBigDecimal("e_approvedseleamt"));
			writeBackParam.put("joinpayamount", joinPayAmount);
			// Status D takes back the unlocked part: approved 100 with 30 locked adds 100 and then
			// removes 70, a net 30.
			if ("D".equals(payApplyRow.getString("billstatus"))) {
				BigDecimal closePayApply = payApplyRow.getBigDecimal("e_approvedseleamt").subtract(payApplyRow.getBigDecimal("lockedamt"));
				writeBackParam.put("joinpayamount", joinPayAmount.add(closePayApply.negate()));
			}
		}
		payApplyDataSet.close();
	}

	/**
	 * 根据【订单】拼接付款计划的付款单
	 * <br>
	 *
	 * @param qFilter queryFilter
	 * @param result  result
	 */
	private static void processOrderPayPlan4PayBill(QFilter qFilter, Map<String, Map<String, Object>> result) {
		// Payment entries are matched by the core bill and entry filter built by the caller.
		DataSet casPayDataSet = QueryServiceHelper.queryDataSet("queryCasPayBill", "cas_paybill",
				"id,paymenttype.biztype biztype,billstatus,entry.e_corebillid e_corebillid,sourcebilltype,"
						+ "entry.e_corebillentryid e_corebillentryid,entry.e_payableamt e_payableamt,entry.id entryId",
				new QFilter[]{qFilter}, "bizdate");
		// No payment entries means there are no settlements either, so result keeps its zero
		// amounts.
		if (!casPayDataSet.hasNext()) {
			casPayDataSet.close();
			return;
		}
		// 存储付款单id，用于接下来查询结算记录
		Set<Long> casPayIds = new HashSet<>(64);
		// 存储对应的入参
		Map<Long, Row> casPayRowMap = new HashMap<>(64);
		for (Row casPayRow : casPayDataSet.copy()) {
			// Only biztype "202" payment bills are passed to the settlement query, but every entry
			// is indexed for matching.
			if ("202".equals(casPayRow.getString("biztype"))) {
				casPayIds.add(casPayRow.getLong("id"));
			}
			// Entries are indexed before the key check, so settlement records can still find them
			// by entry id.
			casPayRowMap.put(casPayRow.getLong("entryId"), casPayRow);
			String key = String.valueOf(casPayRow.getLong("e_corebillid")).concat("_").concat(String.valueOf(casPayRow.getLong("e_corebillentryid")));
			Map<String, Object> writeBackParam = result.get(key);
			if (writeBackParam == null) {
				continue;
			}
			BigDecimal ePayableAmt = casPayRow.getBigDecimal("e_payableamt");
			BigDecimal joinPayAmount = (BigDecimal) writeBackParam.get("joinpayamount");
			BigDecimal paidAmount = (BigDecimal) writeBackParam.get("paidamount");
			// paidamount grows only for statuses D, F and I, while joinpayamount takes the payable
			// amount for every status.
			if (Arrays.asList("D", "F", "I").contains(casPayRow.getString("billstatus"))) {
				writeBackParam.put("paidamount", paidAmount.add(ePayableAmt));
			}
			// Both sums come from e_payableamt of the same entry.
			writeBackParam.put("joinpayamount", joinPayAmount.add(ePayableAmt));
		}
		casPayDataSet.close();
		// 查询对应的结算记录
		DataSet settleRecords = QueryServiceHelper.queryDataSet("queryCasRecord", "ap_settlerecord",
				"totalsettleamt,mainbillid,mainbillentryid,settlerelation",
				new QFilter[]{new QFilter("mainbillid", "in", casPayIds),
						new QFilter("settlerelation", "in", Arrays.asList("payself", "payrecsettle"))}, "mainbizdate");
		if (!settleRecords.hasNext()) {
			settleRecords.close();
			return;
		}
		// Each payself or payrecsettle record is matched to its payment entry by mainbillentryid.
		for (Row settleRecord : settleRecords) {
			Row casPayRow = casPayRowMap.get(settleRecord.getLong("mainbillentryid"));
			if (casPayRow == null) {
				continue;
			}
			String key = String.valueOf(casPayRow.getLong("e_corebillid")).concat("_").concat(String.valueOf(casPayRow.getLong("e_corebillentryid")));
			Map<String, Object> amountMap = result.get(key);
			if (amountMap == null) {
				continue;
			}
			BigDecimal paidAmount = (BigDecimal) amountMap.get("paidamount");
			BigDecimal joinPayAmount = (BigDecimal) amountMap.get("joinpayamount");
			// The settled total is subtracted from both joinpayamount and paidamount of the core
			// entry.
			amountMap.put("joinpayamount", joinPayAmount.add(settleRecord.getBigDecimal("totalsettleamt").negate()));
			amountMap.put("paidamount", paidAmount.add(settleRecord.getBigDecimal("totalsettleamt").negate()));
		}
		settleRecords.close();
	}

	/**
	 * 空值安全的字符串比较，两者均为空时视为相等
	 *
	 * @param eCoreBillType     eCoreBillType
	 * @param purCouldBillTypes purCouldBillTypes
	 * @return 结果
	 */
	private static boolean equals(String eCoreBillType, String purCouldBillTypes) {
		// Two nulls count as equal; a null compared with a non-null value is not equal.
		if (null == eCoreBillType) {
			return null == purCouldBillTypes;
		} else {
			return eCoreBillType.equals(purCouldBillTypes);
		}
	}

	/**
	 * 根据主键ID获取对应的核心单据VO
	 * <br/>
	 *
	 * @param param List<Map < String, Object>>
	 * @param key   key
	 * @return Map
	 */
	private static Map<String, Object> getCoreBillParam(List<Map<String, Object>> param, String key) {
		// Invalid input gives an empty map, which callers treat as no match.
		if (param == null || param.isEmpty() || key == null) {
			return new HashMap<>(2);
		}
		// A first-match linear scan; when params repeat a key, the earliest param wins here.
		for (Map<String, Object> paramMap : param) {
			Object mainBillId = paramMap.get("mainbillid");
			Object mainBillEntryId = paramMap.get("mainbillentryid");
			String paramKey = String.valueOf(mainBillId).concat("_").concat(String.valueOf(mainBillEntryId));
			if (key.equals(paramKey)) {
				// The matching param map itself is returned, not a copy.
				return paramMap;
			}
		}
		return new HashMap<>(2);
	}

}
