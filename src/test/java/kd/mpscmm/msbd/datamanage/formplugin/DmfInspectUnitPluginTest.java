/*
 * These tests drive the inspection-unit form through the form host as a user would: open a new
 * unit, click toolbar items, take the modal child form that opened, and close it with return data
 * the way a dialog does. They then assert what the parent model holds. dialog() reads the last
 * shown form, so each click must come directly before its dialog() call. The first test also saves
 * the unit, reopens it and runs a plan against it. That shows the stored plugin, custom parameter
 * and data range decide which orders are checked and which fields are compared.
 */
package kd.mpscmm.msbd.datamanage.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.pojo.MethodParameter;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/** 巡检单元界面（DmfInspectUnitPlugin，经界面宿主新建单元；子界面如对话框一样带返回数据关闭）。 */
public class DmfInspectUnitPluginTest extends InspectTestBase {

	/**
	 * Used both as the registered entity's id and number and as the bill type being inspected.
	 */
	private static final String PO = "pm_purorderbill";
	private static final String SUM_QTY = "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin";

	/** 两张订单，按缺省字段都一致：价税合计 100 = 分录价税合计，金额 90 = 分录金额 */
	@BeforeEach
	public void orders() {
		// The entity row and the msbd business app are loaded with the orders so the entity field
		// and the microservice row's bizappid can resolve to these records.
		load("{\"bos_entityobject\":[{\"id\":\"" + PO + "\",\"number\":\"" + PO + "\"}],"
				+ "\"bos_devportal_bizapp\":[{\"id\":\"msbd\",\"number\":\"msbd\"}],"
				+ "\"pm_purorderbill\":[" + order(1, "PO-1") + "," + order(2, "PO-2") + "]}");
	}

	private static String order(long id, String billNo) {
		// Each order has two copies of this row, so the entry sums are amount 45+45=90, tax 5+5=10
		// and amountandtax 50+50=100, matching the header totals 90, 10 and 100.
		String row = "{\"amount\":45,\"taxamount\":5,\"amountandtax\":50}";
		return "{\"id\":" + id + ",\"billno\":\"" + billNo + "\",\"totalamount\":90,\"totaltaxamount\":10,\"totalallamount\":100,"
				+ "\"billentry\":[" + row + "," + row + "]}";
	}

	private static FormView newUnit() {
		// Opens a fresh, unsaved unit form by form id only.
		return FormHost.open(FormShowParameter.createFormShowParameter(map("formId", "msbd_inspectunit")));
	}

	/**
	 * The operation key may be null; the custom-parameter item is clicked with "cusparm" as its
	 * operation.
	 */
	private static void click(FormView view, String toolbar, String item, String operation) {
		((Toolbar) view.getControl(toolbar)).itemClick(item, operation);
	}

	/** 最后打开的子界面（断言其表单与模态打开） */
	private static FormView dialog(FormView view, String formId) {
		// Only the most recently shown child is seen, so a click that opened nothing would leave
		// an older form here and the form-id assertion would catch it.
		FormView child = view.getLastShownForm();
		assertEquals(formId, child.getFormShowParameter().getFormId());
		assertEquals(ShowType.Modal, child.getFormShowParameter().getOpenStyle().getShowType());
		return child;
	}

	private static void close(FormView child, Object returnData) {
		// Return data is set before closing so it is in place when the child closes; a null value
		// stands for a cancelled dialog, as in the microservice test.
		child.returnDataToParent(returnData);
		child.close();
	}

	/** 点工具栏项，返回界面最后的提示 */
	private static String tip(FormView view, String toolbar, String item) {
		click(view, toolbar, item, null);
		// Takes the newest notification; if the click produced none, size()-1 is -1 and get
		// throws.
		return view.getNotifications().get(view.getNotifications().size() - 1);
	}

	/**
	 * Arguments pair up as key, value, key, value; an odd count throws on keyValues[i + 1], and a
	 * non-String key fails the cast.
	 */
	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/** 注册插件对话框的返回数据 */
	private static Map<String, Object> plugin(String className, boolean enabled, String description) {
		// The display name is fixed, which is why the plugin row's class-name column is expected
		// to read "SumQty".
		return map("classname", className, "enabled", enabled, "description", description, "displayname", "SumQty");
	}

