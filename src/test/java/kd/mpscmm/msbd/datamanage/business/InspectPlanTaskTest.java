/*
 * Runs SumQtyInspectPlugin on purchase orders through the plan task and the unit executor. The
 * orders helper loads three orders with known totals. Tests then vary unit data ranges, the custom
 * parameter, job batch and maximum sizes, the termination flag and broadcast shards, and check the
 * status, counts and anomaly messages in the log entry each time.
 */
package kd.mpscmm.msbd.datamanage.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;
import kd.mpscmm.msbd.datamanage.InspectTestBase;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.business.logicsexecutor.IuPluginExecutor;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;

/**
 * 计划任务与执行器：SumQtyInspectPlugin 在采购订单上巡检。
 */
public class InspectPlanTaskTest extends InspectTestBase {

	private static final String SUM_QTY = "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin";

	/** 订单 11 正确；12 价税合计不一致；13 金额不一致 */
	private static void orders() {
		// Order 11: entries 100+200=300, 13+26=39 and 113+226=339 match the header. Order 12:
		// header 600 against entry 565. Order 13: header amount 90 against entry 100.
		load("{\"pm_purorderbill\": ["
				+ order(11, "PO-1", "300", "39", "339", "[100,13,113],[200,26,226]") + ","
				+ order(12, "PO-2", "500", "65", "600", "[500,65,565]") + ","
				+ order(13, "PO-3", "90", "13", "113", "[100,13,113]") + "]}");
	}

	/**
	 * entries has the form "[a,b,c],[d,e,f]". The outer brackets are stripped and the text is
	 * split on "],[", so "[100,13,113],[200,26,226]" gives the rows (100,13,113) and (200,26,226),
	 * read as amount, tax and total.
	 */
	private static String order(long id, String billNo, String amount, String tax, String all, String entries) {
		StringBuilder rows = new StringBuilder();
		for (String e : entries.substring(1, entries.length() - 1).split("\\],\\[")) {
			String[] v = e.split(",");
			rows.append(rows.length() == 0 ? "" : ",").append("{\"amount\":").append(v[0]).append(",\"taxamount\":")
					.append(v[1]).append(",\"amountandtax\":").append(v[2]).append("}");
		}
		return "{\"id\":" + id + ",\"billno\":\"" + billNo + "\",\"totalamount\":" + amount + ",\"totaltaxamount\":" + tax
				+ ",\"totalallamount\":" + all + ",\"billentry\":[" + rows + "]}";
	}

	private static String billNoFilter(String billNo) {
		FilterCondition condition = new FilterCondition();
		condition.getFilterRow().add(new SimpleFilterRow("billno", "=", billNo));
		// The condition is serialised as JSON, the form stored in areajson_tag.
		return SerializationUtils.toJsonString(condition);
	}

