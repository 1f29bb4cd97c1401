/*
 * Drives the inspect plan form in the form host the way a user enters values. It checks the cron
 * expression and description built for each repeat mode, with their first fire times. It also
 * checks the start and end time rule, the data range filter that is saved and later applied by the
 * plan task, manual runs that wait for a save, the log list and copying a plan. A final test
 * covers a job over several entities, where the range is filtered on the plan's template entity.
 */
package kd.mpscmm.msbd.datamanage.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormHost;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 巡检计划界面（DmfInspectPlanPlugin，经界面宿主打开，如用户一样赋值）：执行计划与说明、生效失效时间、数据范围、手动执行。
 */
public class DmfInspectPlanPluginTest extends InspectTestBase {

	private static final String PO = "pm_purorderbill";
	private static final String SUM_QTY = "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin";
	/**
	 * The description puts its fire times on separate lines, joined with the platform line
	 * separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private static Date at(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (ParseException e) {
			// Wrapped as unchecked so callers need no throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	private static FormView newPlan() {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("msbd_inspectplan");
		// Opened without a pk, so the form starts as a new plan.
		return FormHost.open(parameter);
	}

	/** 设值后的 cron 表达式 */
	private static String cron(FormView view, String key, Object value) {
		view.getModel().setValue(key, value);
		// The plugin rebuilds "plan" on every value change, so reading it right after setValue
		// gives the cron for that change.
		return (String) view.getModel().getValue("plan");
	}

	private static String desc(FormView view) {
		return (String) view.getModel().getValue("txtdesc");
	}

	/** 说明中预计的执行时间（最近十次） */
	private static String[] fireTimes(FormView view) {
		String text = desc(view);
		// 11 is the character count of the marker text. The times start on the line after it, one
		// per line.
		return text.substring(text.indexOf("预计最近十次执行时间：") + 11 + NL.length()).split(NL);
	}

	private static String lastNotice(FormView view) {
		return view.getNotifications().get(view.getNotifications().size() - 1);
	}

	private static String order(long id, String billNo, int all, int amount) {
		// A single entry carries amount; the header total all may differ from it to make the bill
		// anomalous.
		return "{\"id\":" + id + ",\"billno\":\"" + billNo + "\",\"totalamount\":" + amount + ",\"totaltaxamount\":0,\"totalallamount\":" + all
				+ ",\"billentry\":[{\"amount\":" + amount + ",\"taxamount\":0,\"amountandtax\":" + amount + "}]}";
	}

	private static FilterCondition condition(String field, Object value) {
		FilterCondition condition = new FilterCondition();
		condition.getFilterRow().add(new SimpleFilterRow(field, "=", value));
		return condition;
	}