	private static List<Object> values(FormView view, int row, String... keys) {
		// Values come back in the order of the keys given, so each result lines up with a
		// positional expected list.
		return Arrays.stream(keys).map(key -> view.getModel().getValue(key, row)).collect(Collectors.toList());
	}

	/** 自定义参数对话框：参数值为字段对照，分录的金额与价税合计对调 */
	private static List<MethodParameter> swappedFields() {
		// Every field maps to itself except entry amount and amountandtax, which are swapped. The
		// check then sums 50+50=100 as the entry amount against header 90, and 45+45=90 as the
		// entry amountandtax against header 100, so both comparisons fail.
		return Collections.singletonList(new MethodParameter("sumqty", "{\"billno\":\"billno\",\"totalamount\":\"totalamount\","
				+ "\"totaltaxamount\":\"totaltaxamount\",\"totalallamount\":\"totalallamount\",\"billentry\":\"billentry\","
				+ "\"amount\":\"amountandtax\",\"taxamount\":\"taxamount\",\"amountandtax\":\"amount\"}"));
	}

	@Test
	public void registerPluginWithParameterSaveAndTheRuleHonoursIt() {
		FormView view = newUnit();
		// Setting the entity must rebind the data-range filter to that bill, including its entry
		// fields such as billentry.amountandtax.
		view.getModel().setValue("entity", PO);
		FilterGrid area = view.getControl("areafilter");
		assertEquals(PO, area.getEntityNumber());
		assertTrue(area.getFilterColumns().stream().anyMatch(c -> "billentry.amountandtax".equals(c.get("fieldName"))));
		FilterCondition condition = new FilterCondition();
		condition.getFilterRow().add(new SimpleFilterRow("billno", "=", "PO-1"));
		// Restricts the data range to billno = PO-1, so PO-2 is never inspected by this unit.
		area.enterCondition(condition);

		// 注册插件：返回数据新增一行插件
		click(view, "tbar_cancleplugin", "baraddplugin", null);
		close(dialog(view, "msbd_registerplugin"), plugin(SUM_QTY, true, "金额稽核"));
		assertEquals(1, view.getModel().getEntryRowCount("pluginentry"));
		assertEquals(Arrays.asList(true, SUM_QTY, "金额稽核", "SumQty"),
				values(view, 0, "pluginenable", "pluginclassurl", "plugindescription", "pluginclassname"));
		Map<?, ?> json = JSON.parseObject((String) view.getModel().getValue("pluginjson", 0), Map.class);
		assertEquals(Arrays.asList(SUM_QTY, true, 0), Arrays.asList(json.get("className"), json.get("enabled"), json.get("type")));

		// 自定义参数：首次无参数，返回的参数列表存入 customparameter_tag，超过 255 的摘要截断
		((EntryGrid) view.getControl("pluginentry")).entryRowClick(0);
		click(view, "tbar_cancleplugin", "cusparm", "cusparm");
		FormView parameters = dialog(view, "msbd_customparameter");
		assertNull(parameters.getFormShowParameter().getCustomParam("customparameter"));
		close(parameters, swappedFields());
		String tag = (String) view.getModel().getValue("customparameter_tag", 0);
		assertEquals(JSON.toJSONString(swappedFields()), tag);
		// The stored tag is longer than 255 characters, so the visible column keeps the first 252
		// characters plus "...", 255 in all.
		assertEquals(tag.substring(0, 252) + "...", view.getModel().getValue("customparameter", 0));

		assertTrue(view.invokeOperation("save").isSuccess());
		long unitId = (Long) view.getModel().getDataEntity().getPkValue();
		// Reloads from storage to prove the full tag, not the shortened display value, was saved.
		DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitId, "msbd_inspectunit");
		assertEquals(tag, unit.getDynamicObjectCollection("pluginentry").get(0).getString("customparameter_tag"));
		// 再打开：过滤控件带出保存的数据范围
		FilterGrid savedArea = FormHost.openBill("msbd_inspectunit", unitId).getControl("areafilter");
		// Reopening the saved bill must restore the billno = PO-1 condition into the filter grid's
		// state.
		assertEquals("PO-1", savedArea.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0));

		// 计划任务按参数的字段对照巡检，且只巡检数据范围内的 PO-1
		DynamicObject entry = runPlan(plan(unitId)).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("C", entry.getString("entrystatus"));
		assertEquals(Arrays.asList("单据编号：PO-1,存在如下问题：单头价税合计与分录计量单位的价税合计不一致。",
				"单据编号：PO-1,存在如下问题：单头金额与分录金额求和不一致。"), messages(entry));

		// 再次编辑参数：带出已存参数；返回空列表清除参数
		click(view, "tbar_cancleplugin", "cusparm", "cusparm");
		parameters = dialog(view, "msbd_customparameter");
		List<?> shown = parameters.getFormShowParameter().getCustomParam("customparameter");
		assertEquals("sumqty", ((Map<?, ?>) shown.get(0)).get("name"));
		// An empty list clears both the tag and the shortened display column rather than storing
		// "[]".
		close(parameters, new ArrayList<MethodParameter>());
		assertEquals(Arrays.asList(null, null), values(view, 0, "customparameter_tag", "customparameter"));
		// 无参数时按缺省字段巡检：两张订单都一致
		view.invokeOperation("save");
		entry = runPlan(plan(unitId)).getDynamicObjectCollection("entryentity").get(0);
		// Without the swap, both orders match the default fields (90/90 and 100/100), giving
		// status "D" and no messages.
		assertEquals("D", entry.getString("entrystatus"));
		assertTrue(messages(entry).isEmpty());

		// 修改插件：带出当前插件，返回后停用
		click(view, "tbar_cancleplugin", "barmodifyplugin", null);
		FormView modify = dialog(view, "msbd_registerplugin");
		// Row 0 is still selected from the earlier entryRowClick, so it is passed as rowkey along
		// with the plugin's current settings.
		assertEquals(0, (int) modify.getFormShowParameter().getCustomParam("rowkey"));
		assertEquals(plugin(SUM_QTY, true, "金额稽核"), modify.getFormShowParameter().getCustomParam("plugin"));
		close(modify, plugin(SUM_QTY, false, "停用"));
		assertEquals(Arrays.asList(false, "停用"), values(view, 0, "pluginenable", "plugindescription"));
	}

	@Test
	public void validationRowsAndTheirTips() {
		FormView view = newUnit();
		// With no entity chosen, the add and modify items for validations only show a tip and open
		// no dialog.
		assertEquals("请优先选择对应单据。", tip(view, "tbar_validcondition", "btnaddvalid"));
		assertEquals("请优先选择对应单据。", tip(view, "tbar_validcondition", "barmodifyvalid"));
		assertTrue(view.getShownForms().isEmpty());

		view.getModel().setValue("entity", PO);
		// Once an entity is set, modify still needs a selected row.
		assertEquals("请先选择一行。", tip(view, "tbar_validcondition", "barmodifyvalid"));

		// 新增业务校验：带出单据的设计元数据，返回的校验新增一行
		click(view, "tbar_validcondition", "btnaddvalid", null);
		FormView add = dialog(view, "msbd_validationcondition");
		// MetaContext is a list whose first element is the entity's design metadata: the main
		// entity first, the billentry entry pointing to the main entity's Id, and the qty field
		// pointing to "billentry" as its ParentId.
		List<Map<String, Object>> items = add.getFormShowParameter().<List<List<Map<String, Object>>>>getCustomParam("MetaContext").get(0);
		assertEquals(Arrays.asList("MainEntity", PO, "采购订单"), Arrays.asList(items.get(0).get("_Type_"), items.get(0).get("Key"), items.get(0).get("Name")));
		assertTrue(items.stream().anyMatch(i -> "billentry".equals(i.get("Key")) && "EntryEntity".equals(i.get("_Type_"))
				&& items.get(0).get("Id").equals(i.get("ParentId"))));
		assertTrue(items.stream().anyMatch(i -> "qty".equals(i.get("Key")) && "billentry".equals(i.get("ParentId"))
				&& "Field".equals(i.get("_Type_")) && "数量".equals(i.get("Name"))));
		ConditionValidation valid = new ConditionValidation();
		valid.setDescription(new LocaleString("数量大于0"));
		close(add, valid);
		// A returned validation adds a row enabled by default, with its description copied out of
		// the rule.
		assertEquals(Arrays.asList("数量大于0", true), values(view, 0, "validdescription", "validenable"));
		Map<?, ?> rule = JSON.parseObject((String) view.getModel().getValue("validjson_tag", 0), Map.class);
		assertEquals(Arrays.asList("ConditionValidation", true), Arrays.asList(rule.get("_Type_"), rule.get("enabled")));

		// 双击行、点描述、修改按钮都打开编辑，带出已存规则；返回后按行的启用更新
		EntryGrid grid = view.getControl("validentity");
		grid.entryRowDoubleClick(0);
		FormView edit = dialog(view, "msbd_validationcondition");
		assertEquals(view.getModel().getValue("validjson_tag", 0), edit.getFormShowParameter().getCustomParam("Rule"));
		// The row is disabled before the editor closes, and the saved rule JSON then carries
		// "enabled":false, so the row's flag, not the returned object, decides enabled.
		view.getModel().setValue("validenable", false, 0);
		valid.setDescription(new LocaleString("数量大于1"));
		close(edit, valid);
		assertEquals("数量大于1", view.getModel().getValue("validdescription", 0));
		assertTrue(((String) view.getModel().getValue("validjson_tag", 0)).contains("\"enabled\":false"));
		view.getControl("validdescription").click();
		click(view, "tbar_validcondition", "barmodifyvalid", null);
		// Double-click, description click and modify button each open an editor, so with the first
		// add dialog there are 4 shown forms.
		assertEquals(4, view.getShownForms().size());

		// 换单据清空业务校验
		load("{\"bos_entityobject\":[{\"id\":\"sm_salorder\",\"number\":\"sm_salorder\"}]}");
		// Switching the entity must drop all validation rows, since they refer to the old bill's
		// fields, and must rebind the data-range filter.
		view.getModel().setValue("entity", "sm_salorder");
		assertEquals(0, view.getModel().getEntryRowCount("validentity"));
		assertEquals("sm_salorder", ((FilterGrid) view.getControl("areafilter")).getEntityNumber());
	}

	@Test
	public void microserviceRowsAndTheirTips() {
		FormView view = newUnit();
		// Both the plugin and microservice toolbars refuse to modify with no row selected, and no
		// dialog opens.
		assertEquals("请先选择一行。", tip(view, "tbar_cancleplugin", "barmodifyplugin"));
		assertEquals("请先选择一行。", tip(view, "tbar_cancleplugin1", "barmodifyms"));
		assertTrue(view.getShownForms().isEmpty());

		click(view, "tbar_cancleplugin1", "baraddms", null);
		// bizappid "msbd" matches the business app loaded before each test, so the row stores a
		// reference object whose primary key is "msbd".
		Map<String, Object> ms = map("bizappid", "msbd", "bizcloud", "mpscmm", "msname", "InspectService",
				"msimplclass", "kd.mpscmm.msbd.InspectServiceImpl", "msmethodname", "inspect", "msparameterarray", "[1]");
		close(dialog(view, "msbd_microservice"), ms);
		assertEquals("msbd", ((DynamicObject) view.getModel().getValue("bizappid", 0)).getPkValue());
		// msenable is true although the returned map has no enabled flag.
		assertEquals(Arrays.asList(true, "mpscmm", "InspectService", "kd.mpscmm.msbd.InspectServiceImpl", "inspect", "[1]"),
				values(view, 0, "msenable", "bizcloud", "msname", "msimplclass", "msmethodname", "msparameterarray"));

		((EntryGrid) view.getControl("msentry")).entryRowClick(0);
		click(view, "tbar_cancleplugin1", "barmodifyms", null);
		FormView modify = dialog(view, "msbd_microservice");
		// The modify dialog gets the row as "ms" under the key bizapp (not bizappid) and without
		// bizcloud.
		assertEquals(map("bizapp", "msbd", "msname", "InspectService", "msimplclass", "kd.mpscmm.msbd.InspectServiceImpl",
				"msmethodname", "inspect", "msparameterarray", "[1]"), modify.getFormShowParameter().getCustomParam("ms"));
		ms.put("msmethodname", "inspectAll");
		close(modify, ms);
		// Returning from modify updates the selected row in place, so there is still one row.
		assertEquals(1, view.getModel().getEntryRowCount("msentry"));
		assertEquals("inspectAll", view.getModel().getValue("msmethodname", 0));
		// 对话框取消（无返回数据）不改分录
		click(view, "tbar_cancleplugin1", "baraddms", null);
		close(dialog(view, "msbd_microservice"), null);
		// A dialog closed with null return data leaves the entry unchanged.
		assertEquals(1, view.getModel().getEntryRowCount("msentry"));
	}
}
