/*
 * Checks and repairs the receivable or revenue-confirmation figures stored on sales order entries.
 * getWbData turns dataset rows into request parameters. It also fills a caller-supplied map, keyed
 * by entry id, with each entry's stored quantities and amount, and has ArWriteBackScmcHelper
 * recompute the figures for the given type. checkErrorData compares the recomputed results with
 * that map and reports mismatches, while fixBizDataBySql writes the recomputed values back by
 * batched SQL and returns before/after log records. The same map and type string ("ar" or
 * "revCfm") must flow through all three, with getWbData called first so the map is filled.
 */
package kd.mpscmm.msbd.datamanage.inspect.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;

public class ArWriteBackSalOrderHelper {

    private static final Log logger = LogFactory.getLog(ArWriteBackSalOrderHelper.class);

    /**
     * Fills salOrderBillDataMap as a side effect. When two rows share an entryid, the later row
     * replaces the earlier map value, but paramList keeps both parameter maps. A null dataset
     * returns an empty list and leaves the map untouched.
     */
    public static 	List<Map<String,Object>> getWbData(DataSet args,Map<Long,Map<String,Object>> salOrderBillDataMap,String type){
        List<Map<String,Object>>paramList=new ArrayList<>(16);
        if(args==null){
            return paramList;
        }
        for( Row row : args){
            Map<String,Object>param=new HashMap<>(16);
            param.put("mainbillid",row.getLong("id"));
            param.put("asstid",row.getLong("customer"));
            // A null or zero internal_company id gives false; any other id marks the customer as
            // an internal company, so 0 counts as "no company".
            boolean internal_company=false;
            Long company=row.getLong("internal_company");
            if(company!=null && company!=0){
                internal_company=true;
            }
            param.put("internal_company",internal_company);
            param.put("mainbillentryid",row.getLong("entryid"));
            param.put("unit",row.getLong("unit"));
            param.put("settleorgid",row.getLong("org"));
            paramList.add(param);

            // Snapshot of the values currently stored on the entry, later used as the "before"
            // side of both the comparison and the fix log.
            Map<String,Object>map=new HashMap<>(8);
            map.put("billno",row.getString("billno"));//订单编号
            map.put("id",row.getLong("id"));
            map.put("seq",row.getInteger("seq"));
            map.put("sobaseqty",row.getBigDecimal("sobaseqty"));
            map.put("soqty",row.getBigDecimal("soqty"));
            map.put("soamount",row.getBigDecimal("soamount"));
            salOrderBillDataMap.put(row.getLong("entryid"),map);
        }

        logger.info("调用应收反写金额数量方法参数paramList:"+SerializationUtils.toJsonString(paramList));
        // With a type other than "ar" or "revCfm", neither helper is called and this empty list is
        // returned, after the parameters have already been logged.
        List<Map<String,Object>> wbResult = new ArrayList<>(4);
        if("ar".equals(type)){
            wbResult = ArWriteBackScmcHelper.constructReceivableData(paramList);
        }
        if("revCfm".equals(type)){
            wbResult = ArWriteBackScmcHelper.constructConfirmData(paramList);
        }
        logger.info("调用应收反写金额数量方法返回值wbResult:"+SerializationUtils.toJsonString(wbResult));
        return wbResult;
    }