	@Test
	public void cronAndDescriptionForEachRepeatMode() {
		FormView view = newPlan();
		// 新计划：不重复，周期数不可改，cron 不显示
		assertEquals("n", view.getModel().getValue("repeatmode"));
		assertEquals(Boolean.FALSE, view.getEnable("cyclenum"));
		assertEquals(Boolean.FALSE, view.getVisible("plan"));
		// With no repeat the cron pins one moment: second 0, minute 30, hour 8, day 4, month 1,
		// year 2027.
		assertEquals("0 30 8 4 1 ? 2027", cron(view, "starttime", at("2027-01-04 08:30:00")));

		assertEquals("0 * * * * ?", cron(view, "repeatmode", "mi"));
		assertEquals(Boolean.TRUE, view.getEnable("cyclenum"));
		// Every 15 minutes from the 08:30 start, so the tenth fire is 08:30 + 9 × 15 min = 10:45.
		assertEquals("0 0/15 * * * ?", cron(view, "cyclenum", 15));
		assertTrue(desc(view).startsWith("事件将于2027-01-04 08:30:00起，每15分钟重复" + NL + "预计最近十次执行时间："), desc(view));
		String[] times = fireTimes(view);
		assertEquals(10, times.length);
		assertEquals("2027-01-04 08:30:00", times[0]);
		assertEquals("2027-01-04 10:45:00", times[9]);

		// 按小时：最多每23小时
		assertEquals("0 30 0/15 * * ?", cron(view, "repeatmode", "h"));
		// 30 hours is reduced to 23 with a notice. Minute 30 of hours 0 and 23 makes 23:30 the
		// first fire after 08:30.
		assertEquals("0 30 0/23 * * ?", cron(view, "cyclenum", 30));
		assertEquals(23, view.getModel().getValue("cyclenum"));
		assertEquals("最多只能每23小时重复。", lastNotice(view));
		assertTrue(desc(view).contains("每23小时重复。"), desc(view));
		assertEquals("2027-01-04 23:30:00", fireTimes(view)[0]);

		// 按天：从开始日起每3天
		cron(view, "cyclenum", 1);
		assertEquals("0 30 8 * * ?", cron(view, "repeatmode", "d"));
		// The day field "4/3" counts from the start day, giving the 4th, 7th and so on, so the
		// second fire is on the 7th.
		assertEquals("0 30 8 4/3 * ?", cron(view, "cyclenum", 3));
		assertTrue(desc(view).contains("每月4日开始每3天重复。"), desc(view));
		assertEquals("2027-01-07 08:30:00", fireTimes(view)[1]);

		// 按周：周期数固定为1，勾选星期
		cron(view, "repeatmode", "w");
		assertEquals(1, view.getModel().getValue("cyclenum"));
		assertEquals(Boolean.FALSE, view.getEnable("cyclenum"));
		assertEquals(Boolean.TRUE, view.getVisible("flexpweek"));
		cron(view, "ckmon", true);
		// The week days come out as 2 and 6, Monday and Friday in the cron's numbering, where
		// Sunday is 1.
		assertEquals("0 30 8 ? * 2,6", cron(view, "ckfri", true));
		assertTrue(desc(view).contains("每1周的星期一,星期五重复。"), desc(view));
		assertEquals(Arrays.asList("2027-01-04 08:30:00", "2027-01-08 08:30:00", "2027-01-11 08:30:00"), Arrays.asList(fireTimes(view)).subList(0, 3));

		// 按月：按日勾选日期；切到“按周”页签后选第几个星期几
		assertEquals("0 30 8 4 * ?", cron(view, "repeatmode", "m"));
		assertEquals(Boolean.TRUE, view.getVisible("flexpdays"));
		cron(view, "ckone", true);
		// The checked days 1 and 15 replace the start day 4 in the day field.
		assertEquals("0 30 8 1,15 * ?", cron(view, "ckfifteen", true));
		assertTrue(desc(view).contains("每1月的1日,15日重复。"), desc(view));
		((Tab) view.getControl("tabap1")).selectTab("tabweekpage");
		assertEquals("w", view.getModel().getValue("combdorw"));
		cron(view, "comnobyweek", "L");
		// "6L" is the last Friday of the month, first 2027-01-29.
		assertEquals("0 30 8 ? * 6L", cron(view, "comweekbyweek", "6"));
		assertTrue(desc(view).contains("每1月最后一个星期五重复。"), desc(view));
		assertEquals("2027-01-29 08:30:00", fireTimes(view)[0]);
		assertEquals("0 30 8 L * ?", cron(view, "comweekbyweek", "8"));
		// "L" in the day field is the month's last day, so the second fire is 2027-02-28.
		assertEquals("2027-02-28 08:30:00", fireTimes(view)[1]);
		// 最后一个工作日：2027-03-31 是星期三
		assertEquals("0 30 8 LW * ?", cron(view, "comweekbyweek", "9"));
		assertEquals("2027-03-31 08:30:00", fireTimes(view)[2]);

		// 按年：月份与第几个星期几
		cron(view, "repeatmode", "y");
		assertEquals(Boolean.TRUE, view.getVisible("flexpmonths"));
		cron(view, "ckmar", true);
		assertEquals(Boolean.TRUE, view.getVisible("comnobymonth"));
		cron(view, "comnobymonth", "2");
		// "2#2" is the second Monday, here in March (month 3), which is 2027-03-08. Picking it
		// also sets ckbyweek.
		assertEquals("0 30 8 ? 3 2#2", cron(view, "comweekbymonth", "2"));
		assertEquals(Boolean.TRUE, view.getModel().getValue("ckbyweek"));
		assertTrue(desc(view).contains("每1年的三月第二个星期一重复。"), desc(view));
		assertEquals("2027-03-08 08:30:00", fireTimes(view)[0]);

		// 缺省方式：直接写 cron，错误的被提示
		cron(view, "repeatmode", "def");
		assertEquals(Boolean.TRUE, view.getVisible("plan"));
		assertEquals(Boolean.FALSE, view.getVisible("cyclenum"));
		// Day-of-week 2 at 12:00 fires on Mondays, so the first two fires are Jan 4 and Jan 11.
		cron(view, "plan", "0 0 12 ? * 2");
		assertEquals("2027-01-04 12:00:00", fireTimes(view)[0]);
		assertEquals("2027-01-11 12:00:00", fireTimes(view)[1]);
		// Hour 25 is out of range, so the expression is refused with a notice.
		cron(view, "plan", "0 0 25 * * ?");
		assertEquals("“cron表达式”设置错误。", lastNotice(view));
	}

