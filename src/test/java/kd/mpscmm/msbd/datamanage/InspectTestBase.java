/*
 * Base for the inspection tests. Each test starts from an empty store, then builds an inspect
 * unit, a job holding the units and a plan on that job. It runs the plan task through the
 * scheduler and reads the newest log. The log helpers open that log in the form host, select the
 * entry row, and then call operations such as fix on it, which reads back the fix log the
 * operation wrote.
 */
package kd.mpscmm.msbd.datamanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormHost;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.testdata.DataLoader;

/**
 * 测试基类：空库开始，建巡检单元、任务、计划，经调度执行计划任务并读取巡检日志。
 */
public abstract class InspectTestBase {

	@BeforeEach
	public void resetData() {
		// Runs before every test, so ids such as 11 to 13 that subclasses load never clash with an
		// earlier test's data.
		DataLoader.reset();
	}

	protected static void load(String json) {
		DataLoader.load(json);
	}

	/** 启用的巡检单元，注册一个插件 */
	protected static long unit(String entity, String pluginClass, String customParameter) {
		// The entity object is saved only if it does not exist yet, so calling unit twice for one
		// entity creates no duplicate.
		if (QueryServiceHelper.queryPrimaryKeys("bos_entityobject", new QFilter("id", "=", entity).toArray(), null, 1).isEmpty()) {
			DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
			entityObject.set("id", entity);
			entityObject.set("number", entity);
			SaveServiceHelper.save(new DynamicObject[] { entityObject });
		}
		DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("msbd_inspectunit");
		// Number and name come from the simple class name after the last dot. For example,
		// "a.b.SumQtyInspectPlugin" gives the number "unit-SumQtyInspectPlugin". Two units with
		// the same plugin therefore share a number.
		unit.set("number", "unit-" + pluginClass.substring(pluginClass.lastIndexOf('.') + 1));
		unit.set("name", pluginClass.substring(pluginClass.lastIndexOf('.') + 1));
		unit.set("entity", BusinessDataServiceHelper.loadSingle(entity, "bos_entityobject"));
		// Each unit gets exactly one enabled plugin row. customParameter may be null.
		DynamicObject pluginRow = unit.getDynamicObjectCollection("pluginentry").addNew();
		pluginRow.set("pluginenable", true);
		pluginRow.set("pluginclassurl", pluginClass);
		pluginRow.set("customparameter_tag", customParameter);
		SaveServiceHelper.save(new DynamicObject[] { unit });
		return (Long) unit.getPkValue();
	}

	/** 巡检任务（含这些单元）及其上的巡检计划 */
	protected static long plan(long... unitIds) {
		DynamicObject job = BusinessDataServiceHelper.newDynamicObject("msbd_inspectjob");
		job.set("number", "job");
		// Job entries follow the order of unitIds. Tests read the log entries by index, assuming
		// the same order.
		for (long unitId : unitIds) {
			job.getDynamicObjectCollection("entry").addNew().set("inspectunit", BusinessDataServiceHelper.loadSingle(unitId, "msbd_inspectunit"));
		}
		SaveServiceHelper.save(new DynamicObject[] { job });
		DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("msbd_inspectplan");
		plan.set("number", "plan");
		plan.set("inspectjob", job);
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return (Long) plan.getPkValue();
	}

	/** 如调度一样执行计划任务，返回该计划最新的巡检日志 */
	protected static DynamicObject runPlan(long planId) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setTaskClassname("kd.mpscmm.msbd.algox.mservice.InspectPlanTaskServiceImpl");
		jobInfo.setParams(Collections.<String, Object>singletonMap("planId", planId));
		// The log is expected to exist as soon as dispatch returns. Otherwise logIds.get(0) throws
		// IndexOutOfBoundsException.
		ScheduleServiceHelper.dispatch(jobInfo);
		// Sorting by id descending with a count of 1 picks the newest log, so running a plan twice
		// reads the second run's log.
		List<Object> logIds = QueryServiceHelper.queryPrimaryKeys("msbd_inspectlog",
				new QFilter("inspectplan", "=", planId).toArray(), "id desc", 1);
		return BusinessDataServiceHelper.loadSingle(logIds.get(0), "msbd_inspectlog");
	}

	/** 单个插件的巡检，返回日志的第一个分录 */
	protected static DynamicObject inspect(String entity, String pluginClass, String customParameter) {
		DynamicObject log = runPlan(plan(unit(entity, pluginClass, customParameter)));
		// The plan has one unit, so entry 0 is that unit's result.
		return log.getDynamicObjectCollection("entryentity").get(0);
	}

	protected static List<String> messages(DynamicObject logEntry) {
		List<String> messages = new ArrayList<>();
		for (DynamicObject row : logEntry.getDynamicObjectCollection("subentryentity")) {
			messages.add(row.getString("objdes"));
		}
		return messages;
	}

	/** 经界面宿主打开该分录所在的巡检日志，并点选该分录行 */
	protected static FormView openLog(DynamicObject logEntry) {
		// The log is found through its entry's id, because the caller holds only the entry.
		Object logId = QueryServiceHelper.queryOne("msbd_inspectlog", "id",
				new QFilter("entryentity.id", "=", logEntry.getPkValue()).toArray()).get("id");
		FormView view = FormHost.openBill("msbd_inspectlog", logId);
		List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
		// Selecting the row makes the entry-level operations (showdetail, fixdata, fixlog,
		// looklink) act on this entry.
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getPkValue().equals(logEntry.getPkValue())) {
				((EntryGrid) view.getControl("entryentity")).entryRowClick(i);
			}
		}
		return view;
	}

	/** 在巡检日志界面上对该分录“修复数据”，返回写入的修复日志（未写则 null） */
	protected static DynamicObject fix(DynamicObject logEntry) {
		// The operation's result is ignored. The outcome is judged from the fix tag the operation
		// stored.
		openLog(logEntry).invokeOperation("fixdata");
		String fixTag = QueryServiceHelper.queryOne("msbd_inspectlog", "entryentity.fixeddatadetail_tag fixtag",
				new QFilter("entryentity.id", "=", logEntry.getPkValue()).toArray()).getString("fixtag");
		// A numeric tag is read as the fix log id. Any other tag gives null, which tests use to
		// detect a failed fix.
		return kd.bos.util.StringUtils.isNumeric(fixTag) ? BusinessDataServiceHelper.loadSingle(Long.valueOf(fixTag), "msbd_fixdatalog") : null;
	}

	protected static Map<?, ?> detail(DynamicObject logEntry) {
		// JSON numbers come back as Number subtypes, which is why callers cast to Number before
		// comparing.
		return com.alibaba.fastjson.JSON.parseObject(logEntry.getString("inspectdetail"), Map.class);
	}

	/** 修复日志每个修复字段一行，带字段名称 */
	protected static void assertFixed(DynamicObject fixLog, String... fieldKeys) {
		assertNotNull(fixLog);
		List<String> keys = new ArrayList<>();
		for (DynamicObject row : fixLog.getDynamicObjectCollection("entryentity")) {
			keys.add(row.getString("fieldkey"));
			// Every row must carry a field name. The field key is the failure message.
			assertNotNull(row.getString("fieldname"), row.getString("fieldkey"));
		}
		// The keys must match the expected ones in count and in order.
		assertEquals(Arrays.asList(fieldKeys), keys);
	}

	/** 金额按数值比较（10 与 10.00 相等） */
	protected static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so "10" equals 10.00. actual must be a BigDecimal, or the cast
		// throws.
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
	}
}
