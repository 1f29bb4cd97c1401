// Stand-in for the ISM (inter-organization settlement, scmc/ism) application's SettleBillService: answers from the
// stand-in settlement-status table ism_settlestatus (bill entity, bill id, status settled/settlefail/nosettle), which data fills.
package kd.bos.stubservice.scmc.ism;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleBillService {

	public static final String SETTLE_FAIL = "settlefail";
	public static final String NO_SETTLE = "nosettle";

	/** Of the given bills of formId: those whose settlement failed and those due for settlement without a virtual bill. */
	public Map<String, Set<Long>> validateSettle(String formId, Collection<Long> billIds) {
		Map<String, Set<Long>> result = new HashMap<>(2);
		result.put(SETTLE_FAIL, new HashSet<>());
		result.put(NO_SETTLE, new HashSet<>());
		if (billIds == null || billIds.isEmpty()) {
			return result;
		}
		QFilter filter = new QFilter("billentity", "=", formId).and(new QFilter("billid", "in", new ArrayList<>(billIds)));
		for (DynamicObject row : QueryServiceHelper.query("ism_settlestatus", "billid,settlestatus", new QFilter[] {filter})) {
			Set<Long> ids = result.get(row.getString("settlestatus"));
			if (ids != null) {
				ids.add(row.getLong("billid"));
			}
		}
		return result;
	}
}
