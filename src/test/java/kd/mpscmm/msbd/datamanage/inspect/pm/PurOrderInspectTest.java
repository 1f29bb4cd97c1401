/*
 * Checks four purchase-order rules. paidAmountAgainstPaymentsAndSettlements and
 * payPlanAgainstPayments share the payments fixture and run the full cycle: inspect, expect one
 * anomaly on order 101, fix, reload, and re-inspect expecting none. The remaining tests load small
 * fixtures of their own and assert message text only. All fixtures are single-quoted JSON
 * converted by json.
 */
package kd.mpscmm.msbd.datamanage.inspect.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/** Rules on purchase orders (inspect/pm/purorder) and ApWriteBackScmcHelper's payment write-back. */
public class PurOrderInspectTest extends InspectTestBase {

	private static final String PKG = "kd.mpscmm.msbd.datamanage.inspect.pm.purorder.";

	private static String json(String s) {
		// Every single quote becomes a double quote, so a fixture value cannot contain an
		// apostrophe.
		return s.replace('\'', '"');
	}

	/**
	 * Order 101 (one row 1011, pay-plan rows 1021 and 1022) and order 102 (no payments, consistent).
	 * Payments on plan row 1021: P1 D 202 100, P2 F 50, P3 I 20, P4 B 30 (not paid);
	 * settlements: payself on P1 -20, payrecsettle on P2 -10 (head only), aparsettle of payable 301 +10,
	 * appaysettle of payable 301 by a 202 paid bill +5.
	 * Head: prepaid 100-20+5 = 85, paid 170-20-10+10+5 = 155. Plan row 1021: paid 170-20 = 150, joined 200-20 = 180.
	 */
	private void payments() {
		// Payment type 31 carries biztype 202 and is used by P1 and paid bill 501; the other
		// payments use type 32 with biztype 201. Order 102 and plan row 1022 have no payments and
		// stored values that agree, so neither is reported.
		load(json("{'bos_org':[{'id':1,'number':'O1'}], 'bd_supplier':[{'id':11,'number':'S1'}],"
				+ "'bd_currency':[{'id':21,'number':'CNY','amtprecision':2}],"
				+ "'cas_paymentbilltype':[{'id':31,'biztype':'202'},{'id':32,'biztype':'201'}],"
				+ "'pm_purorderbill':[{'id':101,'billno':'PO-A','billstatus':'C','supplier':11,'totalallamount':1000,"
				+ "  'paidpreallamount':0,'paidallamount':0,'billentry':[{'id':1011,'entrysettleorg':1,'qty':10,'amountandtax':1000}],"
				+ "  'purbillentry_pay':[{'id':1021,'joinpayamount':0,'paidamount':0},{'id':1022,'joinpayamount':0,'paidamount':0}]},"
				+ " {'id':102,'billno':'PO-B','billstatus':'C','supplier':11,'totalallamount':10,"
				+ "  'billentry':[{'id':1012,'entrysettleorg':1,'qty':1,'amountandtax':10}]}],"
				+ "'cas_paybill':["
				+ " {'id':201,'billstatus':'D','paymenttype':31,'entry':[{'id':2011,'e_corebillid':101,'e_corebillentryid':1021,'e_payableamt':100}]},"
				+ " {'id':202,'billstatus':'F','paymenttype':32,'entry':[{'id':2021,'e_corebillid':101,'e_corebillentryid':1021,'e_payableamt':50}]},"
				+ " {'id':203,'billstatus':'I','paymenttype':32,'entry':[{'id':2031,'e_corebillid':101,'e_corebillentryid':1021,'e_payableamt':20}]},"
				+ " {'id':204,'billstatus':'B','paymenttype':32,'entry':[{'id':2041,'e_corebillid':101,'e_corebillentryid':1021,'e_payableamt':30}]}],"
				+ "'ap_finapbill':[{'id':301,'billstatus':'C','org':1,'asstact':11,'currency':21,'pricetaxtotal':10,"
				+ "  'detailentry':[{'id':3011,'corebillid':101,'corebillentryid':1011,'e_pricetaxtotal':10}]}],"
				+ "'ap_paidbill':[{'id':501,'paymenttype':31,'entry':[{'id':5011}]}],"
				+ "'ap_settlerecord':["
				+ " {'id':401,'settlerelation':'payself','mainbillid':201,'mainbillentryid':2011,'totalsettleamt':20},"
				+ " {'id':402,'settlerelation':'payrecsettle','mainbillid':202,'mainbillentryid':2021,'totalsettleamt':10},"
				+ " {'id':403,'settlerelation':'aparsettle','settleentry':'1','mainbillid':301,'mainbillentryid':3011,'totalsettleamt':10,"
				+ "  'entry':[{'settleamt':10,'billid':0,'billentryid':0}]},"
				+ " {'id':404,'settlerelation':'appaysettle','settleentry':'1','mainbillid':301,'mainbillentryid':3011,'totalsettleamt':5,"
				+ "  'entry':[{'settleamt':5,'billid':501,'billentryid':5011,'e_billentity':'ap_paidbill'}]}]}"));
	}