    /**
     * Returns one error per entry whose stored figures differ from the recomputed ones. Each
     * mainbillentryid in wbResult must have an entry in amountAndQtyMap, which getWbData fills. An
     * empty or null result list returns an empty error list.
     */
    public static List<OperateErrorInfo> checkErrorData(List<Map<String,Object>> wbResult,Map<Long,Map<String,Object>> amountAndQtyMap,AbstractDmfPlugin inpectPlugin ,String type){
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        if(wbResult!=null && wbResult.size()>0){
            for (Map<String,Object> resultMap:wbResult) {
                Long mainbillentryid=(Long)resultMap.get("mainbillentryid");
                BigDecimal qty=(BigDecimal)resultMap.get("qty");
                BigDecimal baseqty=(BigDecimal)resultMap.get("baseqty");
                BigDecimal amount=(BigDecimal)resultMap.get("amount");

                Map<String,Object> soMap=amountAndQtyMap.get(mainbillentryid);

                BigDecimal soAmount=(BigDecimal)soMap.get("soamount");
                BigDecimal soQty=(BigDecimal)soMap.get("soqty");
                BigDecimal soBaseQty=(BigDecimal)soMap.get("sobaseqty");

                boolean isError=false;
                // An entry is compared only when the stored and computed amount and base quantity
                // are all present; otherwise it adds no error.
                if(soAmount!=null && soBaseQty!=null && amount!=null && baseqty!=null){
                    // Message starts with the row sequence, and each failing check below appends
                    // its own sentence, so a single error can describe up to three mismatches.
                    String msg = String.format(ResManager.loadKDString("第%s行","PurOrderReceiveQtyAmountPlugin_10", "mpscmm-msbd-datamanage"), soMap.get("seq"));
                    msg += "，";

                    // compareTo ignores scale, so a stored 10.00 and a computed 10 are equal,
                    // while 10.00 against 9.99 is a mismatch.
                    if(soAmount.compareTo(amount)!=0){
                        isError=true;
                        if("ar".equals(type)){
                            String amountMsg=String.format(ResManager.loadKDString("存在问题一：应收金额（%1$s）与计算出来的应收金额（%2$s）不一致。","ArWriteBackSalOrderHelper_0", "mpscmm-msbd-datamanage"),soAmount ,amount);
                            msg += amountMsg;
                        }
                        if("revCfm".equals(type)){
                            String amountMsg=String.format(ResManager.loadKDString("存在问题一：已确认金额（%1$s）与计算出来的已确认金额（%2$s）不一致。","ArWriteBackSalOrderHelper_1", "mpscmm-msbd-datamanage"),soAmount ,amount);
                            msg += amountMsg;
                        }
                    }
                    if(soBaseQty.compareTo(baseqty)!=0){
                        isError=true;
                        if("ar".equals(type)){
                            String baseqtyMsg=String.format(ResManager.loadKDString("存在问题二：应收基本数量（%1$s）与计算出来的应收基本数量（%2$s）不一致。","ArWriteBackSalOrderHelper_2", "mpscmm-msbd-datamanage"),soBaseQty,baseqty);
                            msg += baseqtyMsg;
                        }
                        if("revCfm".equals(type)){
                            String baseqtyMsg=String.format(ResManager.loadKDString("存在问题二：已确认基本数量（%1$s）与计算出来的已确认基本数量（%2$s）不一致。","ArWriteBackSalOrderHelper_3", "mpscmm-msbd-datamanage"),soBaseQty,baseqty);
                            msg += baseqtyMsg;
                        }
                    }
                    if(soQty.compareTo(qty)!=0){
                        isError=true;
                        if("ar".equals(type)){
                            String qtyMsg=String.format(ResManager.loadKDString("存在问题三：应收数量（%1$s）与计算出来的应收数量（%2$s）不一致。","ArWriteBackSalOrderHelper_4", "mpscmm-msbd-datamanage"),soQty,qty);
                            msg += qtyMsg;
                        }
                        if("revCfm".equals(type)){
                            String qtyMsg=String.format(ResManager.loadKDString("存在问题三：已确认数量（%1$s）与计算出来的已确认数量（%2$s）不一致。","ArWriteBackSalOrderHelper_5", "mpscmm-msbd-datamanage"),soQty,qty);
                            msg += qtyMsg;
                        }
                    }

                    // isError is set before the type is checked, so with an unknown type a
                    // mismatch yields an error whose message holds only the row prefix.
                    if(isError){
                        errorInfo.add(inpectPlugin.getExpMsg(inpectPlugin.getClass().getName(), msg, soMap.get("id"), mainbillentryid,(String)(soMap.get("billno"))));
                    }
                }
            }
        }
        return errorInfo;
    }


