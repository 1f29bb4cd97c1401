/*
 * Exercises the inspect log form on logs written by the plan task, using custom plugins.
 * FailingPlugin makes a unit fail. OuterSumQtyPlugin inspects like SumQtyInspectPlugin but throws
 * when fixing. Tests open the log, select entries and call showdetail, fixdata, fixlog and
 * looklink. They check the forms shown, the notices, the changed bill totals and the fix log rows.
 */
package kd.mpscmm.msbd.datamanage.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormHost;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.datamanage.InspectTestBase;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin;

/**
 * 巡检日志界面（DmfInspectLogPlugin，经界面宿主打开计划任务写的日志）与修复数据任务。
 */
public class DmfInspectLogPluginTest extends InspectTestBase {

	private static final String PO = "pm_purorderbill";
	private static final String SUM_QTY = "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin";

	/** 巡检即失败的插件 */
	public static class FailingPlugin extends AbstractDmfPlugin {
		@Override
		public List<kd.bos.entity.operate.result.OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizData) {
			// Every inspection throws, so its log entry gets status "B" with this text in the
			// stack trace.
			throw new KDBizException("inspect failed");
		}
	}

	/** 模块外的插件：与 SumQtyInspectPlugin 同样巡检，修复时抛错 */
	public static class OuterSumQtyPlugin extends SumQtyInspectPlugin {
		@Override
		public List<FixLogInfo> fixDynamicObject(DynamicObject[] bizData) {
			// Inspection is inherited and only fixing fails, so the bills stay unchanged and the
			// failure is recorded for fixlog to show.
			throw new KDBizException("fix failed");
		}
	}

	/** 订单 11 正确；12 单头价税合计 600，分录合计 565 */
	private static void orders(boolean withWrong) {
		load("{\"pm_purorderbill\": [" + order(11, "PO-1", 339, 113, 226) + (withWrong ? "," + order(12, "PO-2", 600, 565) : "") + "]}");
	}

	/**
	 * Each amount becomes an entry with zero tax and a total equal to the amount, and the header
	 * amount is their sum. For example, order(12, "PO-2", 600, 565) gives a header total of 600
	 * against an entry total of 565.
	 */
	private static String order(long id, String billNo, int all, int... amounts) {
		StringBuilder rows = new StringBuilder();
		int sum = 0;
		for (int amount : amounts) {
			rows.append(rows.length() == 0 ? "" : ",").append("{\"amount\":").append(amount)
					.append(",\"taxamount\":0,\"amountandtax\":").append(amount).append("}");
			sum += amount;
		}
		return "{\"id\":" + id + ",\"billno\":\"" + billNo + "\",\"totalamount\":" + sum + ",\"totaltaxamount\":0"
				+ ",\"totalallamount\":" + all + ",\"billentry\":[" + rows + "]}";
	}

	private static BigDecimal totalAllAmount(long billId) {
		return BusinessDataServiceHelper.loadSingle(billId, PO).getBigDecimal("totalallamount");
	}

	private static void assertNotified(FormView view, String message) {
		// Only the last notification is checked, so earlier notices in the same view do not
		// matter.
		assertEquals(message, view.getNotifications().get(view.getNotifications().size() - 1));
	}

	@Test
	public void fixDataFixesTheBillsOnceAndFixLogOpensTheFixLog() {
		orders(true);
		DynamicObject logEntry = inspect(PO, SUM_QTY, null);
		assertEquals("C", logEntry.getString("entrystatus"));

		DynamicObject fixLog = fix(logEntry);
		assertNotNull(fixLog);
		// The fix sets bill 12's header total to the entry sum of 565 and leaves the correct bill
		// 11 at 339.
		assertEquals(0, totalAllAmount(12).compareTo(new BigDecimal("565")));
		assertEquals(0, totalAllAmount(11).compareTo(new BigDecimal("339")));
		assertEquals(1, fixLog.getDynamicObjectCollection("entryentity").size());
		DynamicObject row = fixLog.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(12L, row.getLong("billid"));
		assertEquals("PO-2", row.getString("billno"));
		assertEquals("totalallamount", row.getString("fieldkey"));
		assertEquals("价税合计", row.getString("fieldname"));
		assertEquals(0, new BigDecimal(row.getString("beforevalue")).compareTo(new BigDecimal("600")));
		assertEquals(0, new BigDecimal(row.getString("aftervalue")).compareTo(new BigDecimal("565")));
		// The fix log is linked to the log entry it fixed, which is what the second fixdata
		// checks.
		assertEquals(logEntry.getPkValue(), fixLog.get("logentryid"));

		// 再次修复被拒绝
		FormView view = openLog(logEntry);
		// An entry that has already been fixed is refused until it is inspected again.
		assertFalse(view.invokeOperation("fixdata").isSuccess());
		assertNotified(view, "已经进行过修复，请再次巡检之后，进行修复操作。");
		// 查看修复记录：打开修复日志
		assertFalse(view.invokeOperation("fixlog").isSuccess());
		FormView fixLogView = view.getLastShownForm();
		assertEquals("msbd_fixdatalog", fixLogView.getFormShowParameter().getFormId());
		assertEquals(fixLog.getPkValue(), fixLogView.getModel().getDataEntity().getPkValue());
	}

	@Test
	public void showDetailOnAFailedUnitAndRefusalsOnAGoodOne() {
		orders(false);
		// The failing unit is first, so it is entry 0 and is selected when the log opens.
		DynamicObject log = runPlan(plan(unit(PO, FailingPlugin.class.getName(), null), unit(PO, SUM_QTY, null)));
		FormView view = FormHost.openBill("msbd_inspectlog", log.getPkValue());
		assertEquals("B", view.getModel().getValue("entrystatus", 0));

		assertFalse(view.invokeOperation("showdetail").isSuccess());
		FormView tips = view.getLastShownForm();
		assertEquals("msbd_unitexcpmsg", tips.getFormShowParameter().getFormId());
		assertEquals(ShowType.Modal, tips.getFormShowParameter().getOpenStyle().getShowType());
		Map<?, ?> parameter = tips.getFormShowParameter().getCustomParam("logparamter");
		// The unit name is the class name after the last dot, so
		// "...formplugin.DmfInspectLogPluginTest$FailingPlugin" gives
		// "DmfInspectLogPluginTest$FailingPlugin".
		assertEquals("DmfInspectLogPluginTest$FailingPlugin", parameter.get("inspectunit"));
		assertTrue(String.valueOf(parameter.get("excpstacktrace")).contains("inspect failed"));
		// A failed entry cannot be fixed.
		assertFalse(view.invokeOperation("fixdata").isSuccess());
		assertNotified(view, "当前巡检结果，不支持修复数据操作。");

		((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
		assertEquals("D", view.getModel().getValue("entrystatus", 1));
		assertFalse(view.invokeOperation("showdetail").isSuccess());
		assertNotified(view, "该巡检模型未失败。");
		assertFalse(view.invokeOperation("fixdata").isSuccess());
		assertNotified(view, "当前巡检结果，不支持修复数据操作。");
		assertFalse(view.invokeOperation("fixlog").isSuccess());
		assertNotified(view, "未进行数据修复或数据修复未完成，请您核实。");
		// The detail form is the only form shown. Every refusal on the good entry just notifies.
		assertEquals(1, view.getShownForms().size());
	}

	@Test
	public void hyperLinkLookLinkAndAFailedFix() {
		orders(true);
		long outer = unit(PO, OuterSumQtyPlugin.class.getName(), null);
		DynamicObject outerUnit = BusinessDataServiceHelper.loadSingle(outer, "msbd_inspectunit");
		// Turning on bizlink is what makes the looklink column visible for this unit's rows.
		outerUnit.set("bizlink", true);
		SaveServiceHelper.save(new DynamicObject[] { outerUnit });
		DynamicObject log = runPlan(plan(outer, unit(PO, SUM_QTY, null)));
		DynamicObject outerEntry = log.getDynamicObjectCollection("entryentity").get(0);

		FormView view = openLog(outerEntry);
		EntryGrid subGrid = view.getControl("subentryentity");
		assertEquals(Boolean.TRUE, subGrid.getColumnProperty("looklink", "visible"));
		// 异常行的超链接打开源单
		subGrid.hyperLinkClick("bizuniquesympol", 0);
		FormView bill = view.getLastShownForm();
		assertEquals(PO, bill.getFormShowParameter().getFormId());
		assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
		assertEquals("PO-2", bill.getModel().getValue("billno"));
		// 模块外的插件不支持联查
		assertFalse(view.invokeOperation("looklink").isSuccess());
		assertNotified(view, "该扩展插件的路径，不支持异常结果的查看操作。");

		// 修复抛错：修复记录为异常信息，查看修复记录时展示
		assertNull(fix(outerEntry));
		assertEquals(0, totalAllAmount(12).compareTo(new BigDecimal("600")));
		// The view is refreshed so it sees the fix result written by the operation above.
		view.invokeOperation("refresh");
		assertFalse(view.invokeOperation("fixlog").isSuccess());
		Map<?, ?> parameter = view.getLastShownForm().getFormShowParameter().getCustomParam("logparamter");
		assertTrue(String.valueOf(parameter.get("excpstacktrace")).contains("fix failed"));

		// 未开业务联查的单元：联查列隐藏，插件未实现联查
		((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
		// The second unit has no bizlink, so the column is hidden for its rows.
		assertEquals(Boolean.FALSE, subGrid.getColumnProperty("looklink", "visible"));
		subGrid.entryRowClick(0);
		assertFalse(view.invokeOperation("looklink").isSuccess());
		assertNotified(view, "插件实现无效，请调整插件后重试。");
	}
}
