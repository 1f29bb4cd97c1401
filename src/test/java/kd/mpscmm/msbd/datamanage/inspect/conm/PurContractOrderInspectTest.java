/*
 * Checks four purchase-contract rules, with inline fixtures written in single quotes and passed
 * through json before load. Three rules share contractsAndOrders and inspectFixAgain, which load
 * the data, inspect, and expect exactly one anomaly on contract 601. The helper then fixes,
 * re-inspects expecting none, and reloads 601 so each test can assert the written fields.
 * noContractWithoutOrderControl and taxPricesOfNonGiftRows load their own smaller data and check
 * messages only.
 */
package kd.mpscmm.msbd.datamanage.inspect.conm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/** Rules on contracts: tax prices, ordered and joined quantities, ordered amount. */
public class PurContractOrderInspectTest extends InspectTestBase {

	private static final String PKG = "kd.mpscmm.msbd.datamanage.inspect.conm.";

	private static String json(String s) {
		// Every single quote becomes a double quote, so a fixture value cannot contain an
		// apostrophe.
		return s.replace('\'', '"');
	}

	/**
	 * Contract 601 (org 1, parameter on): row 6011 in boxes (1 box = 10 pcs), row 6012 in pcs (right as stored);
	 * contract 602 (org 2, parameter off) is never inspected by rules 2-4.
	 * Orders on 6011: 701 audited 2 box / 20 pcs, 702 audited 30 pcs (= 3 box), 703 saved 1 box / 10 pcs;
	 * on 6012: 702 audited 5 pcs. Ordered 6011: 5 / 50, joined 6 / 60; amount of 601: 200+300+50 = 550.
	 */
	private void contractsAndOrders() {
		// Holds the fields shared by each order row linked to contract 601. It ends in a comma and
		// is spliced in right after a row's opening brace, ahead of that row's own fields.
		String ord = "'conbillentity':'conm_purcontract','conbillid':601,";
		load(json("{'bos_org':[{'id':1,'number':'O1'},{'id':2,'number':'O2'}],"
				+ "'bos_devportal_bizapp':[{'id':'conmapp','number':'conm'}],"
				+ "'bos_appparam':[{'appid':'conmapp','viewtype':'15','org':1,'param':'fpurorderctrl','value':'true'},"
				+ " {'appid':'conmapp','viewtype':'15','org':2,'param':'fpurorderctrl','value':'false'}],"
				+ "'bd_measureunits':[{'id':41,'number':'PCS','precision':2},{'id':42,'number':'BOX','precision':2}],"
				+ "'bd_material':[{'id':51,'number':'M1','masterid':51}],"
				+ "'bd_measureunitconv':[{'material':51,'srcmuid':42,'desmuid':41,'numerator':10,'denominator':1}],"
				+ "'conm_purcontract':["
				+ " {'id':601,'billno':'K1','billstatus':'C','org':1,'orderallamount':0,'billentry':["
				+ "  {'id':6011,'material':51,'unit':42,'baseunit':41,'orderqty':0,'orderbaseqty':0,'joinorderqty':0,'joinorderbaseqty':0},"
				+ "  {'id':6012,'material':51,'unit':41,'baseunit':41,'orderqty':5,'orderbaseqty':5,'joinorderqty':5,'joinorderbaseqty':5}]},"
				+ " {'id':602,'billno':'K2','billstatus':'C','org':2,'orderallamount':0,'billentry':["
				+ "  {'id':6021,'material':51,'unit':41,'baseunit':41}]}],"
				+ "'pm_purorderbill':["
				+ " {'id':701,'billno':'PO1','billstatus':'C','billentry':[{" + ord + "'conbillentryid':6011,'qty':2,'unit':42,'baseqty':20,'baseunit':41,'amountandtax':200}]},"
				+ " {'id':702,'billno':'PO2','billstatus':'C','billentry':[{" + ord + "'conbillentryid':6011,'qty':30,'unit':41,'baseqty':30,'baseunit':41,'amountandtax':300},"
				+ "  {" + ord + "'conbillentryid':6012,'qty':5,'unit':41,'baseqty':5,'baseunit':41,'amountandtax':50}]},"
				+ " {'id':703,'billno':'PO3','billstatus':'A','billentry':[{" + ord + "'conbillentryid':6011,'qty':1,'unit':42,'baseqty':10,'baseunit':41,'amountandtax':100}]},"
				+ " {'id':704,'billno':'PO4','billstatus':'C','billentry':[{'conbillentity':'conm_purcontract','conbillid':602,'conbillentryid':6021,"
				+ "  'qty':1,'unit':41,'baseqty':1,'baseunit':41,'amountandtax':10}]}]}"));
	}

	/** Inspects with the rule, checks the one anomaly of contract 601 (row 6011 unless header), fixes, re-inspects. */
	private DynamicObject inspectFixAgain(String plugin, String msgStart, Long entryId, String... fixedKeys) {
		contractsAndOrders();
		// The inspection reads what contractsAndOrders loaded: contracts, orders, the box-to-pcs
		// conversion and the per-org parameter. It must therefore run after that load.
		DynamicObject entry = inspect("conm_purcontract", PKG + plugin, null);
		List<String> msgs = messages(entry);
		assertEquals(1, msgs.size(), msgs.toString());
		assertTrue(msgs.get(0).startsWith(msgStart), msgs.get(0));
		// Only the first anomaly row is examined; the size check above makes it the only one.
		DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").get(0);
		assertEquals(601L, sub.getLong("objid"));
		// Header-level rules such as the ordered amount pass null, because their anomaly has no
		// row to compare.
		if (entryId != null) {
			assertEquals(entryId.longValue(), sub.getLong("objentryid"));
		}
		// assertFixed is given the field keys the rule is expected to write.
		assertFixed(fix(entry), fixedKeys);
		// An empty second inspection shows that fix stored the same values the rule computes.
		assertTrue(messages(inspect("conm_purcontract", PKG + plugin, null)).isEmpty());
		return BusinessDataServiceHelper.loadSingle(601L, "conm_purcontract");
	}

