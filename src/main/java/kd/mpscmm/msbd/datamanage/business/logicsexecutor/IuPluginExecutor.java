/*
 * Runs the plugin-mode checks of an inspection sub-rule. Each enabled plugin row is turned into an
 * AbstractDmfPlugin, which either does the whole check itself or has the executor query business
 * data and feed it in. In the data-fed path, the plugin adds query fields and filters, the
 * matching bills are counted, and the bills are cut to this executor's broadcast shard when one is
 * set. They are then processed in one pass, in id batches, or by an asynchronous AlgoX job above
 * 100000 bills. Bills with many entry rows are regrouped so each query carries fewer than 10000
 * entries where possible. The shared InspectUnitContext supplies limits, timeout and broadcast
 * settings and records each unit's bill count, and the returned errors are capped at 10000.
 */
package kd.mpscmm.msbd.datamanage.business.logicsexecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.function.algoxcallback.InspectSuccessCallBack;
import kd.mpscmm.msbd.datamanage.business.function.algoxinput.InspectCustomizedInput;
import kd.mpscmm.msbd.datamanage.business.function.algoxoutput.InspectCustomizedOutput;
import kd.mpscmm.msbd.datamanage.business.function.algoxreduce.IuPluginCalculateFunction;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;
import kd.mpscmm.msbd.datamanage.common.util.DateUtils;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;

/**
 * Keeps no state of its own besides the logger; all limits and per-unit bookkeeping come from the
 * inspectUnitContext held by the base class.
 */
public class IuPluginExecutor extends AbstractInspectUnitExecutor {
	
	private static final Log logger = LogFactory.getLog(IuPluginExecutor.class);
	
	public IuPluginExecutor(InspectUnitContext inspectUnitContext) {
		super(inspectUnitContext);
	}
	
