/*
 * Builds JSON fixtures of VMI ownership transfer bills, their settlement virtual bills
 * (purchase-in and material-out) and the botp links between entry rows, then loads them through
 * the test base. Each test runs one inspection plugin over pm_transferbill with inspect and
 * compares the sorted "bill id:message" pairs it logs. The first two tests cover whether the
 * settlement virtual bills exist and are audited. The last two tests cover the quantities along
 * the chain: upstream material-out, then transfer, then virtual bills.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm.vmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * VMI 物权转移单的巡检（下游结算虚单、数量）经计划任务执行。
 */
public class VmiTransferInspectTest extends InspectTestBase {

	/**
	 * Prefix that each test joins with a plugin's simple class name to give the fully qualified
	 * class passed to inspect.
	 */
	private static final String PKG = "kd.mpscmm.msbd.datamanage.inspect.pm.vmi.";
	/**
	 * MATOUT is both the virtual material-out entity and the srcbillform written on every transfer
	 * bill built here.
	 */
	private static final String TRANSFER = "pm_transferbill", PURIN = "im_purinbill", MATOUT = "im_materialreqoutbill";

	/**
	 * Expected texts must match the plugin's messages character for character, because the
	 * assertions compare whole strings.
	 */
	private static final String NOT_AUDIT = "物权转移单存在下游虚单不是已审核状态，请到“VMI采购结算>结算记录”中查看原因并重试。";
	private static final String NOT_EXIST = "物权转移单生成的结算虚单已不存在，请到“VMI采购结算>结算记录”中查看。";

	/** 物权转移单：id、是否内部交易、分录（id、基本数量、已结算基本数量、结算状态） */
	private static String transfer(long id, boolean inner, long entryId, int qty, int joinQty, String settle) {
		// Writes single-quoted JSON that load turns into double-quoted JSON. Every transfer has
		// exactly one entry, and its bill number is "T" plus the id, which is what the quantity
		// messages show (T112, T113). For example, transfer(113, false, 1131, 6, 2, "B") gives a
		// bill whose entry has baseqty 6, joinbaseqty 2 and settlestatus B.
		return "{'id':" + id + ",'billno':'T" + id + "','isintertransaction':" + inner + ",'srcbillform':'" + MATOUT
				+ "','billentry':[{'id':" + entryId + ",'baseqty':" + qty + ",'joinbaseqty':" + joinQty
				+ ",'settlestatus':'" + settle + "'}]}";
	}

	/** 一张单据（采购入库单或领料出库单）：id、状态、分录（id、基本数量） */
	private static String bill(long id, String status, long entryId, int qty) {
		// Bill numbers are "B" plus the id, and each bill gets a single entry carrying only its
		// base quantity.
		return "{'id':" + id + ",'billno':'B" + id + "','billstatus':'" + status + "','billentry':[{'id':" + entryId
				+ ",'baseqty':" + qty + "}]}";
	}

	/** 分录间的关联：源单行 -> 目标单行 */
	private static String link(String sEntity, long sBill, long sEntry, String tEntity, long tBill, long tEntry) {
		// stableid and ttableid are looked up from convert metadata for the billentry table of the
		// source and target entities. A link is written from source row to target row, so the
		// direction of the arguments matters.
		return "{'stableid':" + ConvertMetaServiceHelper.loadTableDefine(sEntity, "billentry").getTableId() + ",'sbillid':" + sBill
				+ ",'sentryid':" + sEntry + ",'ttableid':" + ConvertMetaServiceHelper.loadTableDefine(tEntity, "billentry").getTableId()
				+ ",'tbillid':" + tBill + ",'tentryid':" + tEntry + "}";
	}

	private static void load(String... parts) {
		// Joins the fragments into one document and turns every single quote into a double quote.
		// A text value in a fragment therefore cannot contain an apostrophe.
		InspectTestBase.load(String.join("", parts).replace('\'', '"'));
	}

