/*
 * Runs the base-unit rule, which checks entry unit, quantity, base unit and base quantity against
 * the unit conversions, through the plan path. It also runs the repair step on the inspection
 * result. data() loads units, two materials, their conversions and one order whose nine rows each
 * set up one kind of case. The custom parameter is a JSON list holding one "val" string that is
 * itself JSON, naming the fields to read. Repair tests then reload the stored bills to confirm the
 * written values.
 */
package kd.mpscmm.msbd.datamanage.inspect.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 基本计量单位与数量的巡检（BaseUnitInspectPlugin）经计划任务执行，及其修复。
 */
public class BaseUnitInspectTest extends InspectTestBase {

	private static final String PLUGIN = "kd.mpscmm.msbd.datamanage.inspect.common.BaseUnitInspectPlugin";

	// 单位：个(精度0) 箱 升 袋；千克(精度2，舍位)。换算缓存跨测试保留，各测试用同一份换算数据
	private static final long PCS = 9101, BOX = 9102, KG = 9103, BAG = 9104, LTR = 9105, M1 = 9111, M2 = 9112;

	/** 物料 M1 基本单位个，1箱=12个；M2 基本单位千克，1千克=3袋（只录反向换算） */
	private static void data() {
		// Rows by sequence: 1) 2 box = 24 ok; 2) 2 box ≠ 20; 3) litre has no conversion; 4) 5 pcs
		// ≠ 4; 5) no base unit; 6) base qty 0; 7) 2 bag = 2/3 kg cut to 0.66 ok; 8) 0.67
		// mismatches; 9) no base unit and base qty 0.
		load(("{'bd_measureunits':[{'id':9101,'number':'pcs','name':'个','precision':0,'precisionaccount':'1'},"
				+ "{'id':9102,'number':'box','name':'箱'},{'id':9103,'number':'kg','name':'千克','precision':2,'precisionaccount':'2'},"
				+ "{'id':9104,'number':'bag','name':'袋'},{'id':9105,'number':'l','name':'升'}],"
				+ "'bd_material':[{'id':9111,'number':'m1','name':'螺丝','masterid':9111,'baseunit':9101},"
				+ "{'id':9112,'number':'m2','name':'面粉','masterid':9112,'baseunit':9103}],"
				+ "'bd_measureunitconv':[{'material':9111,'srcmuid':9102,'desmuid':9101,'numerator':12,'denominator':1},"
				+ "{'material':9112,'srcmuid':9103,'desmuid':9104,'numerator':3,'denominator':1}],"
				+ "'pm_purorderbill':[{'billno':'PO-1','billentry':["
				+ row(M1, BOX, "2", PCS, "24") + "," + row(M1, BOX, "2", PCS, "20") + "," + row(M1, LTR, "1", PCS, "1") + ","
				+ row(M1, PCS, "5", PCS, "4") + "," + row(M1, BOX, "1", 0, "12") + "," + row(M1, BOX, "1", PCS, "0") + ","
				+ row(M2, BAG, "2", KG, "0.66") + "," + row(M2, BAG, "2", KG, "0.67") + "," + row(M2, BAG, "3", 0, "0")
				+ "]}]}").replace('\'', '"'));
	}

	private static String row(long material, long unit, String qty, long baseUnit, String baseQty) {
		// A baseUnit of 0 leaves the field out entirely, which produces the empty-base-unit rows.
		return "{'material':" + material + ",'unit':" + unit + ",'qty':" + qty
				+ (baseUnit == 0 ? "" : ",'baseunit':" + baseUnit) + ",'baseqty':" + baseQty + "}";
	}

	/**
	 * Row 9 yields two messages, base unit first, then base quantity.
	 */
	private static final List<String> EXPECTED = Arrays.asList(
			msg(2, "存在计量单位数量与基本计量单位数量转换与当前数据不一致。"),
			msg(3, "存在计量单位与基本计量单位无转换关系。"),
			msg(4, "存在计量单位数量与基本计量单位数量转换与当前数据不一致。"),
			msg(5, "存在基本计量单位为空。"), msg(6, "存在基本数量为空。"),
			msg(8, "存在计量单位数量与基本计量单位数量转换与当前数据不一致。"),
			msg(9, "存在基本计量单位为空。"), msg(9, "存在基本数量为空。"));

	private static String msg(int seq, String text) {
		return "单据“PO-1”的行号“" + seq + "”" + text;
	}

