/*
 * Base for inspect unit executors. It holds the shared InspectUnitContext. Subclasses implement
 * executeUnitLogic and fetch data either as full DynamicObjects or as a DataSet, pausing between
 * batches with waitTime.
 */
package kd.mpscmm.msbd.datamanage.business.logicsexecutor;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;

/**
 * 巡检单元执行器的基类：取业务数据的公共方法。
 */
public abstract class AbstractInspectUnitExecutor {

	/**
	 * Shared with the caller, so values written here are visible to code that holds the same
	 * context.
	 */
	protected InspectUnitContext inspectUnitContext;

	public AbstractInspectUnitExecutor(InspectUnitContext inspectUnitContext) {
		this.inspectUnitContext = inspectUnitContext;
	}

	/**
	 * 执行巡检单元
	 *
	 * @return 错误信息的集合
	 */
	public abstract List<OperateErrorInfo> executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter);

	protected DynamicObject[] queryBizDataArray(String inspectEntity, String queryFieldKeys, QFilter[] qFilters) {
		return BusinessDataServiceHelper.load(inspectEntity, queryFieldKeys, qFilters);
	}

	protected DataSet queryBizDataSet(String inspectEntity, String queryFieldKeys, QFilter[] qFilters) {
		// The returned DataSet is open; the caller must close it. The executor's class name is
		// used as the query key.
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), inspectEntity, queryFieldKeys, qFilters, null);
	}

	/** 批次之间稍作等待 */
	protected void waitTime(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the call stack still sees the
			// interruption; the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}
}
