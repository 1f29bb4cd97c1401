// Stand-in for the mscommon application's WriteOffService (its write-off matching engine is not rebuilt):
// answers from the stand-in table msc_writeoffmatch (scheme, main bill id, matched bill number, written off or not).
package kd.bos.stubservice.mpscmm.mscommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WriteOffService {

	/**
	 * Bills of mainEntity (ids billIds) that the schemes match but that are not written off:
	 * main bill number → the matched bills' numbers.
	 */
	public Map<Object, Set<Object>> getMatchedBillByScheme(List<Long> schemeIds, String mainEntity, List<Object> billIds) {
		Map<Object, Set<Object>> result = new LinkedHashMap<>();
		if (schemeIds == null || schemeIds.isEmpty() || billIds == null || billIds.isEmpty()) {
			return result;
		}
		Map<Long, String> billNos = new HashMap<>();
		for (DynamicObject bill : QueryServiceHelper.query(mainEntity, "id,billno",
				new QFilter[] { new QFilter("id", "in", new ArrayList<>(billIds)) })) {
			billNos.put(bill.getLong("id"), bill.getString("billno"));
		}
		for (DynamicObject match : QueryServiceHelper.query("msc_writeoffmatch", "mainbillid,asstbillno",
				new QFilter[] { new QFilter("scheme", "in", new ArrayList<>(schemeIds)),
						new QFilter("mainentity", "=", mainEntity),
						new QFilter("mainbillid", "in", new ArrayList<>(billIds)),
						new QFilter("writtenoff", "=", false) }, "mainbillid")) {
			String billNo = billNos.get(match.getLong("mainbillid"));
			if (billNo != null) {
				result.computeIfAbsent(billNo, k -> new TreeSet<>()).add(match.getString("asstbillno"));
			}
		}
		return result;
	}
}