	/** 自定义参数：[{"val": "<BaseUnitInfo JSON>"}] */
	private static String param(String... keyValues) {
		// Insertion order is kept so the field names serialize in the order given.
		Map<String, String> info = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			info.put(keyValues[i], keyValues[i + 1]);
		}
		// The field map is serialized once into the "val" string, then the list holding it is
		// serialized again.
		return JSON.toJSONString(Collections.singletonList(Collections.singletonMap("val", JSON.toJSONString(info))));
	}

	@Test
	public void eachKindOfAnomaly() {
		data();
		DynamicObject entry = inspect("pm_purorderbill", PLUGIN, null);
		assertEquals("C", entry.getString("entrystatus"));
		assertEquals(EXPECTED, messages(entry));
		// The first anomaly row carries the bill number as its unique symbol.
		assertEquals("PO-1", entry.getDynamicObjectCollection("subentryentity").get(0).getString("bizuniquesympol"));
	}

	@Test
	public void customParameterNamesTheFields() {
		data();
		DynamicObject entry = inspect("pm_purorderbill", PLUGIN, param("billno", "billno", "billentry", "billentry",
				"material", "material", "masterid", "masterid", "unit", "unit", "qty", "qty",
				"baseunit", "baseunit", "baseqty", "baseqty"));
		assertEquals(EXPECTED, messages(entry));
		// 不给主物料字段时按物料本身换算
		entry = inspect("pm_purorderbill", PLUGIN, param("billno", "billno", "billentry", "billentry",
				"material", "material", "unit", "unit", "qty", "qty", "baseunit", "baseunit", "baseqty", "baseqty"));
		assertEquals(EXPECTED, messages(entry));
	}

	@Test
	public void customParameterMissingANameIsRefused() {
		data();
		// An empty name for baseqty is treated as missing: the entry gets status "B" with the
		// message in its stack-trace text instead of anomaly rows.
		DynamicObject entry = inspect("pm_purorderbill", PLUGIN, param("billno", "billno", "billentry", "billentry",
				"material", "material", "unit", "unit", "qty", "qty", "baseunit", "baseunit", "baseqty", ""));
		assertEquals("B", entry.getString("entrystatus"));
		assertTrue(entry.getString("excpstacktrace_tag").contains("自定义参数缺少必要的参数。请核实。"));
	}

	/** 修复：基本数量按换算补齐（按基本单位精度），空的基本单位取主物料的基本单位；保存单据并写修复日志 */
	@Test
	public void fixFillsBaseQtyAndBaseUnit() {
		data();
		// Repair log: row 5 takes material M1's base unit 9101; row 6 gets 1 box × 12 = 12; row 9
		// gets 3 bag ÷ 3 = 1 kg at precision 2, hence "1.00", plus base unit 9103.
		DynamicObject fixLog = fix(inspect("pm_purorderbill", PLUGIN, null));
		List<String> fixed = new ArrayList<>();
		for (DynamicObject row : fixLog.getDynamicObjectCollection("entryentity")) {
			fixed.add(row.getString("billno") + " " + row.getInt("billseq") + " " + row.getString("fieldkey") + " "
					+ row.getString("fieldname") + " " + row.getString("beforevalue") + "->" + row.getString("aftervalue"));
		}
		assertEquals(Arrays.asList("PO-1 5 baseunit 基本单位 0->9101(pcs_个)", "PO-1 6 baseqty 基本数量 0->12",
				"PO-1 9 baseqty 基本数量 0->1.00", "PO-1 9 baseunit 基本单位 0->9103(kg_千克)"), fixed);

		DynamicObject bill = BusinessDataServiceHelper.load("pm_purorderbill", "id", null)[0];
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
		// Entries are zero-based, so index 4 is sequence 5; compareTo is used because stored
		// scales such as 1.00 and 1 differ.
		assertEquals(PCS, rows.get(4).getDynamicObject("baseunit").getPkValue());
		assertEquals(0, new BigDecimal("12").compareTo(rows.get(5).getBigDecimal("baseqty")));
		assertEquals(KG, rows.get(8).getDynamicObject("baseunit").getPkValue());
		assertEquals(0, BigDecimal.ONE.compareTo(rows.get(8).getBigDecimal("baseqty")));
		// 只余下不一致与无换算关系的行
		assertEquals(Arrays.asList(EXPECTED.get(0), EXPECTED.get(1), EXPECTED.get(2), EXPECTED.get(5)),
				messages(inspect("pm_purorderbill", PLUGIN, null)));
	}

	/** 自定义参数指定的字段，修复与巡检用同样的字段 */
	@Test
	public void fixUsesTheCustomParameterFields() {
		data();
		load("{'conm_salcontract':[{'billno':'SC-1','billentry':[{'material':9111,'unit':9102,'joinpriceqty':2,'baseunit':9101,'joinpricebaseqty':0}]}]}"
				.replace('\'', '"'));
		// The rule reads joinpriceqty 2 box and writes joinpricebaseqty 2 × 12 = 24, so repair
		// follows the parameter's field names, not the defaults.
		DynamicObject fixLog = fix(inspect("conm_salcontract", PLUGIN, param("billno", "billno", "billentry", "billentry",
				"material", "material", "masterid", "masterid", "unit", "unit", "qty", "joinpriceqty",
				"baseunit", "baseunit", "baseqty", "joinpricebaseqty")));
		assertFixed(fixLog, "joinpricebaseqty");
		DynamicObject bill = BusinessDataServiceHelper.load("conm_salcontract", "id", null)[0];
		assertEquals(0, new BigDecimal("24").compareTo(bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("joinpricebaseqty")));
	}
}
