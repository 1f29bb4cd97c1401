// Stand-in for the Kingdee Cosmic platform: an example host that loads sample data, runs an inspection plan as the scheduler does, and prints the log.
package kd.bos.example;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormHost;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.testdata.DataLoader;

public class InspectExample {

	public static void main(String[] args) {
		DataLoader.loadResource("example/inspect-example.json");
		// 调度执行巡检计划 P001
		JobInfo jobInfo = new JobInfo();
		jobInfo.setTaskClassname("kd.mpscmm.msbd.algox.mservice.InspectPlanTaskServiceImpl");
		jobInfo.setParams(Collections.<String, Object>singletonMap("planId", 3001L));
		ScheduleServiceHelper.dispatch(jobInfo);

		List<Object> logIds = QueryServiceHelper.queryPrimaryKeys("msbd_inspectlog", new QFilter("inspectplan", "=", 3001L).toArray(), "id desc", 1);
		DynamicObject log = BusinessDataServiceHelper.loadSingle(logIds.get(0), "msbd_inspectlog");
		System.out.println("巡检日志 " + log.getPkValue() + "，执行时间 " + log.getDate("exetime"));
		for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
			System.out.println("巡检单元 " + entry.getDynamicObject("inspectunit").getString("number") + "：结果 " + entry.getString("entrystatus")
					+ "，" + entry.getString("inspectdetail"));
			for (DynamicObject row : entry.getDynamicObjectCollection("subentryentity")) {
				System.out.println("  " + row.getString("bizuniquesympol") + " (id " + row.get("objid") + ")：" + row.getString("objdes"));
			}
		}

		// 用户打开巡检日志，在有异常的单元上“修复数据”，刷新后查看修复日志与修复后的单据
		FormView logView = FormHost.openBill("msbd_inspectlog", log.getPkValue());
		List<DynamicObject> rows = logView.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < rows.size(); i++) {
			if ("C".equals(rows.get(i).getString("entrystatus"))) {
				((EntryGrid) logView.getControl("entryentity")).entryRowClick(i);
				logView.invokeOperation("fixdata");
			}
		}
		logView.invokeOperation("refresh");
		for (DynamicObject entry : logView.getModel().getEntryEntity("entryentity")) {
			String fixTag = entry.getString("fixeddatadetail_tag");
			if (!kd.bos.util.StringUtils.isNumeric(fixTag)) {
				continue;
			}
			DynamicObject fixLog = BusinessDataServiceHelper.loadSingle(Long.valueOf(fixTag), "msbd_fixdatalog");
			String entity = entry.getDynamicObject("inspectunit").getDynamicObject("entity").getString("number");
			System.out.println("修复日志 " + fixLog.getPkValue() + "（巡检单元 " + entry.getDynamicObject("inspectunit").getString("number") + "）：");
			for (DynamicObject fixRow : fixLog.getDynamicObjectCollection("entryentity")) {
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(fixRow.getLong("billid"), entity);
				System.out.println("  " + fixRow.getString("billno") + " " + fixRow.getString("fieldname") + "：" + fixRow.getString("beforevalue")
						+ " -> " + fixRow.getString("aftervalue") + "；修复后单据的" + fixRow.getString("fieldname") + " " + bill.getString(fixRow.getString("fieldkey")));
			}
		}
	}
}
