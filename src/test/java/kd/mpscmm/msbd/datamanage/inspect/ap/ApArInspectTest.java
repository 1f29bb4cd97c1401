/*
 * Runs the payable and receivable inspection rules through the same plan path as real inspection
 * units and compares the anomaly rows they produce. Test data is written with single quotes and
 * converted before loading. apBill and arBill build a bill with one detail row and one plan row
 * from comma-separated amounts. found() and list() both sort, so results are compared regardless
 * of the order in which the rules report them.
 */
package kd.mpscmm.msbd.datamanage.inspect.ap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 应付、应收巡检规则（inspect/ap、inspect/ar）经计划任务执行。
 */
public class ApArInspectTest extends InspectTestBase {

	/**
	 * Package prefix of the payable rules; receivable rule names are derived from it by swapping
	 * ".ap." for ".ar.".
	 */
	private static final String AP = "kd.mpscmm.msbd.datamanage.inspect.ap.";

	/** 单引号写的 JSON */
	private static void data(String json) {
		// Every single quote becomes a double quote, so test values must not contain apostrophes.
		load(json.replace('\'', '"'));
	}

	/** 每条异常：单据编号 + 描述，排序 */
	private static List<String> found(DynamicObject logEntry) {
		List<String> found = new ArrayList<>();
		for (DynamicObject row : logEntry.getDynamicObjectCollection("subentryentity")) {
			// bizuniquesympol holds the bill number here, giving entries like "AP-1
			// <description>".
			found.add(row.getString("bizuniquesympol") + " " + row.getString("objdes"));
		}
		found.sort(null);
		return found;
	}

	private static List<String> list(String... items) {
		List<String> list = new ArrayList<>(Arrays.asList(items));
		list.sort(null);
		return list;
	}

	/** head: 应付, 已结, 未结；明细行、计划行各一行: 应付, 已锁, 未锁, 已结, 未结 */
	private static String apBill(String no, long org, String status, String head, String detail, String plan) {
		// Values are split by position: the head gives payable, settled, unsettled; detail and
		// plan each give payable, locked, unlocked, settled, unsettled. A list with fewer values
		// throws when an index is missing.
		String[] d = detail.split(","), p = plan.split(","), h = head.split(",");
		return "{'billno':'" + no + "','org':" + org + ",'settlestatus':'" + status + "','pricetaxtotal':" + h[0]
				+ ",'settleamount':" + h[1] + ",'unsettleamount':" + h[2]
				+ ",'detailentry':[{'e_pricetaxtotal':" + d[0] + ",'lockedamt':" + d[1] + ",'unlockamt':" + d[2]
				+ ",'settledamt':" + d[3] + ",'unsettleamt':" + d[4] + "}]"
				+ ",'planentity':[{'planpricetax':" + p[0] + ",'planlockedamt':" + p[1] + ",'unplanlockamt':" + p[2]
				+ ",'plansettledamt':" + p[3] + ",'unplansettleamt':" + p[4] + "}]}";
	}

	private static String arBill(String no, long org, String status, String head, String detail, String plan) {
		// Renames the payable fields to the receivable ones. The quotes around names keep, for
		// example, 'pricetaxtotal' from matching inside 'e_pricetaxtotal' and 'lockedamt' from
		// matching inside 'planlockedamt'.
		return apBill(no, org, status, head, detail, plan).replace("'pricetaxtotal'", "'recamount'")
				.replace("detailentry", "entry").replace("'e_pricetaxtotal'", "'e_recamount'")
				.replace("'lockedamt'", "'e_lockedamt'").replace("'unlockamt'", "'e_unlockamt'")
				.replace("'settledamt'", "'e_settledamt'").replace("'unsettleamt'", "'e_unsettleamt'");
	}

	/**
	 * Three organizations, so settle parameters can differ per bill's org.
	 */
	private static final String ORGS = "'bos_org':[{'id':1,'number':'o1'},{'id':2,'number':'o2'},{'id':3,'number':'o3'}]";

