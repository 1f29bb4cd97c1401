/*
 * Exercises the sales order inspection plugins over sm_salorder. Data comes from the shared
 * resource sm/salorder.json, from inline JSON, or from direct SQL updates. Each test reads the
 * plugin's messages, and the repair tests call fix and then read the corrected fields back with
 * QueryServiceHelper. The expected figures are the sums traced in each test's comments.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.testdata.DataLoader;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 销售订单规则（inspect/sm）：收款、预收、收入确认反写的比对与修复，汇率、含税单价的校验。
 * 数据 sm/salorder.json：收款单 D/A 状态、101 预收、收付/自身/应收核销的结算记录、收入确认单按单位精度进位。
 */
public class SalOrderInspectTest extends InspectTestBase {

	private static final String PKG = "kd.mpscmm.msbd.datamanage.inspect.sm.";

	/**
	 * Reloads the shared resource before each run, so every test using it starts from the same
	 * order 100 and its receipts, settlements and revenue confirmations.
	 */
	private static DynamicObject runOnOrders(String plugin) {
		DataLoader.loadResource("sm/salorder.json");
		return inspect("sm_salorder", PKG + plugin, null);
	}

	static BigDecimal value(String entity, String field, String idField, long id) {
		// Takes the first row matching idField = id; if no row matches, get(0) throws. field may
		// be an entry field, as in recplanentry.r_recamount, filtered by the entry id.
		return QueryServiceHelper.query(entity, field, new QFilter(idField, "=", id).toArray()).get(0).getBigDecimal(field);
	}

	@Test
	public void headRecAmount() {
		// 已预收 = 300（101 收款）+ 5（自身核销）+ 80（应收单被 101 收款核销）；已收再加 50（102 收款）- 20（收付核销），
		// 未审核收款 999 与辅助单据有核心单据的核销 7 不计
		DynamicObject entry = runOnOrders("SalOrderHeadRecAmountPlugin");
		// One message is expected because the order's stored received amount, 400, differs from
		// the computed 415.
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		assertTrue(msgs.get(0).startsWith("已收金额：400") && msgs.get(0).contains("415"), msgs.get(0));
		// fix must return a result, and it writes both head fields: received 385 + 50 - 20 = 415,
		// pre-received 300 + 5 + 80 = 385.
		assertNotNull(fix(entry));
		assertAmount("415", value("sm_salorder", "receiptamount", "id", 100L));
		assertAmount("385", value("sm_salorder", "prereceiptamount", "id", 100L));
	}

	@Test
	public void headRecAmountPlanSettle() {
		// 按约定方式（settleentry=2）核销的应收单：50 按分录金额 60:40 分给 SO-1（30）与 SO-2（20，已正确）
		DataLoader.loadResource("sm/salorder.json");
		// Passes already double-quoted JSON straight to the base load, on top of the shared
		// resource. AR bill 410 splits its 50 settlement by entry amounts 60:40, giving 30 to
		// order 100 and 20 to order 105.
		load("{\"sm_salorder\": [{\"id\": 105, \"billno\": \"SO-2\", \"customer\": 10, \"prereceiptamount\": 20, \"receiptamount\": 20,"
				+ " \"billentry\": [{\"id\": 106, \"entrysettleorg\": 1}]}],"
				+ " \"ar_finarbill\": [{\"id\": 410, \"billstatus\": \"C\", \"org\": 1, \"asstact\": 10, \"currency\": 20, \"recamount\": 100,"
				+ " \"entry\": [{\"id\": 4101, \"corebillid\": 100, \"corebillentryid\": 101, \"e_recamount\": 60},"
				+ " {\"id\": 4102, \"corebillid\": 105, \"corebillentryid\": 106, \"e_recamount\": 40}]}],"
				+ " \"ar_settlerecord\": [{\"id\": 504, \"settlerelation\": \"recsettle\", \"settleentry\": \"2\", \"mainbillid\": 410,"
				+ " \"totalsettleamt\": 50, \"entry\": [{\"settleamt\": 50, \"billid\": 203, \"billentryid\": 2031, \"e_billentity\": \"cas_recbill\"}]}]}");
		List<String> msgs = messages(inspect("sm_salorder", PKG + "SalOrderHeadRecAmountPlugin", null));
		assertEquals(1, msgs.size(), msgs.toString());
		// Order 100 gains the 30 share: pre-received 385 + 30 = 415 and received 415 + 30 = 445.
		// Order 105 already holds 20, so it adds no message.
		assertTrue(msgs.get(0).startsWith("已预收金额（385") && msgs.get(0).contains("（415") && msgs.get(0).contains("445"), msgs.get(0));
	}

	@Test
	public void planRecAmount() {
		// 收款计划行：300 + 50 - 20 + 5 = 335
		DynamicObject entry = runOnOrders("SalOrderPlanRecAmountPlugin");
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		// The plan row's stored 300 differs from the computed 335. Unlike the head check, the 80
		// from the AR bill settled by receipt 101 does not count here.
		assertTrue(msgs.get(0).startsWith("收款计划第1行已收金额：300") && msgs.get(0).contains("335"), msgs.get(0));
		// The finding is tied to the collection plan row with id 102, not just to the order.
		assertEquals(102L, entry.getDynamicObjectCollection("subentryentity").get(0).getLong("objentryid"));
		fix(entry);
		assertAmount("335", value("sm_salorder", "recplanentry.r_recamount", "recplanentry.id", 102L));
		// The repair also rewrites the unreceived remainder: 335 received plus 665 remaining is
		// 1000.
		assertAmount("665", value("sm_salorder", "recplanentry.r_unremainamount", "recplanentry.id", 102L));
	}