	/**
	 * 执行插件模式的调用
	 * 
	 * @param inspectUnit 巡检子规则
	 * @param inspectUnitQFilter 子规则的过滤条件的集合
	 * @return 错误信息的集合；当集合为空时，表示本"子规则"执行完成后，没有检查出错误数据。
	 */
	@Override
	public List<OperateErrorInfo> executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter) {
		// The primary key of the referenced "entity" object is the entity name used in every later
		// count and query.
		String inspectEntity = (String)inspectUnit.getDynamicObject("entity").getPkValue();
		List<QFilter> inspectPlanQFilter = inspectUnitContext.getInspectPlanQFilter();
		Long inspectUnitId = (Long)inspectUnit.getPkValue();
		DynamicObjectCollection extPluginEntryList = inspectUnit.getDynamicObjectCollection("pluginentry");
		List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(16);
		// Plugin rows run in order, and the loop ends early once a single plugin returns more than
		// 10000 errors.
		for (DynamicObject row : extPluginEntryList) {
			//若为多线程中断，采用此代码模拟中断
			boolean mulTermination = DmfSchemeExecuteHelper.getMulTermination((Long) inspectUnit.getPkValue());
			// Termination is checked before each plugin row, so a stop flagged between plugins
			// throws and discards the errors already collected for this unit.
			if (mulTermination) {
				throw new KDBizException(ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。",
						"IuPluginExecutor_0", "mpscmm-msbd-datamanage"));
			}
			boolean pluginEnable = row.getBoolean("pluginenable");
			//配置成不启用时跳过
			if (!pluginEnable) continue;
			//获取插件类的URL,然后根据URL实例化一个对象
			String pluginClassUrl = row.getString("pluginclassurl");//返回数据库中的原始值
			if (StringUtils.isBlank(pluginClassUrl)) continue;
            // 配置的用户定制插件服务
            Object pluginClassObj = TypesContainer.createInstance(pluginClassUrl);
            
			// Instances that are not AbstractDmfPlugin are skipped without an error, the same as
			// disabled or blank rows.
			if (!(pluginClassObj instanceof AbstractDmfPlugin)) continue;

			AbstractDmfPlugin pluginService = (AbstractDmfPlugin) pluginClassObj;
			
			// The option object is handed to the plugin before beginInspectOperation, so the
			// plugin can fill in method select, data type and entry symbol, which are read only
			// afterwards.
			InspectOptionInfo option = InspectOptionInfo.getInstance();
			pluginService.setInspectOptionInfo(option);
			
			pluginService.beginInspectOperation(option);
			int methodSelect = option.getMethodSelect();
			
			String customParameter = row.getString("customparameter_tag");
			// Bundles the plan filters, unit filters, the row's custom parameter and the entity,
			// so the plugin can read its own context.
			ExeDmfUnitInfo exeDmfUnitInfo = new ExeDmfUnitInfo(inspectPlanQFilter, inspectUnitId, inspectUnitQFilter, customParameter, inspectEntity);
			exeDmfUnitInfo.setTimeOut(inspectUnitContext.getTimeOut());
			pluginService.setExeDmfUnitInfo(exeDmfUnitInfo);
			
			// Method select 0 means the executor queries the data and passes it in; any other
			// value lets the plugin run the whole check through exeInspectUnitExtPlugin() with no
			// arguments.
			if (methodSelect == 0) {
				//在筛选之前的处理，抽取方案的扩展
				pluginService.onPrepareInspectPlanQFilter(inspectPlanQFilter);
				pluginService.onPrepareInspectUnitQFilter(inspectUnitQFilter);
				
				PreparePropertysEventArgs preparePropertysEventArgs = new PreparePropertysEventArgs();
		    	List<String> fieldKeys = new ArrayList<>(16);
		    	preparePropertysEventArgs.setFieldKeys(fieldKeys);
		    	//在查询前处理字段，由用户定制的插件设置需查询的字段
		    	pluginService.onPreparePropertys(preparePropertysEventArgs);
		    	// Field keys set by the plugin are joined for the query, e.g. ["billno","org"]
		    	// becomes "billno,org"; an untouched list gives an empty string.
		    	String queryFieldKeys = String.join(",", fieldKeys);
		    	
				//合并巡检方案的过滤条件
				if (inspectPlanQFilter != null) {
					// The plan filters are appended to the caller's unit filter list itself. The
					// list is therefore changed for the caller, and for every later plugin row
					// that reaches this step.
					inspectUnitQFilter.addAll(inspectPlanQFilter);
				}	
				String pluginName = pluginService.getClass().getName();
				logger.info("插件名称：{}，于时间：{}开始执行。", pluginName, DateUtils.getCurrentDateStr());
				List<OperateErrorInfo> operateErrorInfo = executeUnitLogic(inspectUnitId, inspectEntity, queryFieldKeys, inspectUnitQFilter, pluginService);
				logger.info("插件名称：{}，于时间：{}结束执行。", pluginName, DateUtils.getCurrentDateStr());
				//这些变量，放在这里只要是想快速释放掉内存
				option = null;
				exeDmfUnitInfo = null;
				pluginService = null;
				// A plugin's errors are taken whole when they number 10000 or fewer. Otherwise
				// only the first 10000 are taken and no further plugin rows run.
				if (operateErrorInfo.size() <= 10000) {
					operateErrorInfoList.addAll(operateErrorInfo);
				} else {
					operateErrorInfo = operateErrorInfo.subList(0, 10000);
					operateErrorInfoList.addAll(operateErrorInfo);
					break;
				}
			} 
			else {
				// Whole-task mode: the plugin queries and checks by itself, using the
				// ExeDmfUnitInfo and option set above.
				List<OperateErrorInfo> operateErrorList = pluginService.exeInspectUnitExtPlugin();
				if (operateErrorList.size() <= 10000) {
					//这些变量，放在这里只要是想快速释放掉内存
					option = null;
					exeDmfUnitInfo = null;
					pluginService = null;
					operateErrorInfoList.addAll(operateErrorList);
				} else {
					operateErrorList = operateErrorList.subList(0, 10000);
					operateErrorInfoList.addAll(operateErrorList);
					break;
				}
			}
		}
		
		// Errors from several plugins can add up past the cap, e.g. 8000 from one and 9000 from
		// the next give 17000, which is cut back to the first 10000 here.
		if (operateErrorInfoList.size() > 10000) {
		    operateErrorInfoList = operateErrorInfoList.subList(0, 10000);
		}
		return operateErrorInfoList; 
	}

	/** 
	 * 统计待巡检数量，并按是否广播分发执行。
	 */
	private List<OperateErrorInfo> executeUnitLogic(
			Long inspectUnitId,
			String inspectEntity,
			String queryFieldKeys,
			List<QFilter> planUnitQFilter, 
			AbstractDmfPlugin pluginService 
			) {
    	// The merged plan and unit filters count the distinct bill ids of the entity.
    	QFilter[] qFilter = planUnitQFilter.toArray(new QFilter[0]);
		// The count is stored in the context before the zero and limit checks, so even an empty or
		// rejected unit has an entry, and getMulTermination later reads this map's key.
		int countBizBillNum = ORM.create().count(this.getClass().getName(), inspectEntity, "id", qFilter, WithDistinctable.get());
		//记录每个子规则总的业务数据量
		inspectUnitContext.getInspectUnitCountNum().put(inspectUnitId, (long)countBizBillNum);
		//子规则的最大巡检数量
		long maxInspectNum = inspectUnitContext.getMaxInspectNum();
		
		// No matching bills: the plugin is never called with data and an empty list is returned.
		if (countBizBillNum == 0) {
			return new ArrayList<>(16);	
		}
		// A maximum of 0 means no limit. For example, 5000 bills against a maximum of 3000 throws,
		// while against 0 the run continues.
		if (countBizBillNum > maxInspectNum && maxInspectNum != 0) {
			String expMsg = String.format(
					ResManager.loadKDString("待巡检数量（%1$d）超过巡检任务上定义的最大巡检数量（%2$d）。",
							"IuPluginExecutor_1",
							"mpscmm-msbd-datamanage", new Object[0]),
					countBizBillNum,maxInspectNum);
			throw new KDBizException(expMsg);
		}
		
		// A broadcast setting means several executors share this unit, each taking one slice of
		// the bills.
		ShardingUtil.BroadcastVO broadcast = inspectUnitContext.getBroadcast();
		List<OperateErrorInfo> operateErrorInfoList = null;
		if (broadcast != null) {
			operateErrorInfoList = executeBroadCastUnitLogic(broadcast, pluginService, 
					inspectEntity, queryFieldKeys, qFilter, countBizBillNum, inspectUnitId);
		} else {
			operateErrorInfoList = executeSingleUnitLogic(pluginService, 
					inspectEntity, queryFieldKeys, qFilter, countBizBillNum, inspectUnitId);
		}
		return operateErrorInfoList;
	}
	
 	/**
 	 * Fetches up to the counted number of ids and keeps those whose position modulo total equals
 	 * this executor's index. For example, 10 ids with total 3 and index 0 keep positions 0, 3, 6
 	 * and 9, four bills.
 	 */
 	private List<OperateErrorInfo> executeBroadCastUnitLogic(
 			ShardingUtil.BroadcastVO broadcast,
 			AbstractDmfPlugin pluginService, 
 			String inspectEntity,
 			String queryFieldKeys,
 			QFilter[] unitQFilter,
 			int countBizBillNum,
 			Long inspectUnitId
 			) {
    	//执行广播事务
    	int index = broadcast.getIndex();
    	int total = broadcast.getTotal();
    	//按分片序号筛选本执行器处理的单据id
		List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, unitQFilter, "id", countBizBillNum);
		List<Object> entityDataIdList = new ArrayList<Object>(16);
		for (int i = 0; i < objectList.size(); i++) {
			if (i % total == index) {
				entityDataIdList.add(objectList.get(i));
			}
		}
		int size = entityDataIdList.size();
		logger.info("广播事务处理MyTaskBroadcast,分片参数: 总数：{} 当前执行器序号："
				+ " {}。于时间：{}开始处理{}条数据。", 
				total, index, DateUtils.getCurrentDateStr(), size);
		int countBizBillNumSlice = entityDataIdList.size();
		// The slice is selected only by its ids; the original filters are not applied again in the
		// later queries.
		QFilter[] unitQFilterSlice = new QFilter("id", "in", entityDataIdList).toArray(); 
		List<OperateErrorInfo> operateErrorInfo = executeSingleUnitLogic(pluginService, 
				inspectEntity, queryFieldKeys, unitQFilterSlice, 
				countBizBillNumSlice, inspectUnitId);
		logger.info("广播事务处理MyTaskBroadcast,分片参数: 总数：{} 当前执行器序号：" 
				+ " {}。于时间：{}处理了{}条数据结束。", 
				total, index, DateUtils.getCurrentDateStr(), size);
		return operateErrorInfo;
	}
    	
	/**
	 * Picks a strategy by bill count. Up to the batch size, all bills go in one pass; above it and
	 * up to 100000, they go in id batches; above 100000, they go to an AlgoX job.
	 */
	private List<OperateErrorInfo> executeSingleUnitLogic(
			AbstractDmfPlugin pluginService, 
			String inspectEntity,
			String queryFieldKeys,
			QFilter[] unitQFilter,
			int factCountBizBillNum, 
			Long inspectUnitId
			) {
		final long batchMaxNum = inspectUnitContext.getBatchMaxNum();
		// A batch size of 0 means not configured and becomes 2000. With that default, 1500 bills
		// take the single pass and 50000 bills take the batched path.
		final long factBatchMaxNum = batchMaxNum == 0 ? 2000 : batchMaxNum;
		 //若批量大小没配置值，则设置一个默认值2000
		if (factCountBizBillNum > factBatchMaxNum) {
			//超大批量的时候便采用自定义算子
			if (factCountBizBillNum > 100000) {
				// The AlgoX session is named after the plugin class. Its input reads the matching
				// bills, groups them with no key fields, and reduces them with
				// IuPluginCalculateFunction, which receives the plugin, field keys, log entry id
				// and batch size.
				JobSession jobSession = AlgoX.createSession(pluginService.getClass().getName());
		        InspectCustomizedInput inspectCustomizedInput = new InspectCustomizedInput(inspectEntity, unitQFilter, factCountBizBillNum);
		        DataSetX inputDataSetX = jobSession.fromInput(inspectCustomizedInput.createBizDataInput());
		        // The log entry id tied to this unit in the context goes both to the reduce
		        // function and to the success callback.
		        Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
		        DataSetX transFormDataSetX = inputDataSetX
		        		.groupBy() 
		        		.reduceGroup(new IuPluginCalculateFunction(pluginService, inspectEntity, queryFieldKeys, entryId, factBatchMaxNum));
	            // The transformed rows are written through this eight-placeholder insert, with the
	            // transformed data set's row meta handed to the output alongside it.
	            String insertSql = "insert into t_msbd_inspectlogentry_e(fdetailid,fentryid,fseq,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol) values(?,?,?,?,?,?,?,?)";
	            InspectCustomizedOutput inspectCustomizedOutput = new InspectCustomizedOutput(transFormDataSetX.getRowMeta(), insertSql, "scm"); 
	            // The job is committed asynchronously after its output is set, and this path
	            // returns an empty list at once. Its findings are therefore not in the returned
	            // errors but in the rows the job inserts.
	            transFormDataSetX.output(inspectCustomizedOutput);
		        
			    // 异步提交上面的代码
			    jobSession.asyncCommit(60, 57, TimeUnit.SECONDS, new InspectSuccessCallBack(entryId)); 
				//插件业务数据量超过10万时候，分批次在单据体上插入数据
				return Collections.emptyList();
			} else{
				//否则按批次执行
				List<Object> entityDataIdList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, unitQFilter, null, factCountBizBillNum);
				// Ids are fetched up to the counted number and handed to batchExeData, which
				// splits them by the effective batch size.
				return batchExeData(inspectEntity, queryFieldKeys, entityDataIdList, factBatchMaxNum, pluginService);
			}
		} else {
			// Few enough bills for a single pass with the original filters.
			return singleExeData(pluginService, inspectEntity, queryFieldKeys, unitQFilter);
		}
	}
	
	
	
	
	/** 
	 * 单次执行数据；单据分录行数过多时，按分录数量分批次处理。
	 */
	private List<OperateErrorInfo> singleExeData(
			AbstractDmfPlugin pluginService, 
			String inspectEntity,
			String queryFieldKeys,
			QFilter[] unitQFilter
			) {
		// Data type 0 makes the plugin receive DynamicObject arrays; any other value makes it
		// receive DataSets. A blank entry symbol means the bills are not regrouped by entry count.
		int bizDataType = pluginService.getInspectOptionInfo().getBizDataType();
		String pluginName = pluginService.getClass().getSimpleName();
		List<OperateErrorInfo> operateErrorInfoList = null;
		String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
		if (bizDataType == 0) {//选中的是DynamicObject对象
			if (billEntrySympol == null || "".equals(billEntrySympol)) {
				//不含分录行的业务实体，不需要对其分批次操作。
				DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, unitQFilter);
				operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataArray);
				bizDataArray = null;
				
				logger.info("singleExeData->不包含分录,巡检类型是DynamicObject的巡检插件名称：{}，于时间：{}执行完成。", pluginName, DateUtils.getCurrentDateStr());
				
			} else {//含有分录的处理
				//逐行循环分录，分批次。
				String selectFields = "id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid"));
				//查询单据id及分录id用于分组计数，使用后立即关闭
				DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields, unitQFilter);
				// The id query built just above, e.g. "id,billentry.id entryid" for symbol
				// "billentry", yields one row per entry. The try closes it even if grouping or a
				// plugin call fails.
				try {
					//根据id分组统计分录数量
					DataSet entryIdDataSet = filterDataSet.groupBy(new String[] {"id"})
	                        .count("entryid").finish();
					// A copy goes to getTotalEntryIdNum, which consumes and closes it, because the
					// grouped set is still needed by getBatchIdList.
					DataSet totalEntryIdDataSet = entryIdDataSet.copy();
					Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
					
					// With 10000 or more entries in total, bills are queried in entry-bounded id
					// groups; below that, one query with the original filters suffices.
					if (totalEntryIdNum >= 10000L) {
						operateErrorInfoList = new ArrayList<>(16);
						List<Set<Object>> batchIdList = getBatchIdList(entryIdDataSet);
						for (Set<Object> singleBatch : batchIdList) {
							DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, new QFilter("id", "in", singleBatch).toArray());
							List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataArray);
							// Null or empty results are skipped. The cap check runs after adding,
							// so the total can pass 10000, e.g. 9000 plus 3000 gives 12000, which
							// the caller trims.
							if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
								operateErrorInfoList.addAll(operateErrorInfo);	
							} else {
								operateErrorInfo = null;
							}
							bizDataArray = null;
							//当错误的数量达到控制上限，那么就立即终止后续的执行
							if (operateErrorInfoList.size() >= 10000) {
								break;
							}
						}
						
						logger.info("singleExeData->分录分批数据量:{}，巡检类型是DynamicObject的巡检插件名称：{}，于时间：{}执行完成。", batchIdList.size(), pluginName, DateUtils.getCurrentDateStr());
						batchIdList.clear();
						batchIdList = null;
					} else {
						DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, unitQFilter);
						operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataArray);
						bizDataArray = null;
						logger.info("singleExeData->含分录但不分批次,巡检类型是DynamicObject的巡检插件名称：{}，于时间：{}执行完成。", pluginName, DateUtils.getCurrentDateStr());
					}
					entryIdDataSet.close();
				} finally {
					if (filterDataSet != null) {
						filterDataSet.close();
					}
				}
			}
		} else {//选中的是Dataset对象
			// Each DataSet is closed right after the plugin returns, so the plugin must finish
			// reading it inside exeInspectUnitExtPlugin.
			if (billEntrySympol == null || "".equals(billEntrySympol)) {
				//不含分录行的业务实体，不需要对其分批次操作。
				DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, unitQFilter);
				operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
				if (bizDataSet != null) {
					bizDataSet.close();
				}
				logger.info("singleExeData->不包含分录,巡检类型是DataSet的巡检插件名称：{},于时间：{}执行完成。", pluginName, DateUtils.getCurrentDateStr());
			} else {//含有分录的处理
				//逐行循环分录，分批次。
				String selectFields = "id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid"));
				DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields, unitQFilter);
				try {
					//根据id分组统计分录数量
					DataSet entryIdDataSet = filterDataSet.groupBy(new String[] {"id"})
	                        .count("entryid").finish();
					DataSet totalEntryIdDataSet = entryIdDataSet.copy();
					Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
					if (totalEntryIdNum >= 10000L) {
						operateErrorInfoList = new ArrayList<>(16);
						List<Set<Object>> batchIdList = getBatchIdList(entryIdDataSet);
						int batchNum = batchIdList.size();
						// Each processed batch is removed through the iterator so its id set can
						// be released during the loop; a break leaves the remaining batches in the
						// list.
						Iterator<Set<Object>> batchIdIterator = batchIdList.iterator();
						while (batchIdIterator.hasNext()) {
    						Set<Object> singleBatch = batchIdIterator.next();
							DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, new QFilter("id", "in", singleBatch).toArray());
							List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
							if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
								operateErrorInfoList.addAll(operateErrorInfo);							
							} else {
								operateErrorInfo = null;
							}	
							if (bizDataSet != null) {
								bizDataSet.close();
							}
							//当错误的数量达到控制上限，那么就立即终止后续的执行
							if (operateErrorInfoList.size() >= 10000) {
								break;
							}
							batchIdIterator.remove();
						}
						logger.info("singleExeData->分录分批次数量：{},巡检类型是DataSet的巡检插件名称：{}，于时间：{}执行完成。", batchNum, pluginName, DateUtils.getCurrentDateStr());
						batchIdList = null;
					} else {
						DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, unitQFilter);
						operateErrorInfoList = pluginService.exeInspectUnitExtPlugin(bizDataSet);
						if (bizDataSet != null) {
							bizDataSet.close();
						}
						logger.info("singleExeData->包含分录但是不分批次,巡检类型是DataSet的巡检插件名称：{}，于时间：{}执行完成。", pluginName, DateUtils.getCurrentDateStr());
					}
					entryIdDataSet.close();
				} finally {
					if (filterDataSet != null) {
						filterDataSet.close();
					}
				}
				
				
			}
		}
		return operateErrorInfoList;
		
	}

	/** 
	 * 按单据id分批次执行数据，错误数量达到上限时终止后续批次。
	 */
	private List<OperateErrorInfo> batchExeData(
			String inspectEntity,
			String queryFieldKeys,
			List<Object> objectList, 
			long factBatchMaxNum, 
			AbstractDmfPlugin pluginService
	) {
		// For each id partition, repeats singleExeData's choice of data type and entry grouping,
		// restricted to that partition's ids. It stops after any partition once 10000 errors have
		// been gathered.
		List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(16);
		int objectSize = objectList.size();
		List<List<Object>> partitionList = DmfSchemeExecuteHelper.partition(objectList, (int)factBatchMaxNum);
		int bizDataType = pluginService.getInspectOptionInfo().getBizDataType();
		String pluginName = pluginService.getClass().getName();
		logger.info("batchExeData->插件名称：{}，于时间：{}开始批量执行数据量为{}的数据。",pluginName, DateUtils.getCurrentDateStr(), objectSize);
		// The partition counter starts at 1 and is used only in log messages, including the one
		// naming the partition that failed.
		int i = 1;
		try {
			Iterator<List<Object>> batchBillIdIterator = partitionList.iterator();
			while (batchBillIdIterator.hasNext()) {
			    
    			List<Object> batchBillIds = batchBillIdIterator.next();
			    
			    //若为多线程中断，采用此代码模拟中断
				getMulTermination();
				String billEntrySympol = pluginService.getInspectOptionInfo().getBillEntrySympol();
				QFilter[] qFilterIdArray = new QFilter("id", "in", batchBillIds).toArray();
				if (bizDataType == 0) {//选中的是DynamicObject对象
					if (billEntrySympol == null || "".equals(billEntrySympol)) {
						//不含分录行的业务实体，不需要对其分批次操作。
						DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, qFilterIdArray);
						// addAll needs a non-null list, so the plugin must return an empty list
						// rather than null on this path.
						operateErrorInfoList.addAll(pluginService.exeInspectUnitExtPlugin(bizDataArray));
						bizDataArray = null;
					} else {//含有分录的处理
						//逐行循环分录，分批次。
						String selectFields = "id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid"));
						//查询单据id及分录id用于分组计数，使用后立即关闭
						DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields, qFilterIdArray);
						try {
							//根据id分组统计分录数量
							DataSet entryIdDataSet = filterDataSet.groupBy(new String[] {"id"})
	                                .count("entryid").finish();
							DataSet totalEntryIdDataSet = entryIdDataSet.copy();
							Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
							if (totalEntryIdNum >= 10000L) {
								List<Set<Object>> batchIdList = getBatchIdList(entryIdDataSet);
								for (Set<Object> singleBatch : batchIdList) {
									DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, new QFilter("id", "in", singleBatch).toArray());
									List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataArray);
									// Calling size() here also needs a non-null result from the
									// plugin.
									if (operateErrorInfo.size() <= 0) {
										operateErrorInfo = null;
									} else {
										operateErrorInfoList.addAll(operateErrorInfo);
									}
									//当错误的数量达到控制上限，那么就立即终止后续的执行
									if (operateErrorInfoList.size() >= 10000) {
										// This break leaves only the entry-group loop; the check
										// after the partition then stops the remaining partitions.
										break;
									}
									bizDataArray = null;
								}
							} else {
								DynamicObject[] bizDataArray = queryBizDataArray(inspectEntity, queryFieldKeys, qFilterIdArray);
								operateErrorInfoList.addAll(pluginService.exeInspectUnitExtPlugin(bizDataArray));
								bizDataArray = null;
							}
							entryIdDataSet.close();
						} finally {
							if (filterDataSet != null) {
								filterDataSet.close();
							}
						}
					}
				
				} else {//选中的是Dataset对象
					if (billEntrySympol == null || "".equals(billEntrySympol)) {
						//不含分录行的业务实体，不需要对其分批次操作。
						DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, qFilterIdArray);
						List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
						if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
							operateErrorInfoList.addAll(operateErrorInfo);
						} else {
							operateErrorInfo = null;
						}
						if (bizDataSet != null) {
							bizDataSet.close();
						}
					} else {//含有分录的处理
						//逐行循环分录，分批次。
						String selectFields =  "id,".concat(billEntrySympol.concat(".").concat("id").concat(" entryid"));
						DataSet filterDataSet = queryBizDataSet(inspectEntity, selectFields,  qFilterIdArray);
						try {
							//根据id分组统计分录数量
							DataSet entryIdDataSet = filterDataSet.groupBy(new String[] {"id"})
	                                .count("entryid").finish();
							DataSet totalEntryIdDataSet = entryIdDataSet.copy();
							Long totalEntryIdNum = getTotalEntryIdNum(totalEntryIdDataSet);
							if (totalEntryIdNum >= 10000L) {
								List<Set<Object>> batchIdList = getBatchIdList(entryIdDataSet);
								logger.error("batchExeData->按单分批，第{}批的数据，按照分录分批之后，批次数是->{}。", i, batchIdList.size());
								Iterator<Set<Object>> batchIdIterator = batchIdList.iterator();
								while (batchIdIterator.hasNext()) {
    								Set<Object> singleBatch = batchIdIterator.next();
									DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, new QFilter("id", "in", singleBatch).toArray());
									List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
									if (operateErrorInfo.size() <= 0) {
										operateErrorInfo = null;
									} else {
										operateErrorInfoList.addAll(operateErrorInfo);
									}
									if (bizDataSet != null) {
										bizDataSet.close();
									}
									//当错误的数量达到控制上限，那么就立即终止后续的执行
									if (operateErrorInfoList.size() >= 10000) {
										break;
									}
									batchIdIterator.remove();
								}
								batchIdList = null;
							} else {
								DataSet bizDataSet = queryBizDataSet(inspectEntity, queryFieldKeys, qFilterIdArray);
								List<OperateErrorInfo> operateErrorInfo = pluginService.exeInspectUnitExtPlugin(bizDataSet);
								if (operateErrorInfo != null && operateErrorInfo.size() > 0) {
									operateErrorInfoList.addAll(operateErrorInfo);
								} else {
									operateErrorInfo = null;
								}
								if (bizDataSet != null) {
									bizDataSet.close();
								}
							}
							entryIdDataSet.close();
						} finally {
							if (filterDataSet != null) {
								filterDataSet.close();
							}
						}
					}
				}
				logger.error("batchExeData->按单分批，第{}批的数据执行完毕。", i);
				waitTime(500L);
				i++;
				batchBillIdIterator.remove();
				//当错误的数量达到控制上限，那么就立即终止后续的执行
				if (operateErrorInfoList.size() >= 10000) {
					break;
				}
				
			}
		} catch (Exception e) {
			// Every failure, termination included, is rethrown as a KDBizException whose message
			// is the exception text followed by its stack trace.
			String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			logger.error("batchExeData->按单分批，第{}批的数据执行时，发生如下异常：{}", i, expMsg);	
			throw new KDBizException(expMsg);
		} finally {
			partitionList = null;
			pluginService = null;
			// The id list is emptied for the caller as well; executeSingleUnitLogic passes a list
			// it has just queried and does not use afterwards.
			objectList.clear();
			objectList = null;
			logger.info("batchExeData->插件名称：{}，于时间：{}批量执行数据量为{}的数据执行结束。",pluginName, DateUtils.getCurrentDateStr(), objectSize);
		}
		return operateErrorInfoList;
	}
	
	/**
	 * Sums the per-bill entry counts into one row and returns that sum. For example, bills with 3,
	 * 5 and 9000 entries give 9008. The input set is closed on success, and any failure is logged
	 * and rethrown as a KDBizException.
	 */
	public Long getTotalEntryIdNum(DataSet totalEntryIdDataSet) {
		Long totalEntryIdNum = 0L;
		try {
			DataSet totalEntryId = totalEntryIdDataSet.groupBy().sum("entryid").finish();
			try {
				totalEntryIdNum = (totalEntryId.next().getLong("entryid"));
				totalEntryIdDataSet.close();
			} finally {
				if (totalEntryId != null) {
					totalEntryId.close();
				}
			}
		} catch (Exception e) {
			String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
			logger.error("对分录分组计数之后的求和存在异常:{}，请检查。", e.toString().concat(Arrays.toString(e.getStackTrace())));
			throw new KDBizException(expMsg);
		}
		return totalEntryIdNum;
	}
	
	/**
	 * Works in two passes. Over a copy, each bill with 10000 or more entries gets a batch of its
	 * own. Over the original, the remaining bills are packed in order while their running total
	 * stays below 10000. For example, counts A=12000, B=4000, C=5000 and D=3000 give [{A}], then B
	 * (4000) and C (9000) join one set, and D pushes the total to 12000, so {B,C} is closed and a
	 * new set starts with D at 3000. The result is [{A},{B,C},{D}].
	 */
	private List<Set<Object>> getBatchIdList(DataSet entryIdDataSet) {
		List<Set<Object>> partition = new ArrayList<>(16);
		Set<Object> maxNumBillIds = new HashSet<Object>(16);
		DataSet maxNumDataSet = entryIdDataSet.copy();
		try {
			for (Row row : maxNumDataSet) {
				int entryIdCount = row.getInteger("entryid");
				Long id = row.getLong("id");
				if (entryIdCount >= 10000) {
					maxNumBillIds.add(id);
					Set<Object> maxBillIdSet = new HashSet<Object>(16);
					maxBillIdSet.add(id);
					partition.add(maxBillIdSet);
				}
			}
		} finally {
			if (maxNumDataSet != null) {
				maxNumDataSet.close();
			}
		}
		int addUpEntryIdCount = 0;
		//若把该逻辑放在循环中，那么遍历每个单据，都会创建Set对象时，会极大影响性能。
		Set<Object> addUpIdSet = new HashSet<Object>(16);
		for (Row row : entryIdDataSet) {
			Long id = row.getLong("id");
			// Bills already placed alone in the first pass are skipped so they are not queried
			// twice.
			if (maxNumBillIds.contains(id)) continue;
			int entryIdCount = row.getInteger("entryid");
			addUpEntryIdCount += entryIdCount;
			if (addUpEntryIdCount < 10000) {
				addUpIdSet.add(id);
			} else {
				partition.add(addUpIdSet);
				addUpIdSet = new HashSet<Object>(16);
				addUpIdSet.add(id);
				addUpEntryIdCount = entryIdCount;
			}
		}
		// The last open set is always appended, and is empty when every bill was placed alone in
		// the first pass.
		partition.add(addUpIdSet);
		return partition;
	}
	


	/** 
	 * 检查当前子规则是否已被终止，已终止时抛出异常。
	 */
	private boolean getMulTermination() {
		// Takes the first key of the per-unit count map as the unit to check, so the map must
		// identify the unit being run; the method returns false or throws.
		Set<Long> inspectUnitSet = inspectUnitContext.getInspectUnitCountNum().keySet();
		Long inspectUnitId = inspectUnitSet.stream().iterator().next();
		boolean mulTermination = DmfSchemeExecuteHelper.getMulTermination(inspectUnitId);
		if (mulTermination) {
			throw new KDBizException(ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。",
					"IuPluginExecutor_0", "mpscmm-msbd-datamanage"));
		}
		return false;
	}
	
}