	/** 各异常：单据id + 提示，排序 */
	private static List<String> found(DynamicObject logEntry) {
		List<String> list = new ArrayList<>();
		// Each subentry row of the log entry is one finding. objid is the bill id and objdes is
		// the message.
		for (DynamicObject row : logEntry.getDynamicObjectCollection("subentryentity")) {
			list.add(row.getString("objid") + ":" + row.getString("objdes"));
		}
		// Sorting makes the assertions independent of the order in which the plugin logs its
		// findings. All ids here have three digits, so text order matches numeric order.
		Collections.sort(list);
		return list;
	}

	@Test
	public void settleBillsMustExistInPairsAndBeAudited() {
		// Case by case: 101 has both virtual bills, each audited (C). 102 has only a purchase-in.
		// 103 has a material-out in status A. 104 is an internal trade whose purchase-in is in
		// status B. 105 and 106 have no links. 107 has only a material-out. 108 is an internal
		// trade with only an audited purchase-in.
		load("{'pm_transferbill':[", transfer(101, false, 1011, 1, 1, "C"), ",", transfer(102, false, 1021, 1, 1, "C"), ",",
				transfer(103, false, 1031, 1, 1, "C"), ",", transfer(104, true, 1041, 1, 1, "C"), ",",
				transfer(105, true, 1051, 1, 1, "C"), ",", transfer(106, false, 1061, 1, 1, "A"), ",",
				transfer(107, false, 1071, 1, 1, "C"), ",", transfer(108, true, 1081, 1, 1, "C"), "],",
				"'im_purinbill':[", bill(201, "C", 2011, 1), ",", bill(202, "C", 2021, 1), ",", bill(203, "C", 2031, 1), ",",
				bill(204, "B", 2041, 1), ",", bill(208, "C", 2081, 1), "],",
				"'im_materialreqoutbill':[", bill(301, "C", 3011, 1), ",", bill(303, "A", 3031, 1), ",", bill(307, "C", 3071, 1), "],",
				"'botp_link':[", link(TRANSFER, 101, 1011, PURIN, 201, 2011), ",", link(TRANSFER, 101, 1011, MATOUT, 301, 3011), ",",
				link(TRANSFER, 102, 1021, PURIN, 202, 2021), ",",
				link(TRANSFER, 103, 1031, PURIN, 203, 2031), ",", link(TRANSFER, 103, 1031, MATOUT, 303, 3031), ",",
				link(TRANSFER, 104, 1041, PURIN, 204, 2041), ",", link(TRANSFER, 107, 1071, MATOUT, 307, 3071), ",",
				link(TRANSFER, 108, 1081, PURIN, 208, 2081), "]}");

		// The message kinds differ by case: 102 and 107 get "only one kind generated", 103 and 104
		// get "not audited", and 105 and 106 get "no longer exists". 108 is not reported, so an
		// internal trade passes with a purchase-in alone.
		DynamicObject logEntry = inspect(TRANSFER, PKG + "VMISettleInspectPlugin", null);

		// 101 成对且已审核、108 内部交易且入库虚单已审核：不报；105、106 没有下游虚单
		assertEquals(Arrays.asList(
				"102:物权转移单只生成采购入库单虚单，请到“VMI采购结算>结算记录”中查看原因。",
				"103:" + NOT_AUDIT, "104:" + NOT_AUDIT, "105:" + NOT_EXIST, "106:" + NOT_EXIST,
				"107:物权转移单只生成领料出库单虚单，请到“VMI采购结算>结算记录”中查看原因。"), found(logEntry));
	}

	@Test
	public void transfersWithoutAnySettleBillAreReported() {
		// With no virtual bills and no links at all, the internal (105) and the non-internal (106)
		// transfer are both reported as missing their settlement bills.
		load("{'pm_transferbill':[", transfer(105, true, 1051, 1, 1, "C"), ",", transfer(106, false, 1061, 1, 1, "C"), "]}");

		DynamicObject logEntry = inspect(TRANSFER, PKG + "VMISettleInspectPlugin", null);

		assertEquals(Arrays.asList("105:" + NOT_EXIST, "106:" + NOT_EXIST), found(logEntry));
	}

