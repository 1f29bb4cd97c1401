/*
 * Checks receivable financial bills for write-off matches that exist but have not been applied.
 * onPreparePropertys makes sure each loaded bill carries its id and bill number.
 * exeInspectUnitExtPlugin then sends the batch's ids, together with a list of write-off scheme
 * ids, to the remote WriteOffService and turns each returned match into one error record. Scheme
 * ids come from the unit's custom parameter when it is set, otherwise from a fixed default list.
 */
package kd.mpscmm.msbd.datamanage.inspect.ap;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public class ArRevVerifyInspectPlugin extends AbstractDmfPlugin {

    private static final Log logger = LogFactory.getLog(ArRevVerifyInspectPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // id and billno are read for every bill in exeInspectUnitExtPlugin, so both must be loaded
        // here.
        fieldKeys.add("id");
        fieldKeys.add("billno");

        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        inspectOptionInfo.setBizDataType(0);
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] args) {
        logger.info("插件巡检执行开始时间：{},执行数量是{}", FORMATTER.format(LocalDateTime.now()), args.length);
        // Bill numbers are mapped back to ids because the service result is keyed by bill number.
        // If two bills share a number, the later id wins.
        Map<String,Long> finArBillMap = new HashMap<>(args.length);
        List<Object> finArBillIds = new ArrayList<>(args.length);
        for(DynamicObject bill:args){
            finArBillIds.add(bill.getLong("id"));
            finArBillMap.put(bill.getString("billno"),bill.getLong("id"));
        }
        List<Long> schemeIds;
        String customParameter = getExeDmfUnitInfo().getCustomParameter();
        // A null or empty custom parameter selects the built-in scheme list.
        if(customParameter == null || "".equals(customParameter)){
            //默认值
            schemeIds = buildDefaultSchemeIds();
        }else{
            schemeIds = buildCustomSchemeIds();
        }
        // For each main bill number that has an unapplied match under the given schemes, the
        // service returns the set of associated bill numbers.
        Map<Object, Set<Object>> result = (Map)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "WriteOffService", "getMatchedBillByScheme", new Object[]{schemeIds, "ar_finarbill", finArBillIds});
        List<OperateErrorInfo> errorInfo = new ArrayList<>(result.size());
        for (Map.Entry<Object, Set<Object>> entry : result.entrySet()) {
            String mainBillNo = (String)entry.getKey();
            Long mainBillId = finArBillMap.get(mainBillNo);
            // The set's toString text, such as "[A, B]", fills the %s placeholder in the message.
            String asstBillNos = entry.getValue().toString();
            String errMessage = ResManager.loadKDString("财务应收单与收入确认单%s存在自动核销关系，但未核销，请检查。", "ArRevVerifyInspectPlugin_0", "mpscmm-msbd-datamanage", asstBillNos);
            errorInfo.add(getExpMsg(getClass().getSimpleName(), errMessage, mainBillId, 0L, mainBillNo));
        }
        logger.info("本批次巡检执行结束时间：{},数据异常的数量是{}", FORMATTER.format(LocalDateTime.now()), errorInfo.size());
        return errorInfo;
    }

    /**
     * The custom parameter is read as a JSON list whose first object holds a comma-separated
     * "val", and each piece must parse as a long. For example, "101,202" yields [101, 202].
     */
    private List<Long> buildCustomSchemeIds(){
        List<Long> schemeIds = new ArrayList<>(6);
        logger.info("schemeIds is parameter");
        List<Map> customParameterColl = SerializationUtils.fromJsonStringToList(getExeDmfUnitInfo().getCustomParameter(),Map.class);
        String parameter = (String)customParameterColl.get(0).get("val");
        String[] splitSchemeIds = parameter.split(",");
        for (String schemeId : splitSchemeIds) {
            schemeIds.add(Long.parseLong(schemeId));
        }
        return schemeIds;
    }

    private List<Long> buildDefaultSchemeIds(){
        List<Long> schemeIds = new ArrayList<>(6);
        logger.info("schemeIds is default");
        schemeIds.add(1566721617332026368L);
        schemeIds.add(1566721835913984000L);
        schemeIds.add(1569655433793110016L);
        schemeIds.add(1569655654497387520L);
        schemeIds.add(1812474037335507968L);
        schemeIds.add(1808097013011606528L);
        return schemeIds;
    }

}