	@Test
	public void anEndBeforeTheStartIsRefusedAndCleared() {
		FormView view = newPlan();
		view.getModel().setValue("starttime", at("2027-01-10 00:00:00"));
		view.getModel().setValue("endtime", at("2027-01-05 00:00:00"));
		assertEquals("失效时间应该不小于生效时间。", lastNotice(view));
		// An end before the start is refused and cleared.
		assertNull(view.getModel().getValue("endtime"));
		view.getModel().setValue("endtime", at("2027-02-01 00:00:00"));
		assertEquals(at("2027-02-01 00:00:00"), view.getModel().getValue("endtime"));
		int notices = view.getNotifications().size();
		view.getModel().setValue("starttime", at("2027-03-01 00:00:00"));
		assertEquals(notices + 1, view.getNotifications().size());
		// The rule is checked from both sides: a later start past the end is cleared too, with one
		// more notice.
		assertNull(view.getModel().getValue("starttime"));
	}

	@Test
	public void theSavedDataRangeIsHonouredByThePlanTaskAndRunWaitsForASave() {
		// Orders 12 (600 against 565) and 13 (300 against 200) are anomalous, and 11 is correct.
		load("{\"pm_purorderbill\": [" + order(11, "PO-1", 113, 113) + "," + order(12, "PO-2", 600, 565) + "," + order(13, "PO-3", 300, 200) + "]}");
		Object jobId = BusinessDataServiceHelper.loadSingle(plan(unit(PO, SUM_QTY, null)), "msbd_inspectplan").getDynamicObject("inspectjob").getPkValue();
		FormView view = newPlan();
		view.getModel().setValue("number", "PLAN-1");
		view.getModel().setValue("starttime", at("2027-01-04 08:30:00"));
		view.getModel().setValue("inspectjob", jobId);
		FilterGrid grid = view.getControl("areafilter");
		// The filter grid takes its entity from the job's single unit.
		assertEquals(PO, grid.getEntityNumber());
		grid.enterCondition(condition("billno", "PO-3"));
		assertTrue(view.invokeOperation("save").isSuccess());
		long planId = (Long) view.getModel().getDataEntity().getPkValue();

		// 计划任务只巡检数据范围内的单据
		DynamicObject entry = runPlan(planId).getDynamicObjectCollection("entryentity").get(0);
		// Only PO-3 is in the range, so the task logs just bill 13.
		assertEquals(1, entry.getDynamicObjectCollection("subentryentity").size());
		assertEquals(13L, entry.getDynamicObjectCollection("subentryentity").get(0).getLong("objid"));

		// 重新打开：数据范围绑回；未改动可手动执行，改动后须先保存
		FormView opened = FormHost.openBill("msbd_inspectplan", planId);
		FilterCondition bound = ((FilterGrid) opened.getControl("areafilter")).getFilterGridState().getFilterCondition();
		assertEquals("billno", bound.getFilterRow().get(0).getFieldName());
		assertEquals("PO-3", bound.getFilterRow().get(0).getValue().get(0));
		assertEquals("事件不重复。", desc(opened));
		assertTrue(opened.invokeOperation("btnrun").isSuccess());
		opened.getModel().setValue("endtime", at("2027-12-31 00:00:00"));
		// After an unsaved change a manual run is refused until the plan is saved.
		assertFalse(opened.invokeOperation("btnrun").isSuccess());
		assertEquals("数据巡检计划已经发生改变，请先保存再手动运行。", lastNotice(opened));
		opened.invokeOperation("save");
		assertTrue(opened.invokeOperation("btnrun").isSuccess());

		// 查看本计划的巡检日志
		((Toolbar) opened.getControl("tbmain")).itemClick("looklog", null);
		ListShowParameter list = (ListShowParameter) opened.getLastShownForm().getFormShowParameter();
		assertEquals("msbd_inspectlog", list.getBillFormId());
		// The log list is filtered through the planids parameter to this plan.
		assertEquals(planId, ((Object[]) list.getCustomParam("planids"))[0]);

		// 复制计划：字段的显示与可用同新计划，保存为另一计划
		BillShowParameter copy = new BillShowParameter();
		copy.setFormId("msbd_inspectplan");
		copy.setPkId(planId);
		// ADDNEW with a pk copies the saved plan, and saving gives it a new pk.
		copy.setStatus(OperationStatus.ADDNEW);
		FormView copied = FormHost.open(copy);
		assertEquals(Boolean.FALSE, copied.getEnable("cyclenum"));
		assertEquals(Boolean.FALSE, copied.getVisible("plan"));
		assertEquals("事件不重复。", desc(copied));
		assertTrue(copied.invokeOperation("save").isSuccess());
		assertNotEquals(planId, copied.getModel().getDataEntity().getPkValue());
	}

