/*
 * Runs one purchase-order unit over 100005 bills, once with a batch of 10000 and once with a batch
 * larger than the bill count. Both runs must write the same log entry: status, totals and the
 * three anomalous bills. The bills are created in bulk by SQL, and three of them are changed to
 * break the total check.
 */
package kd.mpscmm.msbd.datamanage.business.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 超过10万单据时由 AlgoX 执行：按批量巡检，异常由输出写入子分录，回调完成日志分录。
 */
public class AlgoXInspectTest extends InspectTestBase {

	private static final String SUM_QTY = "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin";

	/**
	 * Just above 100000, so the AlgoX path can be taken.
	 */
	private static final int BILLS = 100005;

	/** 用 SQL 生成采购订单，每单一行分录；bad 中的单据单头价税合计为 11，与分录的 10 不一致 */
	private static void orders(List<Integer> bad) {
		DB.exec("insert into t_pm_purorderbill(fid,fbillno,ftotalamount,ftotaltaxamount,ftotalallamount)"
				+ " select x, concat('PO-', x), 9, 1, 10.00 from system_range(1, " + BILLS + ")");
		DB.exec("insert into t_pm_purorderbillentry(fentryid,fid,fseq,famount,ftaxamount,famountandtax)"
				+ " select 1000000 + x, x, 1, 9, 1, 10 from system_range(1, " + BILLS + ")");
		for (int id : bad) {
			// A header total of 11 against the entry's 10 makes exactly these bills anomalous.
			DB.exec("update t_pm_purorderbill set ftotalallamount = 11 where fid = ?", id);
		}
	}

	@Test
	public void overHundredThousandBillsRunThroughAlgoX() {
		// Includes the first, middle and last bills, so the batch boundaries are exercised.
		orders(Arrays.asList(7, 50000, BILLS));
		long planId = plan(unit("pm_purorderbill", SUM_QTY, null));
		// 批量 10000：由 AlgoX 执行，子分录由输出写入，状态与异常数量由回调写入；批量 200000 大于单据数：按普通路径执行，由计划任务写入
		for (long batchMaxNum : new long[] { 10000L, 200000L }) {
			// Updates every job row. The same plan is run twice, and runPlan reads each run's
			// newest log.
			DB.exec("update t_msbd_inspectjob set fbatchmaxnum = ?", batchMaxNum);
			assertLogged(runPlan(planId).getDynamicObjectCollection("entryentity").get(0));
		}
	}

	private static void assertLogged(DynamicObject entry) {
		assertEquals("C", entry.getString("entrystatus"));
		assertEquals((long) BILLS, ((Number) detail(entry).get("inspect_unit_totalnum")).longValue());
		assertEquals(3L, ((Number) detail(entry).get("inspect_unit_expnum")).longValue());
		List<String> found = new ArrayList<>();
		for (DynamicObject row : entry.getDynamicObjectCollection("subentryentity")) {
			assertEquals(row.getLong("objid"), row.getLong("objentryid"));
			assertEquals("pm_purorderbill", row.getString("objtypeid"));
			assertTrue(row.getString("objdes").endsWith("单头价税合计与分录计量单位的价税合计不一致。"));
			found.add(row.getString("bizuniquesympol"));
		}
		found.sort(null);
		// Sorted as strings: '1' < '5' < '7', so "PO-100005" comes before "PO-50000" and
		// "PO-50000" before "PO-7".
		assertEquals(Arrays.asList("PO-100005", "PO-50000", "PO-7"), found);
	}
}