    /**
     * Updates every entry in wbResult, not just mismatched ones, and logs three before/after
     * records per entry. A null or empty result list returns an empty log without touching the
     * database.
     */
    public static List<FixLogInfo> fixBizDataBySql(List<Map<String,Object>> wbResult,Map<Long,Map<String,Object>>salOrderBillDataMap,String type){
        List<FixLogInfo> fixLogCol = new ArrayList<>(16);
        List<Object[]> parameterList = new ArrayList<>();

        if(wbResult!=null&&wbResult.size()>0){
            for (Map<String,Object> resultMap:wbResult) {
                // Array order must match the placeholders of the update statements: base quantity,
                // quantity, amount, then the entry id for the WHERE clause.
                Object[] parameter=new Object[4];
                parameter[0]=resultMap.get("baseqty");
                parameter[1]=resultMap.get("qty");
                parameter[2]=resultMap.get("amount");
                parameter[3]=resultMap.get("mainbillentryid");
                parameterList.add(parameter);

                // Looked up by entry id, so the map from getWbData must hold every result entry;
                // its stored values become the "before" text of each log record.
                Map<String,Object> soMap = salOrderBillDataMap.get(parameter[3]);
                if("ar".equals(type)){
                    //fbasearqty faramount
                    fixLogCol.add(new FixLogInfo((Long)resultMap.get("mainbillid"),(String) soMap.get("billno"),(Integer) soMap.get("seq"),(Long)resultMap.get("mainbillentryid"),"basearqty", ResManager.loadKDString("应收基本数量","ArWriteBackSalOrderHelper_6", "mpscmm-msbd-datamanage"), soMap.get("sobaseqty").toString(), parameter[0].toString()));
                    fixLogCol.add(new FixLogInfo((Long)resultMap.get("mainbillid"),(String) soMap.get("billno"),(Integer) soMap.get("seq"),(Long)resultMap.get("mainbillentryid"),"joinpriceqty", ResManager.loadKDString("应收数量","ArWriteBackSalOrderHelper_7", "mpscmm-msbd-datamanage"), soMap.get("soqty").toString(), parameter[1].toString()));
                    fixLogCol.add(new FixLogInfo((Long)resultMap.get("mainbillid"),(String) soMap.get("billno"),(Integer) soMap.get("seq"),(Long)resultMap.get("mainbillentryid"),"aramount", ResManager.loadKDString("应收金额","ArWriteBackSalOrderHelper_8", "mpscmm-msbd-datamanage"), soMap.get("soamount").toString(), parameter[2].toString()));
                }
                if("revCfm".equals(type)){
                    //已确认基本数量 fconfirmbaseqty  已确认数量 fconfirmqty 已确认金额 fconfirmamount
                    fixLogCol.add(new FixLogInfo((Long)resultMap.get("mainbillid"),(String) soMap.get("billno"),(Integer) soMap.get("seq"),(Long)resultMap.get("mainbillentryid"),"confirmbaseqty", ResManager.loadKDString("已确认基本数量","ArWriteBackSalOrderHelper_9", "mpscmm-msbd-datamanage"), soMap.get("sobaseqty").toString(), parameter[0].toString()));
                    fixLogCol.add(new FixLogInfo((Long)resultMap.get("mainbillid"),(String) soMap.get("billno"),(Integer) soMap.get("seq"),(Long)resultMap.get("mainbillentryid"),"confirmqty", ResManager.loadKDString("已确认数量","ArWriteBackSalOrderHelper_10", "mpscmm-msbd-datamanage"), soMap.get("soqty").toString(), parameter[1].toString()));
                    fixLogCol.add(new FixLogInfo((Long)resultMap.get("mainbillid"),(String) soMap.get("billno"),(Integer) soMap.get("seq"),(Long)resultMap.get("mainbillentryid"),"confirmamount", ResManager.loadKDString("已确认金额","ArWriteBackSalOrderHelper_11", "mpscmm-msbd-datamanage"), soMap.get("soamount").toString(), parameter[2].toString()));
                }
            }

            // With a type other than "ar" or "revCfm" this stays empty, the isNull check below
            // skips the update, and the log list is empty because neither branch above ran.
            String updateSql="";
            if("ar".equals(type)){
                updateSql="update T_SM_SALORDERENTRY_R set fbasearqty=? , fjoinpriceqty=?, faramount=? where fentryid=?";
            }
            if("revCfm".equals(type)){
                updateSql="update T_SM_SALORDERENTRY_R set fconfirmbaseqty=? , fconfirmqty=? , fconfirmamount=? where fentryid=?";
            }

            // parameterList has one row per wbResult entry, so the count here equals the number of
            // results.
            int updateDataNum = parameterList.size();
            if(updateDataNum > 0) {
                if(!CommonUtils.isNull(updateSql)){
                    // large updates are executed in batches of 1000
                    if(updateDataNum > 1000){
                        // For example, 2500 rows are split into batches of at most 1000 rows each,
                        // and each batch is sent by its own executeBatch call.
                        List<List<Object[]>> partition = DmfSchemeExecuteHelper.partition(parameterList, 1000);
                        // The lambda needs an effectively final variable, and updateSql is
                        // reassigned above, so a final copy is taken.
                        String finalUpdateSql = updateSql;
                        partition.forEach(batch -> {
                            DB.executeBatch(DBRoute.of("scm"), finalUpdateSql, batch);
                        });
                    }else{
                        DB.executeBatch(DBRoute.of("scm"), updateSql, parameterList);
                    }
                }
            }
        }
        // Log records are built before the SQL runs, so if an update throws, they are never
        // returned.
        return fixLogCol;
    }
}
