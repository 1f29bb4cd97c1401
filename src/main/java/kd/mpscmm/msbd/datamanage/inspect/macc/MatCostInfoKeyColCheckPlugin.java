/*
 * Flags material cost-info records whose keycolid is zero or negative. The framework first gets
 * the field list from onPreparePropertys, then beginInspectOperation sets the data type on the
 * option object, and exeInspectUnitExtPlugin filters the DataSet. For each row that is left, it
 * builds one error entry. The message names the cost type and the material, and the material
 * number is passed as the last argument.
 */
package kd.mpscmm.msbd.datamanage.inspect.macc;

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

/**
 * 物料卷算成本信息卷算维度非空巡检 
 *
 */
public class MatCostInfoKeyColCheckPlugin extends AbstractDmfPlugin {

	public static final Log logger = LogFactory.getLog(MatCostInfoKeyColCheckPlugin.class);

	/**
	 * 准备需要巡检的字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// keycolid is needed by the filter, and the name fields are needed for the message text.
		Collections.addAll(e.getFieldKeys(),
				new String[] { "id", "costtype","costtype.name","material","material.number","material.name","keycolid"});
	}


	/**
	 * 设置巡检选项
	 */
	@Override
	public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
		// When the framework passes null, nothing is set and the inspection goes on without this
		// option.
		if (inspectOptionInfo != null) {
			// 设置巡检数据的类型
			inspectOptionInfo.setBizDataType(1);
		}
	};

	/**
	 * 插件处理
	 */
	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
		// 准备一个OperateErrorInfo类型的List，用来放所有的异常信息
		List<OperateErrorInfo> errorInfo = new ArrayList<>();
		// 过滤出卷算维度为空的数据,赋值给参数args
		args=args.filter("keycolid <= 0");
		// Only rows with keycolid at or below zero reach this loop, so 0 or -1 is reported and 5
		// is not.
		for (Row row : args) {
			// 根据上面准备的需要巡检的字段，获取行数据对应字段的值
			String costTypeName = row.getString("costtype.name");
			String materialName = row.getString("material.name");
			String materialNumber = row.getString("material.number");
            // 构建异常消息
			String msg=String.format(ResManager.loadKDString("成本类型：%1$s，物料：%2$s，物料成本信息卷算维度数据为空。",
					"MatCostInfoKeyColCheckPlugin_0", "mpscmm-msbd-datamanage", new Object[0]),
					 costTypeName,materialName);
			// 构建异常信息，构建异常信息需要传入插件名称、异常消息以及当行数据主键id
			errorInfo.add(getExpMsg(getClass().getSimpleName(), msg, row.getLong("id"),row.getLong("id"), materialNumber));
		}
		// Closes the filtered DataSet once all rows have been read.
		args.close();
		return errorInfo;
	}


}