	@Test
	public void orderedQtyFromAuditedOrders() {
		// Row 6011 is first in billentry. Row 6012 already stores 5 / 5, which matches its order,
		// so it is not reported.
		DynamicObject row = inspectFixAgain("PurContractOrderQtyPlugin", "物料明细第1行，已订货数量", 6011L, "orderqty", "orderbaseqty")
				.getDynamicObjectCollection("billentry").get(0);
		// 2 box from 701 plus 30 pcs from 702 at 10 pcs per box gives 5 box. Order 703, saved with
		// status A, is excluded.
		assertAmount("5", row.getBigDecimal("orderqty"));
		assertAmount("50", row.getBigDecimal("orderbaseqty"));
	}

	@Test
	public void joinedQtyFromAllOrders() {
		DynamicObject row = inspectFixAgain("PurContractJoinOrderQtyPlugin", "物料明细第1行，关联订货数量", 6011L, "joinorderqty", "joinorderbaseqty")
				.getDynamicObjectCollection("billentry").get(0);
		// The joined quantity also counts saved order 703: 5 + 1 = 6 box and 50 + 10 = 60 pcs.
		assertAmount("6", row.getBigDecimal("joinorderqty"));
		assertAmount("60", row.getBigDecimal("joinorderbaseqty"));
	}

	@Test
	public void orderedAmountFromAuditedOrders() {
		DynamicObject bill = inspectFixAgain("PurContractOrderAmountPlugin", "已订货金额", null, "orderallamount");
		// Saved order 703's 100 is left out of 550, and so is order 704's 10, which belongs to
		// contract 602.
		assertAmount("550", bill.getBigDecimal("orderallamount"));
	}

	@Test
	public void noContractWithoutOrderControl() {
		// Contract 602 stores 0 while audited order 704 carries quantity 1 and amount 10. All
		// three rules stay silent only because org 2's parameter is false.
		load(json("{'bos_devportal_bizapp':[{'id':'conmapp','number':'conm'}],"
				+ "'bos_appparam':[{'appid':'conmapp','viewtype':'15','org':2,'param':'fpurorderctrl','value':'false'}],"
				+ "'conm_purcontract':[{'id':602,'billno':'K2','billstatus':'C','org':2,'orderallamount':0,'billentry':[{'id':6021,'unit':41,'baseunit':41}]}],"
				+ "'pm_purorderbill':[{'id':704,'billno':'PO4','billstatus':'C','billentry':[{'conbillentity':'conm_purcontract','conbillid':602,"
				+ "'conbillentryid':6021,'qty':1,'unit':41,'baseqty':1,'baseunit':41,'amountandtax':10}]}]}"));
		// Each rule is inspected separately against the same loaded data, and the plugin name is
		// included in the failure text.
		for (String plugin : new String[] { "PurContractOrderQtyPlugin", "PurContractJoinOrderQtyPlugin", "PurContractOrderAmountPlugin" }) {
			List<String> msgs = messages(inspect("conm_purcontract", PKG + plugin, null));
			assertTrue(msgs.isEmpty(), plugin + msgs);
		}
	}

	@Test
	public void taxPricesOfNonGiftRows() {
		// A consistent row: price 100 at tax rate 13 gives 100 × 1.13 = 113.
		String ok = "'price':100,'taxrate':13,'priceandtax':113";
		// K5 (istax 1): row 2 has price 90 instead of 113 / 1.13 = 100, row 4 has price 0, and row
		// 3 is a gift that is skipped despite its price of 1. K6 (istax 0): row 2 has tax price 0
		// and row 3 has 112 instead of 113.
		load(json("{'conm_purcontract':["
				+ " {'id':601,'billno':'K5','istax':'1','billentry':[{'ispresent':'0'," + ok + "},"
				+ "  {'ispresent':'0','price':90,'taxrate':13,'priceandtax':113},{'ispresent':'1','price':1,'taxrate':13,'priceandtax':113},"
				+ "  {'ispresent':'0','price':0,'taxrate':13,'priceandtax':113}]},"
				+ " {'id':602,'billno':'K6','istax':'0','billentry':[{'ispresent':'0'," + ok + "},"
				+ "  {'ispresent':'0','price':100,'taxrate':13,'priceandtax':0},{'ispresent':'0','price':100,'taxrate':13,'priceandtax':112}]}]}"));
		List<String> msgs = messages(inspect("conm_purcontract", PKG + "ContractOrderIsHasTaxPlugin", null));
		// With istax on, the unit price is reported, and with istax off, the tax-inclusive price;
		// row numbers count from 1.
		assertEquals(4, msgs.size(), msgs.toString());
		assertTrue(msgs.contains("单据编号：K5,单据体行号：2单价数据异常。"), msgs.toString());
		assertTrue(msgs.contains("单据编号：K5,单据体行号：4单价数据异常。"), msgs.toString());
		assertTrue(msgs.contains("单据编号：K6,单据体行号：2含税单价数据异常。"), msgs.toString());
		assertTrue(msgs.contains("单据编号：K6,单据体行号：3含税单价数据异常。"), msgs.toString());
	}
}
