// Stand-in for the Kingdee Cosmic platform: application parameters by organisation, read from the stand-in table bos_appparam
// (one row per app, org, parameter; a row's view type and account book, when given, must match the asked ones).
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

	/** org id (as text) → parameter key → value; only the orgs that have parameters of the app. */
	public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam appParam, List<Long> orgIds) {
		Map<String, Map<String, Object>> result = new HashMap<>();
		if (appParam == null || appParam.getAppId() == null || orgIds == null || orgIds.isEmpty()) {
			return result;
		}
		for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org,viewtype,actbookid,param,value",
				new QFilter[] { new QFilter("appid", "=", appParam.getAppId()),
						new QFilter("org", "in", new ArrayList<>(orgIds)) })) {
			String viewType = row.getString("viewtype");
			if (viewType != null && !viewType.isEmpty() && !viewType.equals(appParam.getViewType())) {
				continue;
			}
			long actBookId = row.getLong("actbookid");
			Long askedBook = appParam.getActBookId();
			if (actBookId != 0L && askedBook != null && askedBook != 0L && actBookId != askedBook) {
				continue;
			}
			String value = row.getString("value");
			Object typed = "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
			result.computeIfAbsent(String.valueOf(row.getLong("org")), k -> new HashMap<>()).put(row.getString("param"), typed);
		}
		return result;
	}

	/** The platform reads these through its parameter cache; the stand-in reads the table each time. */
	public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
		return loadBatchAppParameterByOrg(appParam, orgIds);
	}
}