	@Test
	public void revCfmQtyAndAmount() {
		// 已确认：3 × 0.3333 = 0.9999 按基本单位精度 2 进位为 1.00；换算 1 kg = 1000 g；未确认与其他组织的单据不计
		DynamicObject entry = runOnOrders("SalOrderRevCfmQtyAndAmountPlugin");
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		String msg = msgs.get(0);
		// Only the confirmed base quantity is reported, so the stored confirmed amount and
		// quantity already match the computed values.
		assertTrue(msg.startsWith("第1行") && msg.contains("已确认基本数量（0.9999") && !msg.contains("已确认金额")
				&& !msg.contains("已确认数量"), msg);
		fix(entry);
		// Confirmed base quantity 3 × 0.3333 = 0.9999 is rounded up at precision 2 to 1.00.
		// Converted at 1 kg = 1000 g, the quantity becomes 1000, and the amount stays 90.
		assertAmount("1", value("sm_salorder", "billentry.confirmbaseqty", "billentry.id", 101L));
		assertAmount("1000", value("sm_salorder", "billentry.confirmqty", "billentry.id", 101L));
		assertAmount("90", value("sm_salorder", "billentry.confirmamount", "billentry.id", 101L));
	}

	@Test
	public void revCfmInternalCustomerOtherPartner() {
		// 内部客户：往来户不同的收入确认单不计，计算结果全为 0
		DataLoader.loadResource("sm/salorder.json");
		// Raw SQL on the scm route marks every customer as internal. It then moves confirmation
		// bill 600 to trading partner 11, so that bill no longer counts.
		DB.execute(DBRoute.of("scm"), "update t_bd_customer set finternal_company = 1");
		DB.execute(DBRoute.of("scm"), "update t_ar_revcfmbill set fasstact = 11 where fid = 600");
		String msg = messages(inspect("sm_salorder", PKG + "SalOrderRevCfmQtyAndAmountPlugin", null)).get(0);
		// With nothing counted, all three computed values are 0, so all three stored values (90,
		// 1000, 0.9999) are reported.
		assertTrue(msg.contains("已确认金额（90") && msg.contains("已确认数量（1000") && msg.contains("已确认基本数量（0.9999"), msg);
	}

	@Test
	public void exchangeRate() {
		// SO-110 has rate 1 and one currency, but tax 13 against local tax 12, so row 1 is
		// flagged. SO-120 has one currency with rate 2, so the header is flagged. SO-130 converts
		// between two currencies at rate 7 and is expected to pass, which gives two messages in
		// all.
		load("{\"bd_currency\": [{\"id\": 20, \"number\": \"CNY\"}, {\"id\": 21, \"number\": \"USD\"}],"
				+ " \"sm_salorder\": ["
				+ order(110, 20, 20, "1", "100, \"curamount\": 100, \"taxamount\": 13, \"curtaxamount\": 12, \"amountandtax\": 113, \"curamountandtax\": 113")
				+ "," + order(120, 20, 20, "2", "100, \"curamount\": 200")
				+ "," + order(130, 20, 21, "7", "100, \"curamount\": 1") + "]}");
		List<String> msgs = messages(inspect("sm_salorder", PKG + "SalOrderExchangeRatePlugin", null));
		assertEquals(2, msgs.size(), msgs.toString());
		assertTrue(msgs.contains("单据编号：SO-110,单据体行号：1税额到税额本位币存在汇率异常。"), msgs.toString());
		assertTrue(msgs.contains("单据编号：SO-120,存在如下问题：汇率数据异常。"), msgs.toString());
	}

	private static String order(long id, long currency, long settleCurrency, String rate, String amounts) {
		// amounts is spliced right after "amount": in the single entry. It must start with the
		// amount value and may add further entry fields, for example "100, \"curamount\": 200".
		return "{\"id\": " + id + ", \"billno\": \"SO-" + id + "\", \"currency\": " + currency + ", \"settlecurrency\": "
				+ settleCurrency + ", \"exchangerate\": " + rate + ", \"billentry\": [{\"amount\": " + amounts + "}]}";
	}

	@Test
	public void isHasTax() {
		// Tax rate is 13 on every row. SO-140 (tax included): row 2's 100 against 120 is flagged,
		// and row 3, a gift row (ispresent 1), is not. SO-150: rows 1 (112 against 113) and 2
		// (price-with-tax 0) are flagged, while row 3 (113) passes.
		load("{\"sm_salorder\": ["
				+ "{\"id\": 140, \"billno\": \"SO-140\", \"istax\": \"1\", \"billentry\": [" + row("0", "100", "113") + ","
				+ row("0", "100", "120") + "," + row("1", "1", "120") + "]},"
				+ "{\"id\": 150, \"billno\": \"SO-150\", \"istax\": \"0\", \"billentry\": [" + row("0", "100", "112") + ","
				+ row("0", "10", "0") + "," + row("0", "100", "113") + "]}]}");
		List<String> msgs = messages(inspect("sm_salorder", PKG + "SalOrderIsHasTaxPlugin", null));
		assertEquals(3, msgs.size(), msgs.toString());
		assertTrue(msgs.contains("单据编号：SO-140,单据体行号：2单价数据异常。"), msgs.toString());
		assertTrue(msgs.contains("单据编号：SO-150,单据体行号：1含税单价数据异常。"), msgs.toString());
		assertTrue(msgs.contains("单据编号：SO-150,单据体行号：2含税单价数据异常。"), msgs.toString());
	}

	private static String row(String isPresent, String price, String priceAndTax) {
		return "{\"ispresent\": \"" + isPresent + "\", \"price\": " + price + ", \"taxrate\": 13, \"priceandtax\": " + priceAndTax + "}";
	}
}
