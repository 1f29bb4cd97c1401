/*
 * Mutable context carried through one inspection run: the plan's query filters, the task limits
 * (maximum count, batch size, timeout) and the optional broadcast shard, plus two per-unit maps
 * filled while units execute. Both maps are final, created once and returned directly, so callers
 * record counts and log entry ids by writing into them. They are plain HashMaps with no
 * synchronisation.
 */
package kd.mpscmm.msbd.datamanage.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;

/**
 * 巡检单元执行的上下文：计划的过滤条件、巡检任务的控制参数与执行中的统计。
 */
public class InspectUnitContext {

	/**
	 * Stays null until set; no default list is created.
	 */
	private List<QFilter> inspectPlanQFilter;

	/** 最大巡检数量，0 为不限 */
	private long maxInspectNum;

	/** 批量大小，0 取默认值 */
	private long batchMaxNum;

	/** 超时时间（分钟） */
	private long timeOut;

	/** 广播分片，非广播时为空 */
	private ShardingUtil.BroadcastVO broadcast;

	/** 巡检单元id -> 业务数据量 */
	private final Map<Long, Long> inspectUnitCountNum = new HashMap<>(16);

	/** 巡检单元id -> 巡检日志分录id */
	private final Map<Long, Long> logEntryIdInspectId = new HashMap<>(16);

	public List<QFilter> getInspectPlanQFilter() {
		return inspectPlanQFilter;
	}

	public void setInspectPlanQFilter(List<QFilter> inspectPlanQFilter) {
		this.inspectPlanQFilter = inspectPlanQFilter;
	}

	public long getMaxInspectNum() {
		return maxInspectNum;
	}

	public void setMaxInspectNum(long maxInspectNum) {
		this.maxInspectNum = maxInspectNum;
	}

	public long getBatchMaxNum() {
		return batchMaxNum;
	}

	public void setBatchMaxNum(long batchMaxNum) {
		this.batchMaxNum = batchMaxNum;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public ShardingUtil.BroadcastVO getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(ShardingUtil.BroadcastVO broadcast) {
		this.broadcast = broadcast;
	}

	public Map<Long, Long> getInspectUnitCountNum() {
		return inspectUnitCountNum;
	}

	public Map<Long, Long> getLogEntryIdInspectId() {
		return logEntryIdInspectId;
	}
}
