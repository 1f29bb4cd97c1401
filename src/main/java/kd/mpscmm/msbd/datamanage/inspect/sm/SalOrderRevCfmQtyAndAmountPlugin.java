/*
 * Checks and repairs the received-confirm quantity, base quantity and amount on sales order rows.
 * All of the work is delegated to the shared sales order write-back helper, always with the mode
 * key revCfm. Both paths fill a map of stored row values; then either the helper compares it with
 * its recomputed results or the helper applies its SQL fix. onPreparePropertys supplies the row
 * fields under short aliases such as soamount, sobaseqty and soqty.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.inspect.common.ArWriteBackSalOrderHelper;

/**
 * @description: 销售订单-已收货确认数量、已收货确认金额
 */

public class SalOrderRevCfmQtyAndAmountPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(SalOrderRevCfmQtyAndAmountPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Collections.addAll(e.getFieldKeys(), "id", "billno", "customer", "customer.internal_company internal_company", "billentry.id entryid", "billentry.seq seq", "billentry.entrysettleorg org",
                "billentry.unit unit", "billentry.confirmamount soamount", "billentry.confirmbaseqty sobaseqty", "billentry.confirmqty soqty");
        // Same option setup as the receipt plan plugin, but keyed on the billentry entry so the
        // inspection runs per order row.
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        try {
            //销售订单的反写字段的值集合
            Map<Long, Map<String, Object>> salOrderBillDataMap = new HashMap<>(16);
            //调用接口方法获取反写后的结果
            List<Map<String, Object>> wbResult = ArWriteBackSalOrderHelper.getWbData(args, salOrderBillDataMap, "revCfm");
            logger.info("销售订单的反写字段的值集合salOrderBillDataMap:" + salOrderBillDataMap);
            //判断异常数据
            List<OperateErrorInfo> errorInfo = ArWriteBackSalOrderHelper.checkErrorData(wbResult, salOrderBillDataMap, this, "revCfm");
            return errorInfo;
        } catch (Exception e) {
            String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
            logger.error("出现了异常:{}", expMsg);
            throw new KDBizException(expMsg);
        } finally {
            if (args != null) {
                args.close();
            }
        }
    }

    @Override
    public List<FixLogInfo> fixDataSet(DataSet dataSet) {
        //销售订单的反写字段的值集合
        Map<Long, Map<String, Object>> salOrderBillDataMap = new HashMap<>(16);
        //调用接口方法获取反写后的结果
        List<Map<String, Object>> wbResult = ArWriteBackSalOrderHelper.getWbData(dataSet, salOrderBillDataMap, "revCfm");
        logger.info("销售订单的反写字段的值集合salOrderBillDataMap:" + salOrderBillDataMap);
        //订正数据
        return ArWriteBackSalOrderHelper.fixBizDataBySql(wbResult, salOrderBillDataMap, "revCfm");
    }

}
