/*
 * AlgoX group reduce for one plugin and log entry. It collects a group's ids and splits them into
 * batches of batchMaxNum. Each batch is loaded as DynamicObjects or as a DataSet, depending on the
 * plugin's bizDataType, and inspected by the plugin. Every returned error becomes one output row
 * with a new id, the entry id and a running sequence. The row layout is RESULT_FIELDS, so it can
 * be written by an insert into the sub-entry table.
 */
package kd.mpscmm.msbd.datamanage.business.function.algoxreduce;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;

/**
 * AlgoX 归约：按批量大小分批取单据，执行巡检插件，异常数据转为巡检日志子分录的行。
 */
public class IuPluginCalculateFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(IuPluginCalculateFunction.class);

	/** 与 t_msbd_inspectlogentry_e 的插入语句的列一致 */
	private static final String[] RESULT_FIELDS = new String[] { "fdetailid", "fentryid", "fseq", "fobjid", "fobjentryid",
			"fobjtypeid", "fobjdes", "fbizuniquesympol" };

	private final AbstractDmfPlugin pluginService;

	private final String inspectEntity;

	private final String queryFieldKeys;

	/**
	 * The inspect log entry that owns every emitted row.
	 */
	private final Long entryId;

	private final long batchMaxNum;

	public IuPluginCalculateFunction(AbstractDmfPlugin pluginService, String inspectEntity, String queryFieldKeys,
			Long entryId, long batchMaxNum) {
		this.pluginService = pluginService;
		this.inspectEntity = inspectEntity;
		this.queryFieldKeys = queryFieldKeys;
		this.entryId = entryId;
		this.batchMaxNum = batchMaxNum;
	}

	@Override
	public void reduce(Iterable<RowX> values, Collector collector) {
		List<Object> idList = new ArrayList<>(16);
		for (RowX row : values) {
			// Only the first column, the bill id, is used.
			idList.add(row.get(0));
		}
		// seq starts at 1 on each reduce call, so it numbers rows within one group.
		int seq = 1;
		int bizDataType = pluginService.getInspectOptionInfo().getBizDataType();
		// E.g. 4500 ids with batch size 2000 give batches of 2000, 2000 and 500.
		for (List<Object> batch : DmfSchemeExecuteHelper.partition(idList, (int) batchMaxNum)) {
			QFilter[] qFilters = new QFilter("id", "in", batch).toArray();
			List<OperateErrorInfo> errorList;
			// bizDataType 0 loads full DynamicObjects; any other value queries a DataSet.
			if (bizDataType == 0) {
				errorList = pluginService.exeInspectUnitExtPlugin(BusinessDataServiceHelper.load(inspectEntity, queryFieldKeys, qFilters));
			} else {
				// The DataSet is closed when the plugin returns, so the plugin must consume it
				// within the call.
				try (DataSet bizDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), inspectEntity, queryFieldKeys, qFilters, null)) {
					errorList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
				}
			}
			for (OperateErrorInfo error : errorList) {
				collector.collect(new RowX(new Object[] { ID.genLongId(), entryId, seq++, error.getPkValue(),
						error.getEntryPkValue(), error.getEntityKey(), error.getMessage(), error.getTitle() }));
			}
			// seq - 1 is the running total across batches, not the count for this batch.
			logger.info("IuPluginCalculateFunction->批次数据量：{}，累计异常数量：{}", batch.size(), seq - 1);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return new RowMeta(RESULT_FIELDS);
	}
}
