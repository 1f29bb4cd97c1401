/*
 * Draws a bar chart of inspection results for the last seven days, with normal counts and
 * exception counts shown as separate series. afterCreateNewData sets up the chart control in a
 * fixed order. First the x axis gets seven date labels. Then setHandleChartData adds the y axis
 * and one bar series for each entry that getHandleChartData returns, and finally the margins and
 * legend sizes are set. getHandleChartData queries inspection logs whose execution time falls in
 * the seven-day window, reads unit totals from each entry's JSON detail, and sums them per day
 * into two seven-slot arrays aligned with the x-axis labels.
 */
package kd.mpscmm.msbd.datamanage.formplugin.home;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectAnalysisInfo;
import kd.mpscmm.msbd.datamanage.common.util.DateUtils;
import kd.mpscmm.msbd.datamanage.formplugin.echart.InspectCommonChartPlugin;

/**
 * 近7天巡检结果柱状图
 *
 */
public class InspectHistogramAnalysisPlugin extends InspectCommonChartPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        // The control key must match the chart control on the form, and every later call
        // configures this one chart instance.
        CustomChart customchart = this.getControl("customchartap");
        // 设置柱图的x轴坐标
        setHandlechartXaxisTick(customchart);
        // 设置柱子数据
        setHandleChartData(customchart);
        // 设置柱图展示区域距父容器距离:页面微调图片显示位置
        customchart.setMargin(Position.right, "10px");
        // 设置柱图距父容器上部分距离
        customchart.setMargin(Position.top, "20px");
        // 图例项
        customchart.setLegendPropValue("itemWidth", 10);
        customchart.setLegendPropValue("itemHeight", 10);
    }

    /**
     * The category labels come from DateUtils.getCurrentDateStr for offsets 0 to 6.
     * getHandleChartData uses the same calls as lookup keys, so label i and bar slot i refer to
     * the same day.
     */
    private Axis setHandlechartXaxisTick(CustomChart customchart) {
        // x 轴：维度
        Axis xaxis = customchart.createXAxis("", AxisType.category);
        //横坐标
        List<String> xDimensions = new ArrayList<>(16);
        for(int i = 0;i < 7;++i){
            xDimensions.add(DateUtils.getCurrentDateStr(i));
        }
        xaxis.setCategorys(xDimensions);
        // 设置x坐标在 图表的方位:设置x轴的值在表格的下方 最低处
        xaxis.setPosition(Position.bottom);
        // 坐标轴名称与坐标轴线之间的距离
        xaxis.setPropValue("nameGap", "10");
        // 设置坐标轴刻度
        Map<String, Object> axisTick = new HashMap<>();
        // Interval 0 draws all seven labels instead of letting the chart skip some when space is
        // tight.
        axisTick.put("interval", 0); // 此处代表1个刻度显示一个内容
        axisTick.put("show", Boolean.FALSE); // 不显示刻度线
        xaxis.setPropValue("axisTick", axisTick);
        // 设置坐标轴样式
        this.setLineColor(xaxis, "#999999");// 浅灰色
        return xaxis;
    }

    private void setHandleChartData(CustomChart customchart) {
        // The value axis counts inspection units, and its unit name is loaded through ResManager
        // so it follows the user's language.
        Axis taskNumberAxis = customchart.createYAxis("", AxisType.value);
        // 坐标轴名称和坐标轴线之间的距离 为7
        taskNumberAxis.setPropValue("nameGap", "7");
        taskNumberAxis.setName(ResManager.loadKDString("单位(条)", "InspectHistogramAnalysisPlugin_0",
                "mpscmm-msbd-datamanage", new Object[0]));// 给Y轴增加单位
        // The left margin leaves room for the y-axis numbers and the unit name.
        customchart.setMargin(Position.left, "40");

        // 获取数据
        Map<String, Long[]> handleTaskData = this.getHandleChartData();
        // 颜色
        List<String> colorList = this.getColorList();
        // 设置序列
        int colorIndex = 0;
        // Iteration follows the LinkedHashMap insertion order, so the normal series comes first
        // and takes colour index 0 (green), and the exception series takes index 1 (red). The
        // colour list has exactly as many entries as getHandleChartData puts series into the map.
        for (Map.Entry<String, Long[]> entry : handleTaskData.entrySet()) {
            String seriesName = entry.getKey();
            BarSeries barSeries = customchart.createBarSeries(seriesName);
            barSeries.setBarWidth("50px");
            barSeries.setAnimationDuration(2000);
            Long[] data = entry.getValue();
            barSeries.setColor(colorList.get(colorIndex));
            // Each array holds seven values, one for each x-axis category and in the same order.
            barSeries.setData(data);
            Label label = new Label();
            label.setShow(false);// 不显示数值标签
            barSeries.setLabel(label);

            ++colorIndex;
        }

        // 设置坐标轴刻度
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", Boolean.FALSE); // 不显示刻度线
        taskNumberAxis.setPropValue("axisTick", axisTick);
        // 网格线：分割线
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");// 虚线 type：dotted 或 dashed
        lineStyle.put("color", "#E2E2E2");// 浅灰色
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);
        // 设置坐标轴样式
        this.setLineColor(taskNumberAxis, "#999999");// 浅灰色

        // 显示图例
        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);// 放在右上角显示
        customchart.setLegendVertical(false); // 设置图例水平排列
        // 显示标题
        customchart.setShowTitle(true);
        // 显示提示信息
        customchart.setShowTooltip(true);
    }

    /**
     * Colours are matched to series by position: the first is for normal counts and the second for
     * exception counts.
     */
    private List<String> getColorList() {
        List<String> list = new ArrayList<>();
        list.add("#67BF7F");
        list.add("#DF0029");
        return list;
    }

    private Map<String, Long[]> getHandleChartData() {
        Map<String, Long[]> map = new LinkedHashMap<>(16);
        Long[] normal = new Long[7], exp = new Long[7];
        // The window runs from midnight six days ago to the last instant of today, which is seven
        // calendar days inclusive and matches the seven x-axis categories.
        LocalDateTime firstDayStart = LocalDateTime.of(LocalDate.now().minusDays(6), LocalTime.MIN);
        LocalDateTime todayEnd = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
        QFilter qFilter = new QFilter("exetime", ">=", firstDayStart);
        qFilter.and(new QFilter("exetime", "<=", todayEnd));
        // Selecting an entry-level field yields one row per entry of each log, so a log with
        // several entries contributes each entry's detail separately.
        DataSet inspectLog = QueryServiceHelper.queryDataSet(this.getClass().getName(), "msbd_inspectlog", "exetime,entryentity.inspectdetail", qFilter.toArray(), null);
        List<InspectAnalysisInfo> analysisInfoList = new ArrayList<>(16);
        for (Row row:inspectLog) {
            Date exeTime = row.getDate("exetime");
            String inspectDetailStr = row.getString("entryentity.inspectdetail");
            // Entries with no detail JSON are skipped and add nothing to any day.
            if (inspectDetailStr == null || "".equals(inspectDetailStr)) {
                continue;
            }
            Map inspectDetail = SerializationUtils.fromJsonString(inspectDetailStr, Map.class);
            // The date pattern is loaded as a localised string. Grouping only lands in a bar when
            // this formatted text equals what DateUtils.getCurrentDateStr returns for the same
            // day; otherwise that day stays at zero.
            String bizDate = DateUtils.dateFormat(exeTime, ResManager.loadKDString("yyyy年MM月dd日", "InspectHistogramAnalysisPlugin_1",
                    "mpscmm-msbd-datamanage", new Object[0]));
            Integer unitTotalNum = (Integer)inspectDetail.get("inspect_unit_totalnum");
            // Entries whose detail has no unit total are skipped entirely.
            if(unitTotalNum == null){
                continue;
            }
            Long totalNum =(long) unitTotalNum;
            Long expNum = (long)(Integer)inspectDetail.get("inspect_unit_expnum");
            // Normal units are those that were not exceptions; for example, a total of 10 with 3
            // exceptions gives 7 normal.
            long normalNum = totalNum - expNum;
            analysisInfoList.add(new InspectAnalysisInfo(bizDate,totalNum,expNum,normalNum));
        }
        // The DataSet is closed once all its rows have been copied into the list.
        inspectLog.close();
        //处理正常
        Map<String, Long> normalMap = analysisInfoList.stream()
                .collect(Collectors.groupingBy(InspectAnalysisInfo::getInspectDate, Collectors.summingLong(InspectAnalysisInfo::getNormalNum)));
        for(int i = 0;i < 7;++i){
            String currentDateStr = DateUtils.getCurrentDateStr(i);
            Long num = normalMap.get(currentDateStr);
            // Days without inspection data get 0, so the series array has no null slots.
            if(num == null){
                normal[i] = 0L;
            }else{
                normal[i] = num;
            }
        }
        // The localised key becomes the series name shown in the legend.
        map.put(ResManager.loadKDString("正常", "InspectHistogramAnalysisPlugin_2", "mpscmm-msbd-datamanage", new Object[0]), normal);
        //处理异常
        Map<String, Long> expMap = analysisInfoList.stream()
                .collect(Collectors.groupingBy(m -> m.getInspectDate(), Collectors.summingLong(m -> m.getExpNum())));
        // Exception counts are filled the same way using the same date keys, so both series line
        // up by day.
        for(int i = 0;i < 7;++i){
            String currentDateStr = DateUtils.getCurrentDateStr(i);
            Long num = expMap.get(currentDateStr);
            if(num == null){
                exp[i] = 0L;
            }else{
                exp[i] = num;
            }
        }
        map.put(ResManager.loadKDString("异常", "InspectHistogramAnalysisPlugin_3", "mpscmm-msbd-datamanage", new Object[0]), exp);
        return map;
    }

    /**
     * Only the axis line colour is set, by nesting it as axisLine.lineStyle.color.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

}
