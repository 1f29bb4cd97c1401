/*
 * Runs one inspection plan. It loads the plan and its job, then fills an InspectUnitContext with
 * the plan's data-range filter and the job's limits. An inspect log with one entry per unit is
 * saved first, so each entry has an id, and the unit-to-entry map goes into the context. Each unit
 * then runs through IuPluginExecutor; its error list or exception text is kept by unit id.
 * Afterwards the log is reloaded and each entry gets its status, detail JSON and error
 * sub-entries, unless the unit was too large and AlgoX fills them.
 */
package kd.mpscmm.msbd.algox.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.datamanage.business.logicsexecutor.IuPluginExecutor;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;

/**
 * 巡检计划的调度任务：执行计划所属巡检任务的每个巡检单元，结果写入巡检日志。
 * 参数：planId 巡检计划id。
 */
public class InspectPlanTaskServiceImpl extends AbstractTask {

	private static final Log logger = LogFactory.getLog(InspectPlanTaskServiceImpl.class);

	/** 超过此数量时由 AlgoX 执行，并由其回调完成日志分录 */
	private static final long ALGOX_NUM = 100000L;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(params.get("planId"), "msbd_inspectplan");
		DynamicObject job = BusinessDataServiceHelper.loadSingle(plan.getDynamicObject("inspectjob").getPkValue(), "msbd_inspectjob");
		InspectUnitContext context = new InspectUnitContext();
		// A blank data range gives an empty filter list, meaning no plan-level restriction.
		context.setInspectPlanQFilter(toQFilters(plan.getString("areajson_tag")));
		context.setMaxInspectNum(job.getLong("maxinspectnum"));
		context.setBatchMaxNum(job.getLong("batchmaxnum"));
		context.setTimeOut(job.getLong("timeout"));

		// 先保存日志及每个单元的分录，得到分录id
		DynamicObject inspectLog = BusinessDataServiceHelper.newDynamicObject("msbd_inspectlog");
		inspectLog.set("inspectplan", plan);
		inspectLog.set("exetime", new Date());
		DynamicObjectCollection logEntries = inspectLog.getDynamicObjectCollection("entryentity");
		List<DynamicObject> units = new ArrayList<>(16);
		// One log entry per job row. A unit listed twice gets two entries but only one result, and
		// only the later entry id in the context map.
		for (DynamicObject jobRow : job.getDynamicObjectCollection("entry")) {
			DynamicObject unit = BusinessDataServiceHelper.loadSingle(jobRow.getDynamicObject("inspectunit").getPkValue(), "msbd_inspectunit");
			units.add(unit);
			logEntries.addNew().set("inspectunit", unit);
		}
		SaveServiceHelper.save(new DynamicObject[] { inspectLog });
		for (int i = 0; i < units.size(); i++) {
			// Index i pairs units with entries because both lists were appended in the same loop.
			context.getLogEntryIdInspectId().put((Long) units.get(i).getPkValue(), (Long) logEntries.get(i).getPkValue());
		}

		Map<Long, Object> unitResult = new HashMap<>(16);
		for (DynamicObject unit : units) {
			Long unitId = (Long) unit.getPkValue();
			try {
				List<QFilter> unitQFilter = toQFilters(unit.getString("areajson_tag"));
				// Each unit gets a fresh executor but shares the context. An exception is caught
				// here, so the remaining units still run.
				unitResult.put(unitId, new IuPluginExecutor(context).executeUnitLogic(unit, unitQFilter));
			} catch (Exception e) {
				logger.error("巡检单元{}执行异常：{}", unitId, e);
				unitResult.put(unitId, e.toString().concat(Arrays.toString(e.getStackTrace())));
			}
		}

		// 重新加载日志（AlgoX 已直接写入的分录保持不变），写入各单元的结果
		inspectLog = BusinessDataServiceHelper.loadSingle(inspectLog.getPkValue(), "msbd_inspectlog");
		for (DynamicObject logEntry : inspectLog.getDynamicObjectCollection("entryentity")) {
			Long unitId = (Long) logEntry.getDynamicObject("inspectunit").getPkValue();
			Object result = unitResult.get(unitId);
			// The executor records each unit's row count in the context; it is null when none was
			// recorded.
			Long totalNum = context.getInspectUnitCountNum().get(unitId);
			// A String result is exception text and sets status B; the existing detail is left
			// unchanged.
			if (result instanceof String) {
				logEntry.set("entrystatus", "B");
				logEntry.set("excpstacktrace_tag", result);
				continue;
			}
			Map<String, Object> inspectDetail = new HashMap<>(4);
			// Detail keys already present in the entry are kept and then updated.
			if (StringUtils.isNotBlank(logEntry.getString("inspectdetail"))) {
				inspectDetail.putAll(SerializationUtils.fromJsonString(logEntry.getString("inspectdetail"), Map.class));
			}
			inspectDetail.put("inspect_unit_totalnum", totalNum == null ? 0L : totalNum);
			// 超过10万且超过批量大小（未设时为2000）时由 AlgoX 写入子分录，并由其回调写入结果与异常数量
			if (totalNum == null || totalNum <= Math.max(ALGOX_NUM, context.getBatchMaxNum())) {
				List<OperateErrorInfo> errors = (List<OperateErrorInfo>) result;
				DynamicObjectCollection subEntries = logEntry.getDynamicObjectCollection("subentryentity");
				for (OperateErrorInfo error : errors) {
					DynamicObject subEntry = subEntries.addNew();
					subEntry.set("objid", error.getPkValue());
					subEntry.set("objentryid", error.getEntryPkValue());
					subEntry.set("objtypeid", error.getEntityKey());
					subEntry.set("objdes", error.getMessage());
					subEntry.set("bizuniquesympol", error.getTitle());
				}
				// D means no exceptions, C means at least one.
				logEntry.set("entrystatus", errors.isEmpty() ? "D" : "C");
				inspectDetail.put("inspect_unit_expnum", errors.size());
			}
			logEntry.set("inspectdetail", SerializationUtils.toJsonString(inspectDetail));
		}
		// A single save writes every unit's entry and sub-entries.
		SaveServiceHelper.save(new DynamicObject[] { inspectLog });
	}

	/** 数据范围（FilterCondition 的 JSON）转为过滤条件 */
	private static List<QFilter> toQFilters(String areaJson) {
		List<QFilter> qFilters = new ArrayList<>(16);
		if (StringUtils.isBlank(areaJson)) {
			return qFilters;
		}
		FilterBuilder builder = new FilterBuilder(SerializationUtils.fromJsonString(areaJson, FilterCondition.class));
		builder.buildFilter();
		if (builder.getQFilter() != null) {
			qFilters.add(builder.getQFilter());
		}
		return qFilters;
	}
}
