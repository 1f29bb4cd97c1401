/*
 * Abstract base that checks and repairs the receivable or payable quantity, base quantity and
 * amount of contract entries. calculateData makes one InspectData per distinct contract entry and
 * queries the order entries that cite those contract entries. It sends all of these rows to the
 * subclass's calculate and adds each result onto its contract entry, converting the quantity when
 * an order's unit differs. exeInspectUnitExtPlugin reports every row the subclass's inspect flags,
 * and fixMainDataSet writes the calculated values for those rows through updateSql.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.conm.pojo.InspectData;

/**
 * 合同物料明细的应收/应付数量、基本数量、金额校验的基类：
 * 合同行本身及关联合同行的订单行作为核心单据，调用应收/应付反写计算，汇总到合同行后与合同行的当前值比对。
 */
public abstract class ArApQtyAndAmountPlugin extends AbstractDmfPlugin {

	private static final Log LOGGER = LogFactory.getLog(ArApQtyAndAmountPlugin.class);

	/**
	 * 关联合同的订单实体
	 */
	public abstract String getOrderEntity();

	/**
	 * 合同查询字段：cid,cbillno,centryid,cseq,material,cunit,cbaseunit,csettleorg,cbizpartner,cinorg,cqty,cbaseqty,camount
	 */
	public abstract List<String> getContractSelectFields();

	/**
	 * 订单查询字段：oid,obillno,obizpartner,oinorg,oentryid,oseq,ounit,osettleorg,conbillentity,conbillid,conbillentryid
	 */
	public abstract List<String> getOrderSelectFields();

	/**
	 * 调用反写计算，返回每个核心单据行的 qty、baseqty、amount
	 */
	public abstract List<Map<String, Object>> calculate(List<Map<String, Object>> paramList);

	/**
	 * 比对当前值与计算值，一致返回 null，否则返回异常描述
	 */
	public abstract String inspect(InspectData data);

	/**
	 * 修复 SQL，参数依次为数量、基本数量、金额、合同分录id
	 */
	public abstract String updateSql();

