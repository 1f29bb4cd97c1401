/*
 * Adds a BOM nesting check to the data-inspection framework and opens a detail form for a chosen
 * result. onPreparePropertys requests the number field, and exeInspectUnitExtPlugin sends all row
 * numbers to the remote bomCheck service. Each BOM the service reports becomes an error whose
 * description packs three comma-separated names. extExpDataBizLink reads those results back from
 * the result form's sub-entries, splits the descriptions, pairs materials that share a replace
 * number and shows them in a modal form.
 */
package kd.mpscmm.msbd.datamanage.inspect.fmm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public class BOMCheckPlugin extends AbstractDmfPlugin {

    private static final Log log = LogFactory.getLog(BOMCheckPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The option info may be null; in that case only the field key is added.
        InspectOptionInfo inspectOptionInfo = getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBizDataType(1);
        }
        // Loads the number field so that exeInspectUnitExtPlugin can read row.getString("number").
        e.getFieldKeys().add("number");
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>();
        List<String> bomNumber = new ArrayList<>();
        //遍历选中的记录，加入到bomNumber
        for (Row row : args) {
            // Every row adds its number in DataSet order, duplicates included.
            bomNumber.add(row.getString("number"));
        }
        log.warn("BOMCheckPlugin:bomNumber = " + bomNumber.toString());
        // 调用套娃物料引用BOM服务进行校验
        ArrayList<ArrayList<Map<String, String>>> nestingBom = (ArrayList<ArrayList<Map<String, String>>>) DispatchServiceHelper.invokeBizService("mmc", "fmm", "BOMNestingCheckService", "bomCheck", new Object[]{bomNumber});
        // count numbers the groups from 1 and is passed twice to getExpMsg, so all errors in one
        // group share a number. It advances once per group, even for an empty group.
        long count = 1L;
        //遍历套娃BOM树中的错误
        for (List<Map<String, String>> list : nestingBom) {
            //遍历存在问题的bom
            for (Map<String, String> bom : list) {
                //获取bom的编号
                String bizuniquesympol = String.valueOf(bom.get("number")); //单据UniqueSYMBOL
                //组装物料名称，父物料+子物料+替代方案
                String objdes = String.valueOf(bom.get("materialname")) + "," + String.valueOf(bom.get("entrymaterialname")) + "," + String.valueOf(bom.get("entryreplaceplan")); //错误详细描述
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), objdes, count, count, bizuniquesympol));
            }
            count++;
        }
        return errorInfo;
    }

    @Override
    public boolean extExpDataBizLink(Map<String, Object> extParameter) {
        // isShow never changes, so the method returns true whenever it reaches the end after
        // showForm.
        boolean isShow = true;
        //记录错误日志后继续抛出
        try {
            log.warn("BOMCheckPlugin-extExpDataBizLink:extParameter = " + extParameter.toString());
            String pageId = (String) extParameter.get("pageId");
            IFormView formView = SessionManager.getCurrent().getView(pageId);
            FormShowParameter formShowParameter = new FormShowParameter();
            // 以模式窗口显示表单。
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 打开套娃bom页面
            formShowParameter.setFormId("msplan_bom_nested");
            //获取数据校验结果单中的entryentity分录
            DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection dynamicObjectCollection = null;
            // 给dynamicObjectCollection赋值数据校验结果单的子分录subentryentity
            if (entryEntity != null && entryEntity.size() > 0) {
                // Only the sub-entries of entryentity's current row are searched. An empty
                // entryentity leaves the collection null, and the method returns false.
                dynamicObjectCollection = entryEntity.get(formView.getModel().getEntryCurrentRowIndex("entryentity")).getDynamicObjectCollection("subentryentity");
            }
            //子分录为空则直接返回false
            if (dynamicObjectCollection == null) {
                return false;
            }
            log.warn("BOMCheckPlugin-extExpDataBizLink:dynamicObjectCollection = " + String.valueOf(dynamicObjectCollection.size()));
            List<Map<String, String>> list = new ArrayList<>();
            // 取到套娃bom所在的bom树的objid
            String nowNestedId = null;
            // The first sub-entry whose bizuniquesympol equals biznumber fixes objid. Every
            // sub-entry sharing that objid, the clicked one included, is then gathered.
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                if (extParameter.get("biznumber").equals(dynamicObjectCollection.get(i).getString("bizuniquesympol"))) {
                    nowNestedId = dynamicObjectCollection.get(i).getString("objid");
                    break;
                }
            }
            if (nowNestedId == null) {
                return false;
            }

            log.warn("BOMCheckPlugin-extExpDataBizLink:nowNestedId = " + nowNestedId);

            // Maps each nonzero replace number to a list holding the first child material seen
            // with it; that list never grows past one item.
            Map<String, ArrayList<String>> replaceMaterial = new HashMap<>();
            //遍历dynamicObjectCollection，组装数据，这个列表是错误结果的详细信息
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject nowMessage = dynamicObjectCollection.get(i);
                //如果是当前套娃bom树，则组装当前错误信息并存入list当中
                if (nowNestedId.equals(nowMessage.getString("objid"))) {
                    Map<String, String> map = new HashMap<>();
                    //把biznumber传入
                    map.put("bomNumber", nowMessage.getString("bizuniquesympol"));
                    map.put("fatherMaterial", nowMessage.getString("objdes").split(",")[0]);
                    String replaceNum = nowMessage.getString("objdes").split(",")[2];
                    // 如果这是存在问题的不是替代材料，直接把原材料分到list当中
                    if ("0".equals(replaceNum)) {
                        map.put("childMaterial", nowMessage.getString("objdes").split(",")[1]);
                        map.put("alternativeMaterial", "0");
                    }
                    //如果是替代材料
                    else {
                        //如果替代材料没有对应的存在问题的材料，就把它存入replaceMaterial
                        if (replaceMaterial.get(replaceNum) == null) {
                            ArrayList<String> relpaceList = new ArrayList<>();
                            relpaceList.add(nowMessage.getString("objdes").split(",")[1]);
                            replaceMaterial.put(replaceNum, relpaceList);
                            continue;
                        }
                        //如果有，直接组装数据录入
                        else {
                            List<String> relpaceList = replaceMaterial.get(replaceNum);
                            //原材料
                            map.put("childMaterial", relpaceList.get(0));
                            //替代材料
                            map.put("alternativeMaterial", nowMessage.getString("objdes").split(",")[1]);
                        }
                    }
                    list.add(map);
                }
            }
            //准备完list数据信息，利用list来打开页面
            log.warn("BOMCheckPlugin-extExpDataBizLink:list.size = " + list.size());
            log.warn("BOMCheckPlugin-extExpDataBizLink:list.context = " + list.toString());
            // The rows reach the msplan_bom_nested form as the custom parameter list, and the form
            // opens modally over the view found by pageId.
            formShowParameter.setCustomParam("list", list);
            formView.showForm(formShowParameter);
        } catch (RuntimeException e) {
            log.error("BOMCheckPlugin-extExpDataBizLink:errorMessage = " +  e.getMessage(), e);
            throw e;
        }



        return isShow;
    }
}
