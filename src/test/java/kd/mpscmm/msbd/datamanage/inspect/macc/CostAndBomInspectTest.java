/*
 * Checks the cost-dimension rules on material cost info and standard price lists, and the
 * nested-BOM rule. found lists each anomaly as object id, business number and description in log
 * order, unsorted, so expected lists must follow that order. boms and NESTED are shared by
 * nestedBoms and lookLinkOpensNestedBomForm, where the index of a NESTED string picks the grid row
 * to click.
 */
package kd.mpscmm.msbd.datamanage.inspect.macc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 成本卷算维度（inspect/macc）与套娃BOM（inspect/fmm）的巡检经计划任务执行。
 */
public class CostAndBomInspectTest extends InspectTestBase {

	private static void data(String json) {
		load(json.replace('\'', '"'));
	}

	/** 每条异常：对象id 业务编号 描述 */
	private static List<String> found(DynamicObject logEntry) {
		List<String> found = new ArrayList<>();
		for (DynamicObject row : logEntry.getDynamicObjectCollection("subentryentity")) {
			found.add(row.getLong("objid") + " " + row.getString("bizuniquesympol") + " " + row.getString("objdes"));
		}
		return found;
	}

	/**
	 * The cost type and material names here appear verbatim in the expected messages.
	 */
	private static final String COSTING = "'cad_costtype':[{'id':9201,'number':'ct','name':'标准成本'}],"
			+ "'bd_material':[{'id':9211,'number':'m1','name':'螺丝'},{'id':9212,'number':'m2','name':'螺母'}]";

	@Test
	public void matCostInfoKeyCol() {
		data("{" + COSTING + ",'cad_matcostinfo':[{'id':9221,'costtype':9201,'material':9211,'keycolid':0},"
				+ "{'id':9222,'costtype':9201,'material':9212,'keycolid':77},{'id':9223,'costtype':9201,'material':9212,'keycolid':-1}]}");
		DynamicObject entry = inspect("cad_matcostinfo", "kd.mpscmm.msbd.datamanage.inspect.macc.MatCostInfoKeyColCheckPlugin", null);
		// keycolid 0 and -1 are both reported, while 9222 with 77 passes. The second field is the
		// material number.
		assertEquals(Arrays.asList("9221 m1 成本类型：标准成本，物料：螺丝，物料成本信息卷算维度数据为空。",
				"9223 m2 成本类型：标准成本，物料：螺母，物料成本信息卷算维度数据为空。"), found(entry));
	}

	@Test
	public void matPurPriceKeyCol() {
		data("{" + COSTING + ",'cad_matpurprice':[{'id':9231,'billno':'SP-1','costtype':9201,'material':9211,'keycolid':5},"
				+ "{'id':9232,'billno':'SP-2','costtype':9201,'material':9212,'keycolid':0}]}");
		DynamicObject entry = inspect("cad_matpurprice", "kd.mpscmm.msbd.datamanage.inspect.macc.MatPurPriceKeyColCheckPlugin", null);
		// keycolid 5 passes. Here the second field is the price list's billno rather than a
		// material number.
		assertEquals(Arrays.asList("9232 SP-2 成本类型：标准成本，物料：螺母，物料标准价目表卷算维度数据为空。"), found(entry));
	}

	/**
	 * A 下有 B、C，B 下有 A：A、B 两棵树套娃；C 不是。X 下 Y 与替代料 Z（替代方案7），Z 下有 X：X、Z 两棵树套娃。
	 */
	static void boms() {
		data("{'bd_material':[{'id':9241,'name':'A'},{'id':9242,'name':'B'},{'id':9243,'name':'C'},{'id':9244,'name':'D'},"
				+ "{'id':9245,'name':'X'},{'id':9246,'name':'Y'},{'id':9247,'name':'Z'}],'pdm_mftbom':["
				+ "{'number':'BOM-A','material':9241,'entry':[{'entrymaterial':9242},{'entrymaterial':9243}]},"
				+ "{'number':'BOM-B','material':9242,'entry':[{'entrymaterial':9244},{'entrymaterial':9241}]},"
				+ "{'number':'BOM-C','material':9243,'entry':[{'entrymaterial':9244}]},"
				+ "{'number':'BOM-X','material':9245,'entry':[{'entrymaterial':9246,'entryreplaceplan':7},{'entrymaterial':9247,'entryreplaceplan':7}]},"
				+ "{'number':'BOM-Z','material':9247,'entry':[{'entrymaterial':9245}]}]}");
	}

