/*
 * Checks each entry row of a contract order for consistency between unit price, tax-inclusive unit
 * price and tax rate, depending on whether the bill is tax-inclusive. onPreparePropertys declares
 * the bill and entry fields that the rows must carry. beginInspectOperation marks the inspection
 * as entry-level on "billentry" with business data type 1. exeInspectUnitExtPlugin then walks the
 * resulting DataSet one entry row at a time and collects an error for each zero or mismatched
 * price.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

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

/**
 * 合同订单的含税标识校验
 */
public class ContractOrderIsHasTaxPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(ContractOrderIsHasTaxPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read in exeInspectUnitExtPlugin must be listed here, or the row lookups
        // there have no column to read.
        Collections.addAll(e.getFieldKeys(), "id", "billno", "istax", "billentry.id", "billentry.seq", "billentry.ispresent",
                "billentry.price", "billentry.taxrate", "billentry.priceandtax");
    }

    @Override
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            // 业务类型数据
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        // Errors accumulate across all rows, so one call returns every faulty entry, not just the
        // first.
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        // 结算物料金额精度
        final int settlePricePrecision = 10;
        for (Row row : args) {
            String billNo = row.getString("billno");
            String isTax = row.getString("istax");
            String isPresent = row.getString("billentry.ispresent");
            // 若采购合同含税，且不是赠品，校验行单价是否等于行含税单价除以(1+税率)
            if ("1".equals(isTax) && "0".equals(isPresent)) {
                BigDecimal price = row.getBigDecimal("billentry.price");
                // The tax rate is stored as a percentage and passed through div100 before use, so
                // 13 becomes the factor in 1 + 0.13.
                BigDecimal taxRate = BigDecimalUtil.div100(row.getBigDecimal("billentry.taxrate"));
                // A missing price skips the rest of this row, which is safe because the second
                // branch needs istax "0" and cannot also match.
                if (price == null) {
                    continue;
                }
                // A zero price is reported directly without recomputing it.
                if (price.compareTo(BigDecimal.ZERO) == 0) {
                    String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s单价数据异常。",
                            "PurOrderIsHasTaxPlugin_0", "mpscmm-msbd-datamanage"), billNo, row.get("billentry.seq"));
                    errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                } else {
                    BigDecimal priceAndTax = row.getBigDecimal("billentry.priceandtax");
                    if (priceAndTax == null) {
                        continue;
                    }
                    // Example: price and tax 113 with rate 13 gives 113 / 1.13 = 100.0000000000; a
                    // stored price of 100 matches because compareTo ignores scale, while 99.99 is
                    // reported.
                    BigDecimal calPrice = priceAndTax.divide(BigDecimalUtil.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
                    if (price.compareTo(calPrice) != 0) {
                        String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s单价数据异常。",
                                "PurOrderIsHasTaxPlugin_0", "mpscmm-msbd-datamanage"), billNo, row.get("billentry.seq"));
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                    }
                }
            }
            // 若采购合同不含税，且不是赠品，校验行含税单价是否等于行单价*(1+税率)
            if ("0".equals(isTax) && "0".equals(isPresent)) {
                BigDecimal priceAndTax = row.getBigDecimal("billentry.priceandtax");
                BigDecimal taxRate = BigDecimalUtil.div100(row.getBigDecimal("billentry.taxrate"));
                if (priceAndTax == null) {
                    continue;
                }
                // A zero tax-inclusive price is reported directly without recomputing it.
                if (priceAndTax.compareTo(BigDecimal.ZERO) == 0) {
                    String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s含税单价数据异常。",
                            "PurOrderIsHasTaxPlugin_1", "mpscmm-msbd-datamanage"), billNo, row.get("billentry.seq"));
                    errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                } else {
                    BigDecimal price = row.getBigDecimal("billentry.price");
                    if (price == null) {
                        continue;
                    }
                    // Example: price 100 with rate 13 gives 100 × 1.13 = 113.00, set to scale 10;
                    // a stored 113 matches, while 112.99 is reported.
                    BigDecimal calPriceAndTax = price.multiply(BigDecimalUtil.ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
                    if (priceAndTax.compareTo(calPriceAndTax) != 0) {
                        String msg = String.format(ResManager.loadKDString("单据编号：%1$s,单据体行号：%2$s含税单价数据异常。",
                                "PurOrderIsHasTaxPlugin_2", "mpscmm-msbd-datamanage"), billNo, row.get("billentry.seq"));
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("billentry.id"), billNo));
                    }
                }
            }
        }

        return errorInfo;
    }

}
