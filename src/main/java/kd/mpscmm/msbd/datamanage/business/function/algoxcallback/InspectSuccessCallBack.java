/*
 * AlgoX job callback tied to one inspect log entry id. onFinished counts the entry's sub-entries
 * and writes the status and exception count by SQL. onFailed writes status B with the stack text.
 */
package kd.mpscmm.msbd.datamanage.business.function.algoxcallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.JobSessionCallBack;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * AlgoX 提交结束后，完成巡检日志分录：结果与异常数量。
 */
public class InspectSuccessCallBack implements JobSessionCallBack {

	private static final Log logger = LogFactory.getLog(InspectSuccessCallBack.class);

	private final Long entryId;

	public InspectSuccessCallBack(Long entryId) {
		this.entryId = entryId;
	}

	@Override
	public void onFinished() {
		long expNum = 0L;
		try (DataSet subEntry = QueryServiceHelper.queryDataSet(getClass().getName(), "msbd_inspectlog",
				"entryentity.subentryentity.id subid", new QFilter("entryentity.id", "=", entryId).toArray(), null)) {
			for (Row row : subEntry) {
				// The entry-to-sub-entry query yields one row with a null subid when no
				// sub-entries exist, so the check keeps the count at 0 instead of 1.
				if (row.get("subid") != null) {
					expNum++;
				}
			}
		}
		Map<String, Object> inspectDetail = new HashMap<>(4);
		inspectDetail.put("inspect_unit_expnum", expNum);
		// The detail column is replaced by a map holding only inspect_unit_expnum; status is C
		// when any exception exists, otherwise D.
		DB.execute(DBRoute.of("scm"), "update t_msbd_inspectlogentry set fentrystatus = ?, finspectdetail = ? where fentryid = ?",
				new Object[] { expNum > 0 ? "C" : "D", SerializationUtils.toJsonString(inspectDetail), entryId });
	}

	@Override
	public void onFailed(Throwable cause) {
		logger.error("AlgoX巡检执行异常：{}", cause.toString());
		DB.execute(DBRoute.of("scm"), "update t_msbd_inspectlogentry set fentrystatus = ?, fexcpstacktrace_tag = ? where fentryid = ?",
				new Object[] { "B", cause.toString().concat(Arrays.toString(cause.getStackTrace())), entryId });
	}
}
