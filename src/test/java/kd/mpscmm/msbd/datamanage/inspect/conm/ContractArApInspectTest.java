/*
 * Runs four contract rules against the one data set in conm/contract_arap.json. Each test loads it
 * through run, checks the anomaly messages, calls fix, then queries the corrected fields back.
 * value and assertValues read single fields by id, and assertValues pairs a comma-separated field
 * list with the expected strings by position.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.testdata.DataLoader;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 合同规则：应收/应付数量与金额、已收/已付金额，数据 conm/contract_arap.json。
 * 合同行及关联订单行上已审核的应收/应付单汇总（含应收自身核销、单位换算），
 * 有订单的合同表头取已审核订单首行的已收/已付加合同上收付款单的未结算金额，收付款计划取收付款单减自身核销。
 */
public class ContractArApInspectTest extends InspectTestBase {

	private static final String PKG = "kd.mpscmm.msbd.datamanage.inspect.conm.";

	/**
	 * Reloads the resource on every call, so each test inspects the same stored values; plugin is
	 * a simple class name appended to PKG.
	 */
	private static DynamicObject run(String entity, String plugin) {
		DataLoader.loadResource("conm/contract_arap.json");
		return inspect(entity, PKG + plugin, null);
	}

	private static BigDecimal value(String entity, String field, String idField, long id) {
		// Only the first matching row is read. An id with no row makes get(0) throw, so every id
		// passed must exist in the resource.
		return QueryServiceHelper.query(entity, field, new QFilter(idField, "=", id).toArray()).get(0).getBigDecimal(field);
	}

	/**
	 * expected needs at least one string per field, in the same order. Fewer throws
	 * ArrayIndexOutOfBoundsException, and any extras are ignored.
	 */
	private static void assertValues(String entity, String idField, long id, String fields, String... expected) {
		String[] keys = fields.split(",");
		for (int i = 0; i < keys.length; i++) {
			BigDecimal actual = value(entity, keys[i], idField, id);
			// Uses compareTo rather than equals because BigDecimal.equals also compares scale and
			// would reject 4 against 4.00.
			assertEquals(0, new BigDecimal(expected[i]).compareTo(actual), keys[i] + ": " + expected[i] + " <> " + actual);
		}
	}

	@Test
	public void salContractArQtyAndAmount() {
		// 订单行：3 kg（换算 3000 g）、300 - 50（自身核销）；合同行本身：1 kg（1000 g）、100；未审核应收单不计
		DynamicObject entry = run("conm_salcontract", "SalContractArQtyAndAmountPlugin");
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		String msg = msgs.get(0);
		// Stored values are 5000 / 5 / 500. The computed quantity is 4000 = 3000 g from the order
		// row plus 1000 g on the contract row, the base quantity is 4, and the amount is 350 =
		// (300 - 50) + 100.
		assertTrue(msg.startsWith("第1行") && msg.contains("应收数量（5000") && msg.contains("4000")
				&& msg.contains("应收基本数量（5") && msg.contains("应收金额（500") && msg.contains("350"), msg);
		// The single anomaly points at contract row 701, which is the row read back after fix.
		assertEquals(701L, entry.getDynamicObjectCollection("subentryentity").get(0).getLong("objentryid"));
		fix(entry);
		assertValues("conm_salcontract", "billentry.id", 701L,
				"billentry.joinpriceqty,billentry.joinpricebaseqty,billentry.aramount", "4000", "4", "350");
	}

	@Test
	public void purContractApQtyAndAmount() {
		// 订单行上已审核应付单 2 kg、200；未审核的不计
		DynamicObject entry = run("conm_purcontract", "PurContractApQtyAndAmountPlugin");
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		// Stored 9 and 900 are compared with the audited payable's 2 and 200, which are the values
		// expected after fix.
		assertTrue(msgs.get(0).contains("应付数量（9") && msgs.get(0).contains("应付金额（900"), msgs.get(0));
		fix(entry);
		assertValues("conm_purcontract", "billentry.id", 801L,
				"billentry.payablepriceqty,billentry.payablebaseqty,billentry.payableamount", "2", "2", "200");
	}

	@Test
	public void salRecAmount() {
		// SC-700：订单已预收 100 + 收款单未结算 30；收款计划关联收款 40。SC-780（无订单）：已预收 60 正确
		DynamicObject entry = run("conm_salcontract", "SalRecAmountDmfPlugin");
		List<String> msgs = messages(entry);
		assertEquals(2, msgs.size(), msgs.toString());
		// Header: stored 0 against 100 + 30 = 130. Plan row 702: stored 0 against 40. SC-780 is
		// already correct, so exactly two messages arise.
		assertTrue(msgs.get(0).startsWith("单据头.已预收金额0") && msgs.get(0).contains("130"), msgs.toString());
		assertTrue(msgs.get(1).startsWith("收款计划第1行关联收款金额0") && msgs.get(1).contains("40"), msgs.toString());
		fix(entry);
		assertValues("conm_salcontract", "id", 700L, "prereceiptallamount,receiptallamount", "130", "180");
		assertValues("conm_salcontract", "payentry.id", 702L, "payentry.joinpayamount,payentry.paidamount", "40", "40");
	}

	@Test
	public void purPayAmount() {
		// 订单已预付 20、已付 70 + 付款单未结算 25；付款计划：40 - 10（自身核销）+ 未审核 5 只计关联付款
		DynamicObject entry = run("conm_purcontract", "PurPayAmountDmfPlugin");
		List<String> msgs = messages(entry);
		assertEquals(2, msgs.size(), msgs.toString());
		// Prepaid is 20 + 25 = 45 and paid is 70 + 25 = 95. On the plan, joined is 40 - 10 + 5 =
		// 35, while paid is 30 = 40 - 10 and leaves out the unaudited 5.
		assertTrue(msgs.get(0).startsWith("单据头.已预付金额0") && msgs.get(0).contains("45"), msgs.toString());
		assertTrue(msgs.get(1).startsWith("付款计划第1行关联付款金额0") && msgs.get(1).contains("35"), msgs.toString());
		fix(entry);
		assertValues("conm_purcontract", "id", 800L, "paidpreallamount,paidallamount", "45", "95");
		assertValues("conm_purcontract", "payentry.id", 802L, "payentry.joinpayamount,payentry.paidamount", "35", "30");
	}
}
