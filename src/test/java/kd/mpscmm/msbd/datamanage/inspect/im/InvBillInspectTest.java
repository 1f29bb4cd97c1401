/*
 * Checks two inventory-bill rules on purchase receipts. Each test loads single-quoted JSON through
 * loadQuoted, inspects im_purinbill with one plugin, and compares the anomalies as sorted "bill
 * number:description" strings built by found. Sorting keeps the expected lists independent of the
 * order in which the rule reports.
 */
package kd.mpscmm.msbd.datamanage.inspect.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 库存单据的巡检（库存状态与类型、组织间结算虚单）经计划任务执行，以采购入库单为例。
 */
public class InvBillInspectTest extends InspectTestBase {

	private static final String PKG = "kd.mpscmm.msbd.datamanage.inspect.im.";

	private static void loadQuoted(String json) {
		load(json.replace('\'', '"'));
	}

	/** 各异常：单据编号 + 提示，排序 */
	private static List<String> found(DynamicObject logEntry) {
		List<String> list = new ArrayList<>();
		for (DynamicObject row : logEntry.getDynamicObjectCollection("subentryentity")) {
			list.add(row.getString("bizuniquesympol") + ":" + row.getString("objdes"));
		}
		// Plain string order, so BOTH1 sorts before IN1 and IN1 before OUT1.
		Collections.sort(list);
		return list;
	}

	@Test
	public void entriesNeedTheStatusAndTypeOfTheirSchemesDirections() {
		// 库存事务：501 入库，502 出库，503 入库与出库，504 未设方向，509 已删除
		loadQuoted("{'im_invscheme':[{'id':501,'transceiver':'0'},{'id':502,'transceiver':'1'},{'id':503,'transceiver':'2'},{'id':504}],"
				+ "'bd_invstatus':[{'id':601}],'bd_invtype':[{'id':701}],'im_purinbill':["
				+ "{'billno':'IN1','invscheme':501,'billentry':[{'invstatus':601,'invtype':701},{'invtype':701,'outinvstatus':601}]},"
				+ "{'billno':'OUT1','invscheme':502,'billentry':[{'outinvstatus':601},{'outinvstatus':601,'outinvtype':701}]},"
				+ "{'billno':'BOTH1','invscheme':503,'billentry':[{'invstatus':601,'invtype':701,'outinvstatus':601,'outinvtype':701},{}]},"
				+ "{'billno':'NONE1','invscheme':504,'billentry':[{}]},{'billno':'GONE1','invscheme':509,'billentry':[{}]}]}");

		DynamicObject logEntry = inspect("im_purinbill", PKG + "InvStatusAndTypePlugin", null);

		String in = "分录“库存事务”的入库方向设置开启，入库库存", out = "分录“库存事务”的出库方向设置开启，出库库存";
		// BOTH1's empty row 2 under direction 2 yields four messages. IN1 row 2 lacks the inbound
		// status, and OUT1 row 1 lacks the outbound type. NONE1 has no direction and GONE1 points
		// at scheme 509, which is not loaded, so neither is reported.
		assertEquals(Arrays.asList(
				"BOTH1:第2行" + in + "状态不能为空。", "BOTH1:第2行" + in + "类型不能为空。",
				"BOTH1:第2行" + out + "状态不能为空。", "BOTH1:第2行" + out + "类型不能为空。",
				"IN1:第2行" + in + "状态不能为空。", "OUT1:第1行" + out + "类型不能为空。"), found(logEntry));
	}

	@Test
	public void billsThatFailedOrLackInterOrgSettlement() {
		loadQuoted("{'im_purinbill':[{'id':901,'billno':'P901','billentry':[{}]},{'id':902,'billno':'P902','billentry':[{},{}]},"
				+ "{'id':903,'billno':'P903','billentry':[{}]},{'id':904,'billno':'P904','billentry':[{}]}],"
				+ "'ism_settlestatus':[{'billentity':'im_purinbill','billid':901,'settlestatus':'settled'},"
				+ "{'billentity':'im_purinbill','billid':902,'settlestatus':'settlefail'},"
				+ "{'billentity':'im_purinbill','billid':903,'settlestatus':'nosettle'},"
				+ "{'billentity':'im_saloutbill','billid':904,'settlestatus':'settlefail'}]}");

		DynamicObject logEntry = inspect("im_purinbill", PKG + "InvVirtualBillPlugin", null);

		// 901 is settled, and 904's failed status is recorded for im_saloutbill, so neither is
		// reported. 902 is reported once even though it has two rows.
		assertEquals(Arrays.asList("P902:单据执行组织间结算失败，请检查。", "P903:符合组织间结算判定但未生成虚单，请检查。"),
				found(logEntry));
	}
}
