/*
 * Base class for inspection plugins. Callers create an instance, set the option and unit info, and
 * call beginInspectOperation and onPreparePropertys. They then call an inspection overload or a
 * fix method. Every hook does nothing by default and returns an empty list, null or false, so a
 * subclass overrides only what it needs. The fix task decides which fix methods to call by
 * checking through reflection whether they are overridden, so overrides must keep the exact public
 * signature. getExpMsg builds error records whose fields become inspect log sub-entry columns.
 */
package kd.mpscmm.msbd.datamanage.business;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 巡检规则插件的基类：巡检单元的每个注册插件都继承此类，按需重写取数、巡检、修复与联查方法。
 */
public abstract class AbstractDmfPlugin {

	/** 日志中的时间格式 */
	public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** 巡检结果的列：单据id、分录id、实体编码、异常描述、单据编号 */
	private static final String[] RESULT_FIELDS = new String[] { "objid", "objentryid", "objtypeid", "objdes", "bizuniquesympol" };

	/**
	 * Null until the caller sets it, and getBillEntrySympol is read from it after
	 * beginInspectOperation.
	 */
	private InspectOptionInfo inspectOptionInfo;

	/**
	 * When null, getExpMsg leaves the error's entity key unset.
	 */
	private ExeDmfUnitInfo exeDmfUnitInfo;

	public InspectOptionInfo getInspectOptionInfo() {
		return inspectOptionInfo;
	}

	public void setInspectOptionInfo(InspectOptionInfo inspectOptionInfo) {
		this.inspectOptionInfo = inspectOptionInfo;
	}

	public ExeDmfUnitInfo getExeDmfUnitInfo() {
		return exeDmfUnitInfo;
	}

	public void setExeDmfUnitInfo(ExeDmfUnitInfo exeDmfUnitInfo) {
		this.exeDmfUnitInfo = exeDmfUnitInfo;
	}

	/** 巡检开始前，设置巡检选项（取数方式、数据类型、分录标识） */
	public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
	}

	/** 巡检计划的过滤条件准备好后，插件可调整 */
	public void onPrepareInspectPlanQFilter(List<QFilter> inspectPlanQFilter) {
	}

	/** 巡检单元的过滤条件准备好后，插件可调整 */
	public void onPrepareInspectUnitQFilter(List<QFilter> inspectUnitQFilter) {
	}

	/** 查询前由插件设置需查询的字段 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	/** 插件自行取数并巡检（methodSelect 非 0 时） */
	public List<OperateErrorInfo> exeInspectUnitExtPlugin() {
		return new ArrayList<>(16);
	}

	/** 巡检 DynamicObject 数据 */
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizData) {
		return new ArrayList<>(16);
	}

	/** 巡检 DataSet 数据 */
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet bizData) {
		return new ArrayList<>(16);
	}

	/** 巡检 AlgoX 数据，返回列为 getResultMsg() 的异常数据 */
	public DataSetX exeInspectUnitExtPlugin(DataSetX bizData) {
		return null;
	}

	/** 修复异常单据（DynamicObject） */
	public List<FixLogInfo> fixDynamicObject(DynamicObject[] bizData) {
		return new ArrayList<>(16);
	}

	/** 修复异常分录（DataSet，含分录字段） */
	public List<FixLogInfo> fixDataSet(DataSet bizData) {
		return new ArrayList<>(16);
	}

	/** 修复异常单据的单头（DataSet） */
	public List<FixLogInfo> fixMainDataSet(DataSet mainData) {
		return new ArrayList<>(16);
	}

	/** 巡检日志中联查异常数据的业务，返回 false 表示插件未实现 */
	public boolean extExpDataBizLink(Map<String, Object> extParameter) {
		return false;
	}

	/** AlgoX 巡检结果的行结构 */
	public RowMeta getResultMsg() {
		return new RowMeta(RESULT_FIELDS);
	}

	/**
	 * 组装一条异常信息，写入巡检日志的子分录。
	 *
	 * @param pluginName 插件名称
	 * @param msg 异常描述
	 * @param objId 单据id
	 * @param objEntryId 分录id
	 * @param billNo 单据编号
	 */
	public OperateErrorInfo getExpMsg(String pluginName, String msg, Object objId, Object objEntryId, String billNo) {
		OperateErrorInfo errorInfo = new OperateErrorInfo();
		// The error code carries the plugin name, and the title carries the bill number, which is
		// later stored as bizuniquesympol.
		errorInfo.setErrorCode(pluginName);
		errorInfo.setMessage(msg);
		errorInfo.setPkValue(objId);
		errorInfo.setEntryPkValue(objEntryId);
		errorInfo.setTitle(billNo);
		if (exeDmfUnitInfo != null) {
			errorInfo.setEntityKey(exeDmfUnitInfo.getEntityNumber());
		}
		return errorInfo;
	}
}