	/**
	 * Each string is objid, BOM number, then father, child and replacement plan. Rows sharing an
	 * objid form one loop, and each loop is listed twice, once starting from each of its BOMs: A–B
	 * as 1 and 2, X–Z as 3 and 4. X's row to Y joins its loop through plan 7, which it shares with
	 * Z. BOM-C has no loop and does not appear.
	 */
	static final List<String> NESTED = Arrays.asList("1 BOM-A A,B,0", "1 BOM-B B,A,0", "2 BOM-B B,A,0", "2 BOM-A A,B,0",
			"3 BOM-X X,Y,7", "3 BOM-X X,Z,7", "3 BOM-Z Z,X,0", "4 BOM-Z Z,X,0", "4 BOM-X X,Y,7", "4 BOM-X X,Z,7");

	@Test
	public void nestedBoms() {
		boms();
		DynamicObject entry = inspect("pdm_mftbom", "kd.mpscmm.msbd.datamanage.inspect.fmm.BOMCheckPlugin", null);
		// The unit is expected to finish with status C while still logging anomalies.
		assertEquals("C", entry.getString("entrystatus"));
		assertEquals(NESTED, found(entry));
	}

	/** 任务的第二个单元为套娃BOM：日志界面上点选该单元 BOM-X 的异常行“查看”，打开套娃BOM界面，带其所在BOM树的父、子、替代物料 */
	@Test
	public void lookLinkOpensNestedBomForm() {
		boms();
		// get(1) is the second unit, the BOM check. The first unit runs on purchase orders, none
		// of which are loaded.
		DynamicObject entry = runPlan(plan(unit("pm_purorderbill", "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin", null),
				unit("pdm_mftbom", "kd.mpscmm.msbd.datamanage.inspect.fmm.BOMCheckPlugin", null))).getDynamicObjectCollection("entryentity").get(1);
		// NESTED.indexOf gives 5 for the X,Z row. This selects the right grid row only while the
		// log shows its rows in NESTED's order.
		FormView log = openLog(entry);
		((EntryGrid) log.getControl("subentryentity")).entryRowClick(NESTED.indexOf("3 BOM-X X,Z,7"));
		log.invokeOperation("looklink");
		FormView nested = log.getLastShownForm();
		assertEquals("msplan_bom_nested", nested.getFormShowParameter().getFormId());
		assertEquals(ShowType.Modal, nested.getFormShowParameter().getOpenStyle().getShowType());
		List<Map<String, String>> list = nested.getFormShowParameter().getCustomParam("list");
		// BOM-X's two plan-7 rows merge into one entry, with Y as child and Z as alternative.
		// BOM-Z has no alternative, shown as "0". List equality here is order-sensitive.
		assertEquals(Arrays.asList(bom("BOM-X", "X", "Y", "Z"), bom("BOM-Z", "Z", "X", "0")), list);
	}

	/**
	 * The four keys must match those the form receives in its "list" parameter, or the map
	 * comparison fails.
	 */
	private static Map<String, String> bom(String number, String father, String child, String alternative) {
		Map<String, String> map = new HashMap<>();
		map.put("bomNumber", number);
		map.put("fatherMaterial", father);
		map.put("childMaterial", child);
		map.put("alternativeMaterial", alternative);
		return map;
	}
}