	@Test
	public void finApLockAndSettleBySettleParam() {
		// 组织1按明细结算、组织2按计划行结算、组织3无参数（默认明细）
		data("{" + ORGS + ",'bos_appparam':[{'appid':'+HKZHSKFXOX','viewtype':'10','org':1,'param':'ap_003','value':'1'},"
				+ "{'appid':'+HKZHSKFXOX','viewtype':'10','org':2,'param':'ap_003','value':'2'}],'ap_finapbill':["
				// 锁定金额不平：组织1报明细行，组织2报计划行
				+ apBill("AP-1", 1, "unsettle", "100,0,100", "100,30,60,0,100", "100,30,60,0,100") + ","
				+ apBill("AP-2", 2, "unsettle", "100,0,100", "100,30,60,0,100", "100,30,60,0,100") + ","
				// 单据头已结算大于应付；未结算超出 0.05 在容差内
				+ apBill("AP-3", 3, "settled", "100,150,100.05", "100,100,0,100,0", "100,100,0,100,0") + ","
				// 无误
				+ apBill("AP-4", 1, "unsettle", "-100,0,-100", "-100,-40,-60,0,-100", "-100,-40,-60,0,-100") + ","
				// 明细未结算合计与计划行不一致（方向相反）
				+ apBill("AP-5", 2, "unsettle", "100,0,100", "100,0,100,0,100", "100,0,100,200,-100") + "]}");
		// AP-1/AP-2: locked 30 + unlocked 60 = 90 against payable 100. AP-3: head settled 150 >
		// 100. AP-4: −40 + −60 = −100, same direction throughout. AP-5: plan settled 200 > 100,
		// plan unsettled −100 opposite to 100, and detail unsettled 100 against plan −100.
		DynamicObject entry = inspect("ap_finapbill", AP + "FinApLockAndSettleFieldCheckPlugin", null);
		assertEquals(list("AP-1 明细分录(未锁定金额+已锁定金额)不等于应付金额。",
				"AP-2 计划行分录(未锁定金额+已锁定金额)不等于应付金额。",
				"AP-3 单据头已结算金额须同应付金额方向一致且不能大于应付金额。",
				"AP-5 计划行分录未结算金额须同应付金额方向一致且不能大于应付金额。",
				"AP-5 计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。",
				"AP-5 计划行分录已结算金额须同应付金额方向一致且不能大于应付金额。",
				"AP-5 计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。",
				"AP-5 物料明细未结算金额合计与计划行未结算金额合计不一致。"), found(entry));
	}

	@Test
	public void finArLockAndSettleBySettleParam() {
		// Org 3's ar_003 row sits under a different appid than orgs 1 and 2, which is what the
		// AR-3 case exercises.
		data("{" + ORGS + ",'bos_appparam':[{'appid':'/BBRH+122=39','org':1,'param':'ar_003','value':'1'},"
				+ "{'appid':'/BBRH+122=39','org':2,'param':'ar_003','value':'2'},"
				+ "{'appid':'+HKZHSKFXOX','org':3,'param':'ar_003','value':'2'}],'ar_finarbill':["
				// 结算金额不平：组织1报明细行，组织2报计划行
				+ arBill("AR-1", 1, "unsettle", "100,0,100", "100,40,60,30,65", "100,40,60,30,65") + ","
				+ arBill("AR-2", 2, "unsettle", "100,0,100", "100,40,60,30,65", "100,40,60,30,65") + ","
				// 组织3只有应付应用下的参数：按默认的明细
				+ arBill("AR-3", 3, "unsettle", "100,0,100", "100,0,90,0,100", "100,0,90,0,100") + ","
				+ arBill("AR-4", 3, "settled", "100,0,-0.5", "100,100,0,100,0", "100,100,0,100,0") + "]}");
		// AR-1/AR-2: settled 30 + unsettled 65 = 95 against receivable 100. AR-3: locked 0 +
		// unlocked 90 = 90. AR-4: head unsettled −0.5 runs opposite to receivable 100.
		DynamicObject entry = inspect("ar_finarbill", AP.replace(".ap.", ".ar.") + "FinArLockAndSettleFieldCheckPlugin", null);
		assertEquals(list("AR-1 明细分录(未结算金额+已结算金额)不等于应收金额。",
				"AR-2 计划行分录(未结算金额+已结算金额)不等于应收金额。",
				"AR-3 明细分录(未锁定金额+已锁定金额)不等于应收金额。",
				"AR-4 单据头未结算金额须同应收金额方向一致且不能大于应收金额。"), found(entry));
	}