	/**
	 * 修复日志
	 */
	public abstract List<FixLogInfo> log(InspectData value);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The contract fields are added to the loaded fields because calculateData reads the rows
		// by these column names. Entry billentry and bizDataType 1 are set only when an option
		// object exists.
		e.getFieldKeys().addAll(getContractSelectFields());
		InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
		if (inspectOptionInfo != null) {
			inspectOptionInfo.setBillEntrySympol("billentry");
			inspectOptionInfo.setBizDataType(1);
		}
	}

	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet contracts) {
		List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
		for (InspectData data : calculateData(contracts)) {
			String msg = inspect(data);
			if (msg != null) {
				// Each flagged row gives one error with the subclass's message, the contract id,
				// the entry id and the bill number.
				errorInfo.add(getExpMsg(this.getClass().getName(), msg, data.getBillId(), data.getBillentryId(),
						data.getBillNo()));
			}
		}
		return errorInfo;
	}

	@Override
	public List<FixLogInfo> fixMainDataSet(DataSet contracts) {
		List<FixLogInfo> fixLogs = new ArrayList<>(16);
		List<Object[]> paramList = new ArrayList<>(16);
		for (InspectData data : calculateData(contracts)) {
			// Rows that already match are skipped, so only mismatched entries are updated and
			// logged.
			if (inspect(data) == null) {
				continue;
			}
			// The order must match updateSql's placeholders: quantity, base quantity, amount, then
			// entry id.
			paramList.add(new Object[] { data.getCalQty(), data.getCalBaseQty(), data.getCalAmount(), data.getBillentryId() });
			fixLogs.addAll(log(data));
		}
		if (!paramList.isEmpty()) {
			String sql = updateSql();
			// 超过1000条分批执行
			for (List<Object[]> batch : DmfSchemeExecuteHelper.partition(paramList, 1000)) {
				DB.executeBatch(DBRoute.of("scm"), sql, batch);
			}
		}
		return fixLogs;
	}

	/**
	 * 汇总合同行及其订单行的反写计算结果到合同行
	 */
	private List<InspectData> calculateData(DataSet contracts) {
		// 合同分录id -> 巡检数据
		Map<Long, InspectData> conEntryMap = new LinkedHashMap<>(16);
		List<Map<String, Object>> paramList = new ArrayList<>(16);
		Set<Long> unitIds = new HashSet<>(16);
		for (Row row : contracts) {
			Long centryid = row.getLong("centryid");
			// Null or zero entry ids are skipped. A repeated entry id keeps only its first row, so
			// its current values and its calculate parameter are taken once.
			if (centryid == null || centryid == 0L || conEntryMap.containsKey(centryid)) {
				continue;
			}
			InspectData data = new InspectData(row.getLong("cid"), centryid);
			data.setBillNo(row.getString("cbillno"));
			data.setSeq(row.getInteger("cseq"));
			data.setMaterial(row.getLong("material"));
			data.setUnit(row.getLong("cunit"));
			data.setBaseUnit(row.getLong("cbaseunit"));
			// A missing current value counts as zero, so InspectData always holds a number.
			data.setCurQty(nvl(row.getBigDecimal("cqty")));
			data.setCurBaseQty(nvl(row.getBigDecimal("cbaseqty")));
			data.setCurAmount(nvl(row.getBigDecimal("camount")));
			conEntryMap.put(centryid, data);
			unitIds.add(data.getUnit());
			unitIds.add(data.getBaseUnit());
			// 合同行本身作为核心单据
			paramList.add(buildParam(data.getBillId(), centryid, row.getLong("csettleorg"), row.getLong("cbizpartner"),
					row.getLong("cinorg"), data.getUnit()));
		}
		// With no usable contract entry, nothing is queried or calculated.
		if (conEntryMap.isEmpty()) {
			return new ArrayList<>(2);
		}
		// 订单行 -> 合同行
		Map<String, Long> orderConMap = new HashMap<>(16);
		Map<String, Long> orderUnitMap = new HashMap<>(16);
		// Reads only order entries whose source entity is this unit's entity and whose source
		// entry is one of the collected contract entries.
		DataSet orders = QueryServiceHelper.queryDataSet("queryOrderFromContract", getOrderEntity(),
				String.join(",", getOrderSelectFields()),
				new QFilter("billentry.conbillentity", "=", getExeDmfUnitInfo().getEntityNumber())
						.and(new QFilter("billentry.conbillentryid", "in", conEntryMap.keySet())).toArray(),
				null);
		for (Row row : orders) {
			Long oentryid = row.getLong("oentryid");
			if (oentryid == null || oentryid == 0L) {
				continue;
			}
			// The key is bill id and entry id joined by an underscore, e.g. 100_200. Each result
			// below builds the same key from mainbillid and mainbillentryid, which is how a result
			// finds its order row.
			String key = row.getLong("oid") + "_" + oentryid;
			// A repeated order entry is skipped, so each one is sent to calculate once.
			if (orderConMap.containsKey(key)) {
				continue;
			}
			orderConMap.put(key, row.getLong("conbillentryid"));
			orderUnitMap.put(key, row.getLong("ounit"));
			unitIds.add(row.getLong("ounit"));
			paramList.add(buildParam(row.getLong("oid"), oentryid, row.getLong("osettleorg"), row.getLong("obizpartner"),
					row.getLong("oinorg"), row.getLong("ounit")));
		}
		orders.close();

		List<Map<String, Object>> results = calculate(paramList);
		// With no results, the rows are returned with nothing added to their calculated values.
		if (results == null) {
			return new ArrayList<>(conEntryMap.values());
		}
		// The units of both contract and order rows are loaded in one call for the conversion
		// below.
		Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
				"id,precision,precisionaccount", new QFilter("id", "in", unitIds).toArray(), null);
		for (Map<String, Object> result : results) {
			String key = result.get("mainbillid") + "_" + result.get("mainbillentryid");
			BigDecimal qty = nvl((BigDecimal) result.get("qty"));
			BigDecimal baseQty = nvl((BigDecimal) result.get("baseqty"));
			BigDecimal amount = nvl((BigDecimal) result.get("amount"));
			// A result is first taken as a contract row by entry id. A matching order key
			// overrides this and points to the contract entry the order cites. A contract match
			// whose bill id differs, compared as text, is dropped, so it counts only when both ids
			// agree.
			InspectData data = conEntryMap.get(result.get("mainbillentryid"));
			Long orderUnit = null;
			if (orderConMap.containsKey(key)) {
				data = conEntryMap.get(orderConMap.get(key));
				orderUnit = orderUnitMap.get(key);
			} else if (data != null && !String.valueOf(data.getBillId()).equals(String.valueOf(result.get("mainbillid")))) {
				data = null;
			}
			if (data == null) {
				continue;
			}
			// 订单计量单位与合同不同时，按基本数量换算为合同计量单位数量
			if (orderUnit != null && !orderUnit.equals(data.getUnit())) {
				qty = MaterialHelper.getDesQtyConv(data.getMaterial(), unitMap.get(data.getBaseUnit()), baseQty,
						unitMap.get(data.getUnit()), true);
			}
			// Results accumulate. Example: a contract row of qty 5 with two orders of 3 and 2 ends
			// with a calculated qty of 10.
			data.setCalQty(data.getCalQty().add(qty));
			data.setCalBaseQty(data.getCalBaseQty().add(baseQty));
			data.setCalAmount(data.getCalAmount().add(amount));
		}
		LOGGER.info("合同物料明细反写计算汇总完成，合同行数：{}，核心单据行数：{}", conEntryMap.size(), paramList.size());
		return new ArrayList<>(conEntryMap.values());
	}

	private Map<String, Object> buildParam(Long billId, Long entryId, Long settleOrg, Long partner, Long inOrg, Long unit) {
		Map<String, Object> param = new HashMap<>(8);
		param.put("mainbillid", billId);
		param.put("mainbillentryid", entryId);
		param.put("settleorgid", settleOrg);
		param.put("asstid", partner);
		// True only for a non-null, non-zero inner organisation id.
		param.put("internal_company", inOrg != null && inOrg != 0L);
		param.put("unit", unit);
		return param;
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
