/*
 * Checks purchase orders for amounts that reach twice their base values, at bill level and at
 * entry level. onPreparePropertys registers the header and billentry fields and configures the
 * inspection option. exeInspectUnitExtPlugin then makes two independent passes, each over its own
 * copy of the input DataSet, and each copy is closed by try-with-resources. The first pass
 * deduplicates the header columns and compares paid amount with total amount. The second pass
 * walks every entry row and compares payable quantity and payable amount with their doubled bases.
 * Both passes add to one error list.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.purorder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 采购订单准确性巡检</br>
 * 巡检规则点：</br>
 * 1、【单据】头部累计付款金额大于等于价税合计的2倍;</br>
 * 2、【分录】累计应付数量大于等于2倍数量;</br>
 * 3、【分录】累计应付款大于等于价税合计的2倍;</br>
 */
public class PurOrderAccuracyPlugin extends AbstractDmfPlugin {
	
	public static final Log logger = LogFactory.getLog(PurOrderAccuracyPlugin.class);

	/**
	 * The entry symbol and data type are set on the option from the base class here, because this
	 * class has no beginInspectOperation override.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		Collections.addAll(e.getFieldKeys(),
				new String[] { "id", "billno","totalallamount","paidallamount",
						"billentry.seq", "billentry.id", "billentry.payablepriceqty",
						"billentry.qty","billentry.payableamount","billentry.amountandtax"});
		
		InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
		inspectOptionInfo.setBillEntrySympol("billentry");
		inspectOptionInfo.setBizDataType(1);
	}

	/**
	 * 巡检处理，如无异常返回空集合即可
	 */
	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
		logger.info("PurOrderAccuracyPlugin:插件巡检执行开始时间：{},执行数量是{}", FORMATTER.format(LocalDateTime.now()));

		// 异常的收集集合
		List<OperateErrorInfo> errorInfo = new ArrayList<>();
		// 单头行
		try (DataSet head= args.copy().select(new String[] {"billno","id","totalallamount","paidallamount"}).distinct()) {
			// args carries one row per entry, so distinct over the four header columns yields each
			// bill once. A bill with three entries is therefore checked once, not three times.
			for (Row row : head) {
				String billNo = row.getString("billno");
				Long id = row.getLong("id");
				BigDecimal totalAllAmount=row.getBigDecimal("totalallamount");
				// The threshold is twice the total. With totalallamount 100 the threshold is 200,
				// so paidallamount 200 is flagged and 199.99 is not.
				totalAllAmount = totalAllAmount.multiply(new BigDecimal("2"));
				BigDecimal paidAllAmount=row.getBigDecimal("paidallamount");
				if (paidAllAmount.compareTo(totalAllAmount) >= 0) {
					String msg = String.format(ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s",
							"PurOrderAccuracyPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), 
							billNo, ResManager.loadKDString("单头累计付款金额大于等于价税合计的二倍。",
									"PurOrderAccuracyPlugin_1", "mpscmm-msbd-datamanage", new Object[0]));
					// A header-level problem has no entry, so the bill id fills both id arguments.
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, id, id, billNo));
				}

			}
		}

		// 单分录
		try (DataSet entry= args.copy().select(new String[] {"id", "billno","billentry.payablepriceqty payablepriceqty",
				"billentry.qty qty","billentry.payableamount payableamount","billentry.amountandtax amountandtax", "billentry.id", "billentry.seq seq"})) {
			// Columns are aliased, so they are read by short names. The exception is billentry.id,
			// which keeps its full name.
			for (Row row : entry) {
				String billNo = row.getString("billno");
				Long id = row.getLong("id");
				//单据分录ID
				Long entryId=row.getLong("billentry.id");
				
				BigDecimal payablepriceqty=row.getBigDecimal("payablepriceqty");
				BigDecimal qty=row.getBigDecimal("qty");
				// For example, qty 5 doubles to 10. A payablepriceqty of 10 or more is then
				// reported against that entry's seq.
				qty = qty.multiply(new BigDecimal("2"));
				if (payablepriceqty.compareTo(qty) >= 0) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在分录累计应付数量大于等于数量2倍的异常。",
							"PurOrderAccuracyPlugin_2", "mpscmm-msbd-datamanage", new Object[0]), 
							billNo,row.get("seq"));
					// Passes the bill id and the entry id, so the error points at the specific
					// line.
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, id, entryId, billNo));
				}
				
				BigDecimal payableamount=row.getBigDecimal("payableamount");
				BigDecimal amountandtax=row.getBigDecimal("amountandtax");
				amountandtax = amountandtax.multiply(new BigDecimal("2"));
				// This check is independent of the quantity check, so one entry can yield two
				// error entries.
				if (payableamount.compareTo(amountandtax) >= 0) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在分录累计应付款金额大于等于价税合计2倍的异常。",
							"PurOrderAccuracyPlugin_3", "mpscmm-msbd-datamanage", new Object[0]), 
							billNo,row.get("seq"));
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, id, entryId, billNo));
				}

			}
		}

		logger.info("PurOrderAccuracyPlugin:本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()),
				errorInfo.size());

		// The list is empty when no bill or entry crosses a threshold.
		return errorInfo;
	}

}