	@Test
	public void paidAmountAgainstPaymentsAndSettlements() {
		payments();
		DynamicObject entry = inspect("pm_purorderbill", PKG + "PurOrderPaidAmountPlugin", null);
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		// Stored head amounts are 0, so the message must carry the computed 85 and 155.
		assertTrue(msgs.get(0).contains("85") && msgs.get(0).contains("155"), msgs.get(0));
		// Only order 101 is reported, because order 102 has no payments to disagree with.
		assertEquals(101L, entry.getDynamicObjectCollection("subentryentity").get(0).getLong("objid"));

		// Both head fields are expected among those fix writes.
		assertFixed(fix(entry), "paidpreallamount", "paidallamount");
		DynamicObject order = BusinessDataServiceHelper.loadSingle(101L, "pm_purorderbill");
		assertAmount("85", order.getBigDecimal("paidpreallamount"));
		assertAmount("155", order.getBigDecimal("paidallamount"));
		// Nothing is reported after fix, so the written 85 and 155 match what the rule computes.
		assertTrue(messages(inspect("pm_purorderbill", PKG + "PurOrderPaidAmountPlugin", null)).isEmpty());
	}

	/** A plan settlement (9) shared by the payable's rows 10:20; an internal supplier's payable to another party is left out. */
	@Test
	public void paidAmountFromPlanSettlementOfInternalSupplier() {
		// Payable 301 to internal supplier 12 has rows of 10 and 20. Settlement 403 names no row,
		// so its 9 splits 3 and 6 at 10:20, and both parts fall on order 101. Payable 302 goes to
		// party 99, so settlement 404's 100 is excluded and the computed paid amount stays 9.
		load(json("{'bos_org':[{'id':1,'number':'O1'}], 'bd_supplier':[{'id':12,'number':'S2','internal_company':1}],"
				+ "'bd_currency':[{'id':21,'number':'CNY','amtprecision':2}],"
				+ "'pm_purorderbill':[{'id':101,'billno':'PO-A','billstatus':'C','supplier':12,'totalallamount':30,"
				+ "  'billentry':[{'id':1011,'entrysettleorg':1,'qty':1},{'id':1012,'entrysettleorg':1,'qty':2}]}],"
				+ "'ap_finapbill':[{'id':301,'billstatus':'C','org':1,'asstact':12,'currency':21,'pricetaxtotal':30,'detailentry':["
				+ "  {'id':3011,'corebillid':101,'corebillentryid':1011,'e_pricetaxtotal':10},{'id':3012,'corebillid':101,'corebillentryid':1012,'e_pricetaxtotal':20}]},"
				+ " {'id':302,'billstatus':'C','org':1,'asstact':99,'currency':21,'pricetaxtotal':10,'detailentry':["
				+ "  {'id':3021,'corebillid':101,'corebillentryid':1011,'e_pricetaxtotal':10}]}],"
				+ "'ap_settlerecord':["
				+ " {'id':403,'settlerelation':'aparsettle','settleentry':'2','mainbillid':301,'totalsettleamt':9,'entry':[{'settleamt':9,'billid':0,'billentryid':0}]},"
				+ " {'id':404,'settlerelation':'aparsettle','settleentry':'1','mainbillid':302,'mainbillentryid':3021,'totalsettleamt':100,"
				+ "  'entry':[{'settleamt':100,'billid':0,'billentryid':0}]}]}"));
		List<String> msgs = messages(inspect("pm_purorderbill", PKG + "PurOrderPaidAmountPlugin", null));
		assertEquals(1, msgs.size(), msgs.toString());
		assertTrue(msgs.get(0).contains("计算出来的已付金额：9") && !msgs.get(0).contains("问题一"), msgs.get(0));
	}

