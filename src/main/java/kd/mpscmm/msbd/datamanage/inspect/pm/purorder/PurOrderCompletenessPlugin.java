/*
 * Checks that purchase order entries with a positive ordered quantity carry five non-zero quantity
 * fields: base quantity, and the receive lower and upper limits in both base and order units.
 * Unlike the DataSet-based inspectors, it receives full bill objects. It iterates each bill's
 * billentry collection, skips entries whose qty is zero or negative, and tests each remaining
 * field on its own. An entry can therefore yield up to five error entries. Each error carries the
 * bill's primary key, the entry's primary key and the bill number. One shared list collects the
 * errors and is returned after all bills are processed.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.purorder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 采购订单完整性巡检 </br>
 * 巡检规则点：</br>
 * 1、如果分录订货数量大于0，分录基本单位数量不能为空; </br>
 * 2、如果分录订货数量大于0，分录基本单位收货下限数量不能为空; </br>
 * 3、如果分录订货数量大于0，分录基本单位收货上限数量不能为空; </br>
 * 4、如果分录订货数量大于0，分录收货下限数量不能为空; </br>
 * 5、如果分录订货数量大于0，分录收货上限数量不能为空; </br>
 * 
 */
public class PurOrderCompletenessPlugin extends AbstractDmfPlugin {
	
	public static final Log logger = LogFactory.getLog(PurOrderCompletenessPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Registers the fields to load and sets the entry symbol, so that billentry rows are
		// available as a collection on each bill.
		Collections.addAll(e.getFieldKeys(),
				new String[] { "id", "billno","billentry.seq","qty","baseqty",
						"receivebaseqtydown","receivebaseqtyup","receiveqtydown","receiveqtyup"});
		
		InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
		inspectOptionInfo.setBillEntrySympol("billentry");
	}

	/**
	 * 巡检处理，如无异常返回空集合即可
	 */
	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] args) {
		// Logs the start time with the number of bills in this batch.
		logger.info("插件巡检执行开始时间：{},执行数量是{}", FORMATTER.format(LocalDateTime.now()), args.length);
		// 异常的收集集合
		List<OperateErrorInfo> errorInfo = new ArrayList<>();
		
		for (DynamicObject bill : args) {
			String billNo=bill.getString("billno");
			DynamicObjectCollection billEntry=bill.getDynamicObjectCollection("billentry");
			
			for(DynamicObject row:billEntry) {
				BigDecimal qty=row.getBigDecimal("qty");
				// Entries with qty 0 or -3 are skipped entirely, while 0.5 goes on to all five
				// checks.
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				
				//如果分录订货数量大于0，分录基本单位数量不能为空
				BigDecimal baseqty = row.getBigDecimal("baseqty");
				// Here "empty" means numerically zero. compareTo ignores scale, so 0 and 0.00 are
				// both flagged.
				if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在基本数量为空。",
							"PurOrderCompletenessPlugin_0", "mpscmm-msbd-datamanage", new Object[0]), billNo,row.get("seq"));
					// Passes the bill primary key and the entry primary key, so the error points
					// at the exact entry.
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, bill.getPkValue(), row.getPkValue(), billNo));
				}
				
				//如果分录订货数量大于0，分录基本单位收货下限数量不能为空
				BigDecimal receivebaseqtydown = row.getBigDecimal("receivebaseqtydown");
				// Each of the five checks runs even if an earlier one failed, so all missing
				// fields are reported at once.
				if (receivebaseqtydown.compareTo(BigDecimal.ZERO) == 0) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在收货下限基本数量为空。",
							"PurOrderCompletenessPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), billNo,row.get("seq"));
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, bill.getPkValue(), row.getPkValue(), billNo));
				}
				
				//如果分录订货数量大于0，分录基本单位收货上限数量不能为空
				BigDecimal receivebaseqtyup = row.getBigDecimal("receivebaseqtyup");
				if (receivebaseqtyup.compareTo(BigDecimal.ZERO) == 0) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在收货上限基本数量为空。",
							"PurOrderCompletenessPlugin_2", "mpscmm-msbd-datamanage", new Object[0]), billNo,row.get("seq"));
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, bill.getPkValue(), row.getPkValue(), billNo));
				}
				
				//如果分录订货数量大于0，分录收货下限数量不能为空
				BigDecimal receiveqtydown = row.getBigDecimal("receiveqtydown");
				if (receiveqtydown.compareTo(BigDecimal.ZERO) == 0) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在收货下限数量为空。",
							"PurOrderCompletenessPlugin_3", "mpscmm-msbd-datamanage", new Object[0]), billNo,row.get("seq"));
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, bill.getPkValue(), row.getPkValue(), billNo));
				}
				
				//如果分录订货数量大于0，分录收货上限数量不能为空
				BigDecimal receiveqtyup = row.getBigDecimal("receiveqtyup");
				if (receiveqtyup.compareTo(BigDecimal.ZERO) == 0) {
					String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”存在收货上限数量为空。",
							"PurOrderCompletenessPlugin_4", "mpscmm-msbd-datamanage", new Object[0]), billNo,row.get("seq"));
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, bill.getPkValue(), row.getPkValue(), billNo));
				}
			}
		}
		// Logs the end time with the total number of errors found across all bills.
		logger.info("本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());

		// The list is empty when every checked entry has all five fields non-zero.
		return errorInfo;
	}
}