	@Test
	public void finApPremiumAgainstPremiumBills() {
		// Premium bills point to their source bill through sourcebillid = its id; only bills with
		// ispremium false are compared against them.
		data("{'ap_finapbill':[{'id':11,'billno':'S-1','ispremium':false,'premiumamt':10},"
				+ "{'id':12,'billno':'S-2','ispremium':false,'premiumamt':10},"
				+ "{'id':13,'billno':'S-3','ispremium':false,'premiumamt':5},"
				+ "{'id':21,'billno':'Q-1','ispremium':true,'sourcebillid':11,'pricetaxtotal':4},"
				+ "{'id':22,'billno':'Q-2','ispremium':true,'sourcebillid':11,'pricetaxtotal':6},"
				+ "{'id':23,'billno':'Q-3','ispremium':true,'sourcebillid':12,'pricetaxtotal':5}]}");
		// S-1 的质保金单合计 10 一致；S-2 只有 5；S-3 没有质保金单，不比较
		DynamicObject entry = inspect("ap_finapbill", AP + "FinApPremiumPlugin", null);
		assertEquals(list("S-2 财务应付单S-2的质保金金额与下游质保金单据应付金额汇总不一致。"), found(entry));
	}

	@Test
	public void payApplyAmounts() {
		// PA-1 stays clean: locked 45 ≤ approved 45 and paid 45 ≤ locked 45 on the first row.
		data("{'ap_payapply':[{'billno':'PA-1','applyamount':100,'approvalamount':90,'entry':["
				+ "{'e_applyamount':50,'e_approvedamt':45,'lockedamt':45,'e_paidamt':45},"
				// 核准合计 90.05，差额在 0.1 内
				+ "{'e_applyamount':50,'e_approvedamt':45.05,'lockedamt':45,'e_paidamt':0}]},"
				+ "{'billno':'PA-2','applyamount':100,'approvalamount':120,'entry':["
				+ "{'e_applyamount':60,'e_approvedamt':60,'lockedamt':70,'e_paidamt':0},"
				+ "{'e_applyamount':40,'e_approvedamt':40,'lockedamt':40,'e_paidamt':50}]}]}");
		// PA-2: head approval 120 > apply 100, entry approvals 60+40=100 against 120, locked 70 >
		// approved 60 on row 1, and paid 50 > locked 40 on row 2.
		DynamicObject entry = inspect("ap_payapply", AP + "PayApplyAmountCheckPlugin", null);
		assertEquals(list("PA-2 单据头核准金额须同申请金额方向一致且不能大于申请金额。",
				"PA-2 明细核准金额合计与单据头核准金额合计不一致。",
				"PA-2 明细分录已锁定金额须同核准金额方向一致且不能大于核准金额。",
				"PA-2 明细分录已付金额须同已锁定金额方向一致且不能大于已锁定金额。"), found(entry));
	}

	@Test
	public void arRevVerifyBySchemes() {
		// One write-off match row: scheme id, main bill id, assistant bill number and whether it
		// is already written off.
		String row = "{'mainentity':'ar_finarbill','scheme':%s,'mainbillid':%s,'asstbillno':'%s','writtenoff':%s}";
		data("{'ar_finarbill':[{'id':31,'billno':'R-1'},{'id':32,'billno':'R-2'},{'id':33,'billno':'R-3'}],"
				+ "'msc_writeoffmatch':[" + String.format(row, "1566721617332026368", 31, "RC-2", false) + ","
				+ String.format(row, "1808097013011606528", 31, "RC-1", false) + ","
				+ String.format(row, "1566721835913984000", 32, "RC-3", true) + ","
				+ String.format(row, "777", 33, "RC-4", false) + ","
				+ String.format(row, "888", 32, "RC-5", false) + "]}");
		// With no parameter, R-1's two open matches are reported together, shown as [RC-1, RC-2]
		// though RC-2 was loaded first. R-2's match is written off, and schemes 777 and 888 are
		// not counted. With "777,888" as the parameter, only those schemes count.
		String plugin = AP + "ArRevVerifyInspectPlugin";
		// 默认的六个核销方案
		assertEquals(list("R-1 财务应收单与收入确认单[RC-1, RC-2]存在自动核销关系，但未核销，请检查。"),
				found(inspect("ar_finarbill", plugin, null)));
		// 自定义参数指定的方案
		assertEquals(list("R-2 财务应收单与收入确认单[RC-5]存在自动核销关系，但未核销，请检查。",
				"R-3 财务应收单与收入确认单[RC-4]存在自动核销关系，但未核销，请检查。"),
				found(inspect("ar_finarbill", plugin, "[{\"val\":\"777,888\"}]")));
	}
}