	@Test
	public void payPlanAgainstPayments() {
		payments();
		DynamicObject entry = inspect("pm_purorderbill", PKG + "PurOrderPayPlanAmountPlugin", null);
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		// Stored plan values are 0, so the message must carry the computed joined 180 and paid
		// 150.
		assertTrue(msgs.get(0).contains("180") && msgs.get(0).contains("150"), msgs.get(0));
		// Plan row 1022 has no payments, so only row 1021 is reported.
		assertEquals(1021L, entry.getDynamicObjectCollection("subentryentity").get(0).getLong("objentryid"));

		assertFixed(fix(entry), "paidamount", "joinpayamount");
		// get(0) is plan row 1021, the row fix updated.
		DynamicObject row = BusinessDataServiceHelper.loadSingle(101L, "pm_purorderbill")
				.getDynamicObjectCollection("purbillentry_pay").get(0);
		assertAmount("180", row.getBigDecimal("joinpayamount"));
		assertAmount("150", row.getBigDecimal("paidamount"));
		assertTrue(messages(inspect("pm_purorderbill", PKG + "PurOrderPayPlanAmountPlugin", null)).isEmpty());
	}

	@Test
	public void accuracyDoubledAmounts() {
		// PO-A: the head's 200 equals 2 × 100, row 1's quantity 20 equals 2 × 10, and row 2's
		// amount 200 equals 2 × 100, so reaching exactly twice is reported. Row 1's 150 and row
		// 2's 5 stay below twice. PO-B sits one below each limit (199, 19, 199) and yields
		// nothing.
		load(json("{'pm_purorderbill':["
				+ " {'id':101,'billno':'PO-A','totalallamount':100,'paidallamount':200,'billentry':["
				+ "  {'id':1011,'qty':10,'payablepriceqty':20,'amountandtax':100,'payableamount':150},"
				+ "  {'id':1012,'qty':10,'payablepriceqty':5,'amountandtax':100,'payableamount':200}]},"
				+ " {'id':102,'billno':'PO-B','totalallamount':100,'paidallamount':199,'billentry':["
				+ "  {'id':1021,'qty':10,'payablepriceqty':19,'amountandtax':100,'payableamount':199}]}]}"));
		List<String> msgs = messages(inspect("pm_purorderbill", PKG + "PurOrderAccuracyPlugin", null));
		// Three messages: one for PO-A's head, one for row 1's quantity and one for row 2's
		// amount.
		assertEquals(3, msgs.size(), msgs.toString());
		assertTrue(msgs.contains("单据编号：PO-A,存在如下问题：单头累计付款金额大于等于价税合计的二倍。"), msgs.toString());
		assertTrue(msgs.contains("单据“PO-A”的行号“1”存在分录累计应付数量大于等于数量2倍的异常。"), msgs.toString());
		assertTrue(msgs.contains("单据“PO-A”的行号“2”存在分录累计应付款金额大于等于价税合计2倍的异常。"), msgs.toString());
	}

	@Test
	public void completenessEmptyBaseQtyAndLimits() {
		// Row 1 has base quantity 0 against quantity 5. Row 3 has both upper limits 0 while its
		// lower limits are set, and row 4 is complete. Row 2, with quantity 0 and no other fields,
		// is not reported.
		load(json("{'pm_purorderbill':[{'id':101,'billno':'PO-A','billentry':["
				+ " {'qty':5,'baseqty':0,'receivebaseqtydown':5,'receivebaseqtyup':5,'receiveqtydown':5,'receiveqtyup':5},"
				+ " {'qty':0},"
				+ " {'qty':5,'baseqty':5,'receivebaseqtydown':5,'receivebaseqtyup':0,'receiveqtydown':5,'receiveqtyup':0},"
				+ " {'qty':5,'baseqty':5,'receivebaseqtydown':5,'receivebaseqtyup':5,'receiveqtydown':5,'receiveqtyup':5}]}]}"));
		List<String> msgs = messages(inspect("pm_purorderbill", PKG + "PurOrderCompletenessPlugin", null));
		// Row 3 yields two separate messages, one for the base-quantity upper limit and one for
		// the quantity upper limit, so the count is 3.
		assertEquals(3, msgs.size(), msgs.toString());
		assertTrue(msgs.contains("单据“PO-A”的行号“1”存在基本数量为空。"), msgs.toString());
		assertTrue(msgs.contains("单据“PO-A”的行号“3”存在收货上限基本数量为空。"), msgs.toString());
		assertTrue(msgs.contains("单据“PO-A”的行号“3”存在收货上限数量为空。"), msgs.toString());
	}
}
