package kd.mpscmm.msbd.datamanage.business.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 超过10万单据时由 AlgoX 执行：分批巡检，异常写入子分录，回调完成日志分录。
 */
public class AlgoXInspectTest extends InspectTestBase {

	private static final String SUM_QTY = "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin";

	private static final int BILLS = 100005;

	/** 用批量 SQL 生成采购订单，每单一行分录；bad 中的单据价税合计与分录不一致 */
	private static void orders(List<Integer> bad) {
		List<Object[]> heads = new ArrayList<>(BILLS);
		List<Object[]> entries = new ArrayList<>(BILLS);
		BigDecimal ten = new BigDecimal("10.00");
		BigDecimal one = BigDecimal.ONE;
		BigDecimal nine = new BigDecimal("9");
		for (int i = 1; i <= BILLS; i++) {
			heads.add(new Object[] { (long) i, "PO-" + i, nine, one, bad.contains(i) ? new BigDecimal("11") : ten });
			entries.add(new Object[] { 1000000L + i, (long) i, 1, nine, one, ten });
		}
		DB.executeBatch(DBRoute.of("scm"), "insert into t_pm_purorderbill(fid,fbillno,ftotalamount,ftotaltaxamount,ftotalallamount) values(?,?,?,?,?)", heads);
		DB.executeBatch(DBRoute.of("scm"), "insert into t_pm_purorderbillentry(fentryid,fid,fseq,famount,ftaxamount,famountandtax) values(?,?,?,?,?,?)", entries);
	}

	@Test
	public void overHundredThousandBillsRunThroughAlgoX() {
		List<Integer> bad = Arrays.asList(7, 50000, 100005);
		orders(bad);
		DynamicObject entry = inspect("pm_purorderbill", SUM_QTY, null);

		assertEquals("C", entry.getString("entrystatus"));
		assertEquals((long) BILLS, ((Number) detail(entry).get("inspect_unit_totalnum")).longValue());
		assertEquals(3L, ((Number) detail(entry).get("inspect_unit_expnum")).longValue());
		List<String> found = new ArrayList<>();
		for (DynamicObject row : entry.getDynamicObjectCollection("subentryentity")) {
			assertEquals(row.getLong("objid"), row.getLong("objentryid"));
			assertEquals("pm_purorderbill", row.getString("objtypeid"));
			found.add(row.getString("bizuniquesympol"));
			assertTrue(row.getString("objdes").contains("单头价税合计与分录计量单位的价税合计不一致"));
		}
		found.sort(null);
		assertEquals(Arrays.asList("PO-100005", "PO-50000", "PO-7"), found);
	}
}
