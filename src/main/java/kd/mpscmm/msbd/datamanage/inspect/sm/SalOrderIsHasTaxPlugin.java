/*
 * Checks each non-free sales order entry for agreement between unit price, tax-inclusive unit
 * price and tax rate. For tax-inclusive orders (istax "1") it recomputes the price from the
 * tax-inclusive price. For tax-exclusive orders (istax "0") it recomputes the tax-inclusive price
 * from the price. The result is rounded to 10 decimals with HALF_UP, and every zero or differing
 * value adds one entry-level OperateErrorInfo.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public class SalOrderIsHasTaxPlugin extends AbstractDmfPlugin {

	public static final Log logger = LogFactory.getLog(SalOrderIsHasTaxPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Entry fields keep their "billentry." prefix, and exeInspectUnitExtPlugin reads them back
		// by those full names.
		Collections.addAll(e.getFieldKeys(),
				new String[] { "id", "billno", "istax", "billentry.id", "billentry.seq", "billentry.ispresent",
						"billentry.price", "billentry.taxrate", "billentry.priceandtax" });
	}

	@Override
	public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
		if (inspectOptionInfo != null) {
			// 若单据有分录，需要设置分录标识
			inspectOptionInfo.setBillEntrySympol("billentry");
			inspectOptionInfo.setBizDataType(1);
		}
	}

	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {

		List<OperateErrorInfo> errorInfo = new ArrayList<>();
		String msg;
		BigDecimal price;
		String billNo;
		String isTax;
		String isPresent;
		BigDecimal taxRate;
		BigDecimal priceAndTax;
		BigDecimal calPriceAndTax;
		// 保留10位
		int settlePricePrecision = 10;
		// Only rows with ispresent "0" and istax "0" or "1" are checked. Any other combination
		// produces no error.
		for (Row row : args) {
			billNo = row.getString("billno");
			isTax = row.getString("istax");
			isPresent = row.getString("billentry.ispresent");
			// 是否含税：是
			if ("1".equals(isTax) && "0".equals(isPresent)) {
				price = row.getBigDecimal("billentry.price");
				// The tax rate goes through BigDecimalUtil.div100 before use, so 1 plus the rate
				// forms the multiplier in both formulas.
				taxRate = BigDecimalUtil.div100(row.getBigDecimal("billentry.taxrate"));
				// 页面：含税
				if (price == null) {
					continue;
				}
				// A zero price is reported at once and the recomputation is skipped, while a null
				// price skips the row silently.
				if (price.compareTo(BigDecimal.ZERO) == 0) {
					msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s单价数据异常。",
							"PurOrderIsHasTaxPlugin_0", "mpscmm-msbd-datamanage", new Object[0]),
							new Object[] { billNo, row.get("billentry.seq") });
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
							row.getLong("billentry.id"), billNo));
					continue;
				}
				// 取含税单价进行计算 单价=含税/(1+税率)
				priceAndTax = row.getBigDecimal("billentry.priceandtax");
				if (priceAndTax == null) {
					continue;
				}
				// For example, a tax-inclusive price of 113 with a rate of 0.13 gives 113 / 1.13 =
				// 100.0000000000. That equals a stored 100 because compareTo ignores scale.
				BigDecimal calPrice = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), settlePricePrecision,
						RoundingMode.HALF_UP);
				if (price.compareTo(calPrice) != 0) {
					msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s单价数据异常。",
							"PurOrderIsHasTaxPlugin_0", "mpscmm-msbd-datamanage", new Object[0]),
							new Object[] { billNo, row.get("billentry.seq") });
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
							row.getLong("billentry.id"), billNo));
				}

			}

			// 是否含税：否
			if ("0".equals(isTax) && "0".equals(isPresent)) {
				priceAndTax = row.getBigDecimal("billentry.priceandtax");
				taxRate = BigDecimalUtil.div100(row.getBigDecimal("billentry.taxrate"));
				// 页面：不含税
				if (priceAndTax == null) {
					continue;
				}
				// 含税=0触发报错
				if (priceAndTax.compareTo(BigDecimal.ZERO) == 0) {
					msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s含税单价数据异常。",
							"PurOrderIsHasTaxPlugin_1", "mpscmm-msbd-datamanage", new Object[0]),
							new Object[] { billNo, row.get("billentry.seq") });
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
							row.getLong("billentry.id"), billNo));
					continue;
				}
				// 取单价进行计算 含税=单价*（1+税率）
				price = row.getBigDecimal("billentry.price");
				if (price == null) {
					continue;
				}
				// For example, a price of 100 with a rate of 0.13 gives 113.0000000000, which
				// matches a stored 113. A stored 113.01 would be reported.
				calPriceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(settlePricePrecision,
						RoundingMode.HALF_UP);
				if (priceAndTax.compareTo(calPriceAndTax) != 0) {
					msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s含税单价数据异常。",
							"PurOrderIsHasTaxPlugin_2", "mpscmm-msbd-datamanage", new Object[0]),
							new Object[] { billNo, row.get("billentry.seq") });
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
							row.getLong("billentry.id"), billNo));
				}

			}
		}

		return errorInfo;
	}
}
