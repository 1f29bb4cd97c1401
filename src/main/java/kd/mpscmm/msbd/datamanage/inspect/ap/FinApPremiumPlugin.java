/*
 * Checks that each payable bill's premium amount equals the summed price-tax total of the premium
 * bills that refer back to it. It collects the source bill ids of the inspected rows and loads the
 * ones that are not premium bills themselves. It then loads the premium bills whose sourcebillid
 * is among those, sums their totals per source bill, joins the sums to the source bills and
 * reports each bill whose figures differ.
 */
package kd.mpscmm.msbd.datamanage.inspect.ap;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public class FinApPremiumPlugin extends AbstractDmfPlugin {
	private static final Log logger = LogFactory.getLog(FinApPremiumPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("sourcebillid");

		InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
		// Sets the inspection data type to 1; this class implements the DataSet form of
		// exeInspectUnitExtPlugin.
		inspectOptionInfo.setBizDataType(1);
	}

	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
		logger.info("FinApPremiumPlugin:插件巡检执行开始时间：{}", FORMATTER.format(LocalDateTime.now()));
		List<OperateErrorInfo> errorInfo = new ArrayList<>(10);
		// 关联的源财务应付单
		Set<Long> sourceBillIds = new HashSet<>(10);
		for (Row row : args) {
			sourceBillIds.add(row.getLong("sourcebillid"));
		}
		QFilter idFilter = new QFilter("id", "in", sourceBillIds);
		// 排除质保金单据
		QFilter isnotPremiumFilter = new QFilter("ispremium", "=", false);
		// 源财务应付单，只取id、单据编号、质保金金额，减少查询字段
		DataSet finBills = QueryServiceHelper.queryDataSet("FinApPremiumPlugin.queryFin", "ap_finapbill", "id,billno,premiumamt",
				new QFilter[] { idFilter, isnotPremiumFilter }, null);
		// 质保金关联的财务应付单
		Set<Long> billIds = new HashSet<>(10);
		// Looping over a copy leaves finBills itself available for the left join further down.
		for (Row row : finBills.copy()) {
			billIds.add(row.getLong("id"));
		}
		// 质保金关联的财务应付单
		QFilter sourceBillIdFilter = new QFilter("sourcebillid", "in", billIds);
		// 是质保金的财务应付单
		QFilter isPremiumFilter = new QFilter("ispremium", "=", true);
		// 质保金单据，只取“质保金关联主单id:sourcebillid，金额；”，按主单id对金额求和
		DataSet premiumBills = QueryServiceHelper.queryDataSet("FinApPremiumPlugin.queryPremium", "ap_finapbill",
				"sourcebillid,pricetaxtotal", new QFilter[] { sourceBillIdFilter, isPremiumFilter }, null);
		// Several premium bills for one source bill collapse into one row; for example, premium
		// bills of 100 and 200 become a single 300.
		premiumBills = premiumBills.groupBy(new String[] { "sourcebillid" }).sum("pricetaxtotal").finish();
		// 主单与质保金单据连接
		DataSet joinedBills = premiumBills.leftJoin(finBills).on("sourcebillid", "id")
				.select(new String[] { "id", "billno", "premiumamt", "pricetaxtotal" }).finish();
		for (Row row : joinedBills) {
			BigDecimal sourceBillPremiumAmt = row.getBigDecimal("premiumamt");
			BigDecimal premiumPriceTaxTotal = row.getBigDecimal("pricetaxtotal");
			// The comparison is exact. Source bills that have no premium bills at all never reach
			// this loop, because the premium sums form the left side of the join.
			if (0 != sourceBillPremiumAmt.compareTo(premiumPriceTaxTotal)) {
				String template = ResManager.loadKDString("财务应付单%s的质保金金额与下游质保金单据应付金额汇总不一致。",
						"FinApPremiumPlugin_0", "mpscmm-msbd-datamanage");
				String billNo = row.getString("billno");
				String msg = String.format(template, billNo);
				errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), 0L, billNo));
			}
		}
		// All three data sets are closed once the rows have been read.
		joinedBills.close();
		premiumBills.close();
		finBills.close();
		logger.info("FinApPremiumPlugin:本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()),
				errorInfo.size());
		return errorInfo;
	}
}