	/** 上游领料出库单 401 的三行 10、5、6 推出转移单 111、112、113 */
	private static String[] chain() {
		// Returned as fragments that load concatenates. Upstream entries 4011, 4012 and 4013 (10,
		// 5 and 6) each link to the single entry of transfers 111, 112 and 113. Transfer 114 has
		// no upstream link.
		return new String[] {"{'im_materialreqoutbill':[{'id':401,'billno':'S401','billstatus':'C','billentry':[",
				"{'id':4011,'baseqty':10},{'id':4012,'baseqty':5},{'id':4013,'baseqty':6}]}],'botp_link':[",
				link(MATOUT, 401, 4011, TRANSFER, 111, 1111), ",", link(MATOUT, 401, 4012, TRANSFER, 112, 1121), ",",
				link(MATOUT, 401, 4013, TRANSFER, 113, 1131), "]}"};
	}

	@Test
	public void quantitiesAlongTheChain() {
		// The 112 upstream message can only appear if the second load adds to this chain data
		// rather than replacing it.
		load(chain());
		// Trace: 111 matches at 10 everywhere. 112 has upstream 5 against baseqty 4, and
		// purchase-in 3 against joinbaseqty 4, while material-out 4 agrees. 113 (status B) has
		// material-out 3 against joinbaseqty 2 and upstream 6 equal to 6. 114 (status A) has
		// material-out 5 against 7 but is expected to be skipped.
		load("{'pm_transferbill':[", transfer(111, false, 1111, 10, 10, "C"), ",", transfer(112, false, 1121, 4, 4, "C"), ",",
				transfer(113, false, 1131, 6, 2, "B"), ",", transfer(114, false, 1141, 7, 0, "A"), "],",
				"'im_purinbill':[", bill(211, "C", 2111, 10), ",", bill(212, "C", 2121, 3), "],",
				"'im_materialreqoutbill':[", bill(311, "C", 3111, 10), ",", bill(312, "C", 3121, 4), ",", bill(313, "C", 3131, 3), ",", bill(314, "C", 3141, 5), "],",
				"'botp_link':[", link(TRANSFER, 111, 1111, PURIN, 211, 2111), ",", link(TRANSFER, 111, 1111, MATOUT, 311, 3111), ",",
				link(TRANSFER, 112, 1121, PURIN, 212, 2121), ",", link(TRANSFER, 112, 1121, MATOUT, 312, 3121), ",",
				link(TRANSFER, 113, 1131, MATOUT, 313, 3131), ",", link(TRANSFER, 114, 1141, MATOUT, 314, 3141), "]}");

		DynamicObject logEntry = inspect(TRANSFER, PKG + "VMISettleQtyInspectPlugin", null);

		// 114 未结算：不比对；112：上游 5 对转移 4，入库虚单 3 对已结算 4；113（部分结算）：库存虚单 3 对已结算 2
		assertEquals(Arrays.asList(
				"112:物权转移单编号为【T112】的数量与上游消耗单据数量不相等。",
				"112:物权转移单编号为【T112】的数量与入库虚单单据数量不相等。",
				"113:物权转移单编号为【T113】的数量与库存虚单单据数量不相等。"), found(logEntry));
	}

	@Test
	public void partlySettledTransfersAloneAreCheckedAgainstTheirVirtualBills() {
		load(chain());
		// Only 113 and its material-out bill are added to the chain. This shows a partly settled
		// transfer is checked even when no fully settled transfer is present.
		load("{'pm_transferbill':[", transfer(113, false, 1131, 6, 2, "B"), "],",
				"'im_materialreqoutbill':[", bill(313, "C", 3131, 3), "],",
				"'botp_link':[", link(TRANSFER, 113, 1131, MATOUT, 313, 3131), "]}");

		DynamicObject logEntry = inspect(TRANSFER, PKG + "VMISettleQtyInspectPlugin", null);

		assertEquals(Collections.singletonList("113:物权转移单编号为【T113】的数量与库存虚单单据数量不相等。"), found(logEntry));
	}
}
