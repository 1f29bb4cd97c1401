/*
 * Compares each sales order's header prepaid and received amounts with the values recomputed by
 * ArWriteBackScmcHelper.writeBackHeadRecAmt, and can overwrite the header with the recomputed
 * values. Both exeInspectUnitExtPlugin and fixMainDataSet first call getWbData. getWbData turns
 * the joined entry and receipt-plan rows into helper parameters and fills a map keyed by order id
 * with the billno and stored amounts. checkErrorData then reports differences, or fixBizDataBySql
 * writes the recomputed amounts to t_sm_salorder in batches through updateData. Each call builds
 * its own head-data map, so no state is shared between calls.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.common.ArWriteBackScmcHelper;

/**
 * 校验数据项：销售订单表头已预收金额、已收金额与收款反写计算结果不一致
 */
public class SalOrderHeadRecAmountPlugin extends AbstractDmfPlugin {

	public static final Log logger = LogFactory.getLog(SalOrderHeadRecAmountPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The aliases after each path (entryid, planentryid, plansettleorg and so on) are the
		// column names that getWbData selects, so the two lists must change together.
		Collections.addAll(e.getFieldKeys(), new String[] { "id", "billno", "customer",
				"customer.internal_company internal_company",
				"prereceiptamount", "receiptamount", "billentry.id entryid", "billentry.seq entryseq",
				"billentry.entrysettleorg entrysettleorg", "recplanentry.id planentryid",
				"recplanentry.seq planentryseq", "recplanentry.r_recsettleorg plansettleorg" });

		InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
		if (inspectOptionInfo != null) {
			inspectOptionInfo.setBizDataType(1);
		}
	}

	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
		// Any exception is logged and rethrown as a KDBizException whose message holds the
		// exception text followed by the whole stack trace.
		try {
			Map<Long, Map<String, Object>> salOrderBillHeadDataMap = new HashMap<>(16);
			List<Map<String, Object>> wbResult = getWbData(args, salOrderBillHeadDataMap);

			logger.info("销售订单的反写字段的值集合salOrderBillHeadDataMap:" + salOrderBillHeadDataMap);
			List<OperateErrorInfo> errorInfo = checkErrorData(wbResult, salOrderBillHeadDataMap);
			return errorInfo;
		} catch (Exception e) {
			String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			logger.error("出现了异常:{}", expMsg);
			throw new KDBizException(expMsg);
		}
	}

	@Override
	public List<FixLogInfo> fixMainDataSet(DataSet args) {
		// The fix path recomputes everything from args instead of reusing inspection results, so
		// it writes whatever the helper returns at the time of fixing.
		Map<Long, Map<String, Object>> salOrderBillHeadDataMap = new HashMap<>(16);
		List<Map<String, Object>> wbResult = getWbData(args, salOrderBillHeadDataMap);

		logger.info("销售订单的反写字段的值集合salOrderBillHeadDataMap:" + salOrderBillHeadDataMap);
		return fixBizDataBySql(wbResult, salOrderBillHeadDataMap);
	}

	private List<Map<String, Object>> getWbData(DataSet args, Map<Long, Map<String, Object>> salOrderBillHeadDataMap) {

		DataSet entryDataSet = null;
		DataSet planDataSet = null;

		try {
			// Each row of args pairs one bill entry with one receipt-plan entry. For example, 2
			// entries and 3 plan lines give 6 rows. The distinct projections reduce these to 2
			// entry rows and 3 plan rows, so the helper gets 5 parameter maps. The entry
			// projection works on a copy so the plan projection can still select from args.
			entryDataSet = args.copy().select(
					new String[] { "id", "billno", "customer", "internal_company", "prereceiptamount", "receiptamount",
							"entryid", "entryseq", "entrysettleorg" })
					.distinct();

			planDataSet = args.select(new String[] { "id", "billno", "customer", "internal_company", "prereceiptamount",
					"receiptamount", "planentryid", "planentryseq", "plansettleorg" }).distinct();

			// 销售订单收款计划表
			List<Map<String, Object>> planParamList = new ArrayList<>(16);
			List<Map<String, Object>> entryParamList = new ArrayList<>(16);
			if (args == null) {
				return planParamList;
			}

			// Only the plan rows fill salOrderBillHeadDataMap. An order id is recorded only when
			// it appears in the plan projection.
			for (Row row : planDataSet) {
				/*----- 收款、预收信息 -----*/
				Map<String, Object> param = new HashMap<>(16);
				param.put("mainbillid", row.getLong("id"));
				param.put("asstid", row.getLong("customer"));

				// internal_company is true when the customer's internal company is set, that is
				// non-null and non-zero.
				boolean internal_company = false;
				Long company = row.getLong("internal_company");
				if (company != null && company.longValue() != 0) {
					internal_company = true;
				}
				param.put("internal_company", internal_company);
				param.put("mainbillentryid", row.getLong("planentryid"));
				param.put("settleorgid", row.getLong("plansettleorg"));
				planParamList.add(param);

				Map<String, Object> headData = new HashMap<>(16);
				headData.put("billno", row.getString("billno"));
				headData.put("id", row.getLong("id"));
				// 页面-已预收
				headData.put("preRecAmount", row.getBigDecimal("prereceiptamount"));
				// 页面-已收款
				headData.put("recAmount", row.getBigDecimal("receiptamount"));
				// 页面销售订单收款信息-已预收、已收款
				if (salOrderBillHeadDataMap.get(row.getLong("id")) == null) {
					salOrderBillHeadDataMap.put(row.getLong("id"), headData);
				}

			}

			for (Row row : entryDataSet) {

				Map<String, Object> param = new HashMap<>(16);
				param.put("mainbillid", row.getLong("id"));
				param.put("asstid", row.getLong("customer"));

				boolean internal_company = false;
				Long company = row.getLong("internal_company");
				if (company != null && company.longValue() != 0) {
					internal_company = true;
				}
				param.put("internal_company", internal_company);
				param.put("mainbillentryid", row.getLong("entryid"));
				param.put("settleorgid", row.getLong("entrysettleorg"));
				entryParamList.add(param);
			}

			// Entry parameters come first and plan parameters follow. All of them go to the helper
			// in a single call.
			entryParamList.addAll(planParamList);
			logger.info("调用收款反写接口方法参数entryParamList:" + entryParamList);

			// Each result map is later read for mainbillid, prereceiptallamount and
			// receiptallamount.
			List<Map<String, Object>> wbResult = ArWriteBackScmcHelper.writeBackHeadRecAmt(entryParamList);
			logger.info("调用收款反写接口方法返回值wbResult:" + wbResult);
			return wbResult;
		} finally {
			// Both projections are closed even when the helper call throws.
			if (entryDataSet != null) {
				entryDataSet.close();
			}

			if (planDataSet != null) {
				planDataSet.close();
			}
		}
	}

	/**
	 * 写回结果与数据中心中各字段数据比对
	 */
	private List<OperateErrorInfo> checkErrorData(List<Map<String, Object>> wbResult,
			Map<Long, Map<String, Object>> salOrderBillHeadDataMap) {
		List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
		// 错误原因
		String msg;
		String billno;
		BigDecimal preRecAmount;
		BigDecimal recAmount;
		BigDecimal wbPreRecAmount;
		BigDecimal wbRecAmount;
		Long mainbillid;
		// 写回结果与数据中心中各字段数据比对
		if (wbResult != null && wbResult.size() > 0) {
			for (Map<String, Object> resultMap : wbResult) {
				billno = "";
				mainbillid = (Long) resultMap.get("mainbillid");
				// 计算出来的已预收金额
				wbPreRecAmount = (BigDecimal) resultMap.get("prereceiptallamount");
				// 计算出来的已收金额
				wbRecAmount = (BigDecimal) resultMap.get("receiptallamount");
				msg = "";

				boolean isError = false;

				// A result whose order id has no stored header data produces no error.
				Map<String, Object> soMap = salOrderBillHeadDataMap.get(mainbillid);
				if (soMap != null) {
					billno = (String) soMap.get("billno");

					preRecAmount = (BigDecimal) soMap.get("preRecAmount");
					recAmount = (BigDecimal) soMap.get("recAmount");

					// If either stored amount or either computed amount is null, the result is
					// skipped without an error.
					if (wbPreRecAmount == null || wbRecAmount == null || preRecAmount == null || recAmount == null) {
						continue;
					}

					// compareTo ignores scale, so a stored 50.00 and a computed 50 count as equal.
					if (preRecAmount.compareTo(wbPreRecAmount) != 0) {
						isError = true;
						String errorMsg = String.format(ResManager.loadKDString("已预收金额（%1$s）与计算出来的已预收金额（%2$s）不一致。",
								"SalOrderHeadRecAmountPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), preRecAmount,
								wbPreRecAmount);
						msg = msg + errorMsg;
					}

					if (recAmount.compareTo(wbRecAmount) != 0) {
						isError = true;
						String errorMsg = String.format(ResManager.loadKDString("已收金额：%1$s与计算出来的已收金额：%2$s不一致。",
								"SalOrderHeadRecAmountPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), recAmount,
								wbRecAmount);
						msg = msg + errorMsg;
					}
				}

				if (isError) {
					// Both messages are joined into one error per result. The order id is used as
					// both ids because the check is at header level.
					errorInfo.add(getExpMsg(this.getClass().getName(), msg, mainbillid, mainbillid, billno));
				}
			}
		}

		return errorInfo;
	}

	/**
	 * 按反写计算结果更新表头已预收金额、已收金额
	 */
	private List<FixLogInfo> fixBizDataBySql(List<Map<String, Object>> wbResult,
			Map<Long, Map<String, Object>> salOrderBillHeadDataMap) {

		List<FixLogInfo> fixLogCol = new ArrayList<>(16);

		List<Object[]> parameterHeadList = new ArrayList<>();

		if (wbResult != null && wbResult.size() > 0) {

			// Each result contributes one update row and two log entries, which record the old and
			// new prepaid and received amounts.
			for (Map<String, Object> resultMap : wbResult) {
				// 表头更新 已预收金额
				Object[] parameter = new Object[3];
				// The array order (prepaid, received, id) follows the order of the ? placeholders
				// in updateHeadSql.
				parameter[0] = resultMap.get("prereceiptallamount");
				// 表头更新 已收金额
				parameter[1] = resultMap.get("receiptallamount");
				parameter[2] = resultMap.get("mainbillid");

				parameterHeadList.add(parameter);

				// parameter[2] holds the same Long that getWbData used as the map key, so the
				// lookup finds the stored header values.
				Map<String, Object> soMap = salOrderBillHeadDataMap.get(parameter[2]);

				// 日志
				fixLogCol.add(
						new FixLogInfo((Long) resultMap.get("mainbillid"), (String) soMap.get("billno"), null, null,
								"prereceiptamount",
								ResManager.loadKDString("已预收金额", "SalOrderHeadRecAmountPlugin_2",
										"mpscmm-msbd-datamanage", new Object[0]),
								soMap.get("preRecAmount").toString(), parameter[0].toString()));
				fixLogCol.add(new FixLogInfo((Long) resultMap.get("mainbillid"), (String) soMap.get("billno"), null,
						null, "receiptamount",
						ResManager.loadKDString("已收金额", "SalOrderHeadRecAmountPlugin_3", "mpscmm-msbd-datamanage",
								new Object[0]),
						soMap.get("recAmount").toString(), parameter[1].toString()));
			}

			// The update runs only after every log entry has been built, and only when the helper
			// returned at least one result.
			String updateHeadSql = "update t_sm_salorder set fprereceiptamount=? , freceiptamount=?  where fid =?";
			updateData(updateHeadSql, parameterHeadList);
		}

		return fixLogCol;
	}

	/**
	 * 批量更新数据 大于1000分批执行
	 * 
	 * @param updateSql  更新sql
	 * @param parameterList 参数
	 */
	private void updateData(String updateSql, List<Object[]> parameterList) {
		// Nothing runs for an empty list or an SQL string that CommonUtils.isNull rejects. Lists
		// over 1000 rows are split with DmfSchemeExecuteHelper.partition into parts of 1000, and
		// each part runs as its own batch on the "scm" route.
		int updateDataNum = parameterList.size();
		if (updateDataNum > 0 && !CommonUtils.isNull(updateSql)) {
			if (updateDataNum > 1000) {
				List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(parameterList, 1000);
				partition.forEach(batch -> DB.executeBatch(DBRoute.of("scm"), updateSql, batch));
			} else {
				DB.executeBatch(DBRoute.of("scm"), updateSql, parameterList);
			}
		}
	}
}