	@Test
	public void aJobOverSeveralEntitiesFiltersOnThePlanEntity() {
		// The template entity must exist so that the entity field can reference it.
		load("{\"bos_entityobject\": [{\"id\": \"msbd_inspectqfilter\", \"number\": \"msbd_inspectqfilter\"}]}");
		Object jobId = BusinessDataServiceHelper.loadSingle(plan(unit(PO, SUM_QTY, null), unit("sm_salorder", SUM_QTY, null)), "msbd_inspectplan")
				.getDynamicObject("inspectjob").getPkValue();
		FormView view = newPlan();
		// F7：巡检对象只列模板（没有继承它的实体），巡检任务带上本应用
		QFilter entityF7 = ((BasedataEdit) view.getControl("entity")).clickF7().getListFilterParameter().getQFilters().get(0);
		// The entity F7 lists only the template entity.
		assertEquals("id = msbd_inspectqfilter", entityF7.getProperty() + " " + entityF7.getCP() + " " + entityF7.getValue());
		assertEquals("msbd", ((BasedataEdit) view.getControl("inspectjob")).clickF7().getCustomParam("appid"));

		view.getModel().setValue("inspectjob", jobId);
		FilterGrid grid = view.getControl("areafilter");
		// The job covers two entities, so the grid has no columns until the plan entity is chosen.
		assertTrue(grid.getFilterColumns().isEmpty());
		view.getModel().setValue("entity", "msbd_inspectqfilter");
		assertEquals("msbd_inspectqfilter", grid.getEntityNumber());
		grid.enterCondition(condition("billno", "PO-2"));
		view.invokeOperation("save");
		Object planId = view.getModel().getDataEntity().getPkValue();
		FormView opened = FormHost.openBill("msbd_inspectplan", planId);
		assertEquals("PO-2", ((FilterGrid) opened.getControl("areafilter")).getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0));
		// A range within the template's fields is bound back without a notice.
		assertTrue(opened.getNotifications().isEmpty());

		// 数据范围超出模板的缺省字段：提示，不绑回
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "msbd_inspectplan");
		// billentry.qty is outside the template's default fields.
		plan.set("areajson_tag", SerializationUtils.toJsonString(condition("billentry.qty", 1)));
		SaveServiceHelper.save(new DynamicObject[] { plan });
		opened = FormHost.openBill("msbd_inspectplan", planId);
		assertEquals("数据巡检计划上，数据范围不在默认的数据范围内。", lastNotice(opened));
		// A range outside the defaults is reported on open and not bound, so the grid stays empty.
		assertTrue(((FilterGrid) opened.getControl("areafilter")).getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
	}
}
