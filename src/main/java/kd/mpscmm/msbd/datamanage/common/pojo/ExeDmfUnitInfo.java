/*
 * Run context a plugin reads through getExeDmfUnitInfo. The constructor sets every field except
 * timeOut, which stays 0 until setTimeOut. The filter lists are kept by reference, so later
 * changes to them are visible here. getEntityNumber supplies the entity key that getExpMsg puts on
 * each error.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 执行中的巡检单元信息：计划与单元的过滤条件、自定义参数、巡检实体与超时时间。
 */
public class ExeDmfUnitInfo {

	private List<QFilter> inspectPlanQFilter;

	private Long inspectUnitId;

	private List<QFilter> inspectUnitQFilter;

	private String customParameter;

	private String entityNumber;

	/** 超时时间（分钟） */
	private long timeOut;

	public ExeDmfUnitInfo(List<QFilter> inspectPlanQFilter, Long inspectUnitId, List<QFilter> inspectUnitQFilter,
			String customParameter, String entityNumber) {
		this.inspectPlanQFilter = inspectPlanQFilter;
		this.inspectUnitId = inspectUnitId;
		this.inspectUnitQFilter = inspectUnitQFilter;
		this.customParameter = customParameter;
		this.entityNumber = entityNumber;
	}

	public List<QFilter> getInspectPlanQFilter() {
		return inspectPlanQFilter;
	}

	public Long getInspectUnitId() {
		return inspectUnitId;
	}

	public List<QFilter> getInspectUnitQFilter() {
		return inspectUnitQFilter;
	}

	public String getCustomParameter() {
		return customParameter;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
}
