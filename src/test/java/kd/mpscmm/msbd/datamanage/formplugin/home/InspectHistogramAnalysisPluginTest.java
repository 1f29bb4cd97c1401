/*
 * Checks the home-page histogram card, which shows normal and anomaly counts for each of the last
 * seven days. It combines a live inspection run today with inspection logs written directly at
 * chosen times. log() turns (total, anomaly) pairs into log entries holding the JSON inspection
 * detail. The test then opens the card and compares its categories and both series position by
 * position.
 */
package kd.mpscmm.msbd.datamanage.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.CustomChart;
import kd.mpscmm.msbd.datamanage.InspectTestBase;

/**
 * 首页卡片：近7天每天的正常与异常数量，取自当天执行的巡检日志分录的巡检明细。
 */
public class InspectHistogramAnalysisPluginTest extends InspectTestBase {

	/** 某时执行的巡检日志，每个分录的巡检明细为（巡检数量，异常数量） */
	private static void log(LocalDateTime exeTime, int... totalAndExp) {
		// Each pair becomes one log entry; a day's bar adds up all entries of all logs executed
		// that day.
		List<Map<String, Object>> entries = new ArrayList<>();
		for (int i = 0; i < totalAndExp.length; i += 2) {
			Map<String, Object> detail = new HashMap<>();
			detail.put("inspect_unit_totalnum", totalAndExp[i]);
			detail.put("inspect_unit_expnum", totalAndExp[i + 1]);
			entries.add(Collections.<String, Object>singletonMap("inspectdetail", JSON.toJSONString(detail)));
		}
		Map<String, Object> log = new HashMap<>();
		// The execution time is stored as text in this pattern, so the card groups by the date
		// part of the timestamp.
		log.put("exetime", exeTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		log.put("entryentity", entries);
		load(JSON.toJSONString(Collections.singletonMap("msbd_inspectlog", Collections.singletonList(log))));
	}

	@Test
	public void barsOfTheLastSevenDays() {
		// 今天：计划任务巡检订单，1 单正常 1 单异常
		load("{\"pm_purorderbill\": [{\"id\":11,\"billno\":\"PO-1\",\"totalamount\":100,\"totaltaxamount\":0,\"totalallamount\":100,"
				+ "\"billentry\":[{\"amount\":100,\"taxamount\":0,\"amountandtax\":100}]},"
				+ "{\"id\":12,\"billno\":\"PO-2\",\"totalamount\":50,\"totaltaxamount\":0,\"totalallamount\":60,"
				+ "\"billentry\":[{\"amount\":50,\"taxamount\":0,\"amountandtax\":50}]}]}");
		// PO-1 matches (header 100 = entry 100) and PO-2 does not (header 60, entries 50), giving
		// today one normal and one anomaly.
		inspect("pm_purorderbill", "kd.mpscmm.msbd.datamanage.inspect.common.SumQtyInspectPlugin", null);
		LocalDate today = LocalDate.now();
		// Three days ago: totals 5+4=9 with anomalies 2+0=2, so normal is 9−2=7 at index 6−3=3.
		log(today.minusDays(3).atTime(10, 0), 5, 2, 4, 0);
		// One second after midnight six days ago still falls on the oldest day shown, index 0: one
		// checked, one anomaly, normal 0.
		log(today.minusDays(6).atTime(LocalTime.of(0, 0, 1)), 1, 1);
		// Seven days ago lies outside the window even a second before midnight, so its 9 anomalies
		// appear nowhere.
		log(today.minusDays(7).atTime(23, 59, 59), 9, 9);

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("msbd_inspecthistogram");
		CustomChart chart = FormHost.open(parameter).getControl("customchartap");

		// Categories run oldest first: index 0 is six days ago and index 6 is today.
		List<String> days = chart.getXAxes().get(0).getCategorys();
		assertEquals(7, days.size());
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
		assertEquals(today.format(format), days.get(6));
		assertEquals(today.minusDays(6).format(format), days.get(0));
		assertArrayEquals(new Long[] { 0L, 0L, 0L, 7L, 0L, 0L, 1L }, chart.getSeries("正常").getData());
		assertArrayEquals(new Long[] { 1L, 0L, 0L, 2L, 0L, 0L, 1L }, chart.getSeries("异常").getData());
		assertEquals("#DF0029", chart.getSeries("异常").getColor());
	}
}
