/*
 * Checks sales order amounts against the exchange rate when the settlement currency equals the
 * order currency. The field list from onPreparePropertys and the entry setting from
 * beginInspectOperation make each DataSet row one bill entry with its header fields repeated.
 * exeInspectUnitExtPlugin walks those rows. A rate other than 1 gives a header-level error. A rate
 * of 1 leads to checks of each entry's amount, tax and amount-with-tax against their base-currency
 * values. Every mismatch becomes one OperateErrorInfo in the returned list.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.math.BigDecimal;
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

public class SalOrderExchangeRatePlugin extends AbstractDmfPlugin {

	public static final Log logger = LogFactory.getLog(SalOrderExchangeRatePlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Entry fields use the "billentry." prefix, and exeInspectUnitExtPlugin reads them back by
		// those same full names.
		Collections.addAll(e.getFieldKeys(),
				new String[] {"id", "billno", "currency", "settlecurrency", "exchangerate", "billentry.id",
						"billentry.seq", "billentry.amount", "billentry.curamount", "billentry.taxamount",
						"billentry.curtaxamount", "billentry.amountandtax", "billentry.curamountandtax" });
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

		List<OperateErrorInfo> errorInfo = new ArrayList<OperateErrorInfo>();

		// Header values such as billno, currency and exchangerate repeat on every entry row of the
		// same bill, so header checks run once per entry row.
		for (Row row : args) {
			String billNo = row.getString("billno");
			Long currency = row.getLong("currency");
			Long settleCurrency = row.getLong("settlecurrency");
			// 币别不是为空并且结算币别 = 币别
			if (currency.longValue() != 0L && settleCurrency.equals(currency)) {
				BigDecimal exchangeRate = row.getBigDecimal("exchangerate");
				// 汇率不是0 --校验
				if (BigDecimal.ZERO.compareTo(exchangeRate) != 0) {
					// With both currencies the same, only a rate equal to 1 passes. compareTo
					// ignores scale, so 1.000000 also passes. Any other non-zero rate adds a
					// header error, and continue skips the amount checks for that row.
					if (BigDecimal.ONE.compareTo(exchangeRate) != 0) {
						String msg = String.format(ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s",
								"PurOrderExchangeRatePlugin_0", "mpscmm-msbd-datamanage", new Object[0]), new Object[] {
										billNo, ResManager.loadKDString("汇率数据异常。", "PurOrderExchangeRatePlugin_1",
												"mpscmm-msbd-datamanage", new Object[0]) });
						errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"),
								billNo));
						continue;
					}
					// A null amount ends this row before the tax and amount-with-tax checks run.
					BigDecimal amount = row.getBigDecimal("billentry.amount");
					if (amount == null) {
						continue;
					}
					// With the rate at 1, an amount of 100 gives 100, which matches a curamount of
					// 100.00 because compareTo ignores scale.
					BigDecimal multiplyAmount = amount.multiply(exchangeRate);
					BigDecimal curAmount = row.getBigDecimal("billentry.curamount");
					if (multiplyAmount.compareTo(curAmount) != 0) {
						String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s金额到金额本位币存在汇率异常。",
								"PurOrderExchangeRatePlugin_2", "mpscmm-msbd-datamanage", new Object[0]),
								new Object[] { billNo, row.get("billentry.seq") });
						// The entry id goes in as the second id, so the error points at the entry
						// row rather than at the header.
						errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
								row.getLong("billentry.id"), billNo));
					}

					BigDecimal taxAmount = row.getBigDecimal("billentry.taxamount");
					if (taxAmount == null) {
						continue;
					}
					BigDecimal multiplyTaxAmount = taxAmount.multiply(exchangeRate);
					BigDecimal curTaxAmount = row.getBigDecimal("billentry.curtaxamount");
					if (multiplyTaxAmount.compareTo(curTaxAmount) != 0) {
						String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s税额到税额本位币存在汇率异常。",
								"PurOrderExchangeRatePlugin_3", "mpscmm-msbd-datamanage", new Object[0]),
								new Object[] { billNo, row.get("billentry.seq") });
						errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
								row.getLong("billentry.id"), billNo));
					}

					BigDecimal amountAndTax = row.getBigDecimal("billentry.amountandtax");
					if (amountAndTax == null) {
						continue;
					}
					BigDecimal multiplyAmountAndTax = amountAndTax.multiply(exchangeRate);
					BigDecimal curAmountAndTax = row.getBigDecimal("billentry.curamountandtax");
					if (multiplyAmountAndTax.compareTo(curAmountAndTax) != 0) {
						String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s价税合计到价税合计本位币存在汇率异常。",
								"PurOrderExchangeRatePlugin_4", "mpscmm-msbd-datamanage", new Object[0]),
								new Object[] { billNo, row.get("billentry.seq") });
						errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),
								row.getLong("billentry.id"), billNo));
					}

				} else {
					// A zero rate takes this branch and gets the same header-level message as a
					// rate other than 1, keyed on the header id twice.
					String msg = String.format(ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s",
							"PurOrderExchangeRatePlugin_0", "mpscmm-msbd-datamanage", new Object[0]), new Object[] {
									billNo, ResManager.loadKDString("汇率数据异常。", "PurOrderExchangeRatePlugin_1",
											"mpscmm-msbd-datamanage", new Object[0]) });
					errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"),
							billNo));
				}

			}

		}

		return errorInfo;
	}
}