	private static void setJob(long planId, String field, long value) {
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "msbd_inspectplan");
		// The job is reloaded, so the saved copy carries only this one changed field.
		DynamicObject job = BusinessDataServiceHelper.loadSingle(plan.getDynamicObject("inspectjob").getPkValue(), "msbd_inspectjob");
		job.set(field, value);
		SaveServiceHelper.save(new DynamicObject[] { job });
	}

	@Test
	public void planTaskWritesAnomaliesPerUnit() {
		orders();
		long all = unit("pm_purorderbill", SUM_QTY, null);
		// Same plugin and entity as the first unit. Only its data range below differs.
		long good = unit("pm_purorderbill", SUM_QTY, null);
		DynamicObject goodUnit = BusinessDataServiceHelper.loadSingle(good, "msbd_inspectunit");
		// Restricts the second unit to PO-1, the one correct order.
		goodUnit.set("areajson_tag", billNoFilter("PO-1"));
		SaveServiceHelper.save(new DynamicObject[] { goodUnit });

		DynamicObject log = runPlan(plan(all, good));
		DynamicObject allEntry = log.getDynamicObjectCollection("entryentity").get(0);
		assertEquals("C", allEntry.getString("entrystatus"));
		// All three orders are inspected and two are anomalous (12 and 13), which gives status
		// "C".
		assertEquals(3L, ((Number) detail(allEntry).get("inspect_unit_totalnum")).longValue());
		assertEquals(2L, ((Number) detail(allEntry).get("inspect_unit_expnum")).longValue());
		List<String> found = new ArrayList<>();
		for (DynamicObject row : allEntry.getDynamicObjectCollection("subentryentity")) {
			// The plugin reports whole bills, so the entry id equals the bill id.
			assertEquals(row.getLong("objid"), row.getLong("objentryid"));
			assertEquals("pm_purorderbill", row.getString("objtypeid"));
			found.add(row.getString("bizuniquesympol") + ":" + row.getString("objdes"));
		}
		// Sorted because the order of anomaly rows is not asserted.
		found.sort(null);
		assertEquals(Arrays.asList("PO-2:单据编号：PO-2,存在如下问题：单头价税合计与分录计量单位的价税合计不一致。",
				"PO-3:单据编号：PO-3,存在如下问题：单头金额与分录金额求和不一致。"), found);

		DynamicObject goodEntry = log.getDynamicObjectCollection("entryentity").get(1);
		// Only PO-1 falls in the range and it is correct, so the status is "D" with a total of 1
		// and no rows.
		assertEquals("D", goodEntry.getString("entrystatus"));
		assertEquals(1L, ((Number) detail(goodEntry).get("inspect_unit_totalnum")).longValue());
		assertTrue(goodEntry.getDynamicObjectCollection("subentryentity").isEmpty());
	}

	@Test
	public void customParameterNamesTheFields() {
		orders();
		// Each field role maps to the field of the same name, so the result must equal the default
		// run with two messages.
		String info = "{\"billno\":\"billno\",\"totalamount\":\"totalamount\",\"totaltaxamount\":\"totaltaxamount\","
				+ "\"totalallamount\":\"totalallamount\",\"amount\":\"amount\",\"taxamount\":\"taxamount\","
				+ "\"amountandtax\":\"amountandtax\",\"billentry\":\"billentry\"}";
		// The parameter is a list holding one map, whose "val" key carries the mapping JSON.
		String param = SerializationUtils.toJsonString(Arrays.asList(java.util.Collections.singletonMap("val", info)));
		DynamicObject entry = inspect("pm_purorderbill", SUM_QTY, param);
		assertEquals("C", entry.getString("entrystatus"));
		assertEquals(2, messages(entry).size());
	}

	@Test
	public void batchesFindTheSameAnomalies() {
		orders();
		long planId = plan(unit("pm_purorderbill", SUM_QTY, null));
		// A batch size of 1 inspects the three orders one by one and must still find the same two
		// anomalies.
		setJob(planId, "batchmaxnum", 1L);
		DynamicObject entry = runPlan(planId).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("C", entry.getString("entrystatus"));
		assertEquals(2, messages(entry).size());
	}

	@Test
	public void overMaxInspectNumFailsTheUnit() {
		orders();
		long planId = plan(unit("pm_purorderbill", SUM_QTY, null));
		// The limit of 2 is below the 3 matching orders, so the unit fails with "B" and the
		// message quotes both numbers.
		setJob(planId, "maxinspectnum", 2L);
		DynamicObject entry = runPlan(planId).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("B", entry.getString("entrystatus"));
		assertTrue(entry.getString("excpstacktrace_tag").contains("待巡检数量（3）超过巡检任务上定义的最大巡检数量（2）。"));
	}

	@Test
	public void terminatedUnitFails() {
		orders();
		long unitId = unit("pm_purorderbill", SUM_QTY, null);
		// The flag is keyed by TERMINATION_KEY plus the unit id and is set before the run, so the
		// unit is stopped and fails with "B".
		AppCacheUtils.put(DmfSchemeExecuteHelper.TERMINATION_KEY + unitId, true, 60);
		DynamicObject entry = runPlan(plan(unitId)).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("B", entry.getString("entrystatus"));
		assertTrue(entry.getString("excpstacktrace_tag").contains("该巡检模型已经被终止"));
	}

	@Test
	public void broadcastShardTakesEveryOtherBill() {
		orders();
		DynamicObject unit = BusinessDataServiceHelper.loadSingle(unit("pm_purorderbill", SUM_QTY, null), "msbd_inspectunit");
		List<Object> billIds = new ArrayList<>();
		// Shards 0 and 1 of 2 are run directly on the executor, outside the plan task.
		for (int index = 0; index < 2; index++) {
			InspectUnitContext context = new InspectUnitContext();
			context.setBroadcast(new ShardingUtil.BroadcastVO(index, 2));
			// The executor returns one error per anomalous bill, with the bill id as its pk value.
			for (OperateErrorInfo error : new IuPluginExecutor(context).executeUnitLogic(unit, new ArrayList<>())) {
				billIds.add(error.getPkValue());
			}
		}
		billIds.sort(null);
		// Across both shards the ids are exactly 12 and 13, once each, so the shards neither drop
		// nor repeat an anomalous bill.
		assertEquals(Arrays.asList(12L, 13L), billIds);
	}

	@Test
	public void billsOfManyEntriesAreSplitByEntryCount() {
		StringBuilder rows = new StringBuilder();
		// Bill 21 has 10000 entries of 1. Its amount sum of 10000 matches the header, but its
		// total sum of 10000 is against a header of 9999.
		for (int i = 0; i < 10000; i++) {
			rows.append(i == 0 ? "" : ",").append("{\"amount\":1,\"taxamount\":0,\"amountandtax\":1}");
		}
		load("{\"pm_purorderbill\": [{\"id\":21,\"billno\":\"BIG\",\"totalamount\":10000,\"totaltaxamount\":0,"
				+ "\"totalallamount\":9999,\"billentry\":[" + rows + "]}," + order(22, "SMALL", "1", "0", "2", "[1,0,1]") + "]}");
		DynamicObject entry = inspect("pm_purorderbill", SUM_QTY, null);
		assertEquals(2, messages(entry).size());
	}
}
