package kd.mpscmm.msbd.datamanage.formplugin.echart;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 巡检分析图表卡片插件的基类：卡片无数据，由子类在 afterCreateNewData 中画图。
 */
public abstract class InspectCommonChartPlugin extends AbstractFormPlugin {

}
