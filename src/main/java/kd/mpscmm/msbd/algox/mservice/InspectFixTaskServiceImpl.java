/*
 * Repairs records that an inspection flagged, for one inspect unit. execute turns the bill and
 * entry id parameters into sets and loads the unit. fixData then runs, in row order, each enabled
 * plugin row whose class is an AbstractDmfPlugin, calling the fix methods that plugin overrides.
 * saveFixLog stores everything they return in one fix log. Finally a direct SQL update writes into
 * the inspect log entry either the fix log id or the exception text, so that update runs on both
 * paths.
 */
package kd.mpscmm.msbd.algox.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 修复数据的调度任务：巡检日志上“修复数据”时派发。
 * 参数：expBillIdSet 异常单据id，expEntryIdSet 异常分录id，logEntryId 巡检日志分录id，inspectUnitId 巡检单元id。
 * 巡检单元启用的插件逐个修复（调用插件重写的修复方法），修复记录写入修复日志；
 * 巡检日志分录的修复记录写为修复日志id，修复异常时写为异常信息。
 */
public class InspectFixTaskServiceImpl extends AbstractTask {

	private static final Log logger = LogFactory.getLog(InspectFixTaskServiceImpl.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		// A missing or non-collection parameter gives an empty set; numeric ids are normalised to
		// Long so they match Long primary keys.
		Set<Object> expBillIdSet = toIdSet(params.get("expBillIdSet"));
		Set<Object> expEntryIdSet = toIdSet(params.get("expEntryIdSet"));
		Object logEntryId = params.get("logEntryId");
		DynamicObject inspectUnit = BusinessDataServiceHelper.loadSingle(params.get("inspectUnitId"), "msbd_inspectunit");
		String fixedDataDetail;
		try {
			List<FixLogInfo> fixLogInfoList = fixData(inspectUnit, expBillIdSet, expEntryIdSet);
			// The saved fix log's primary key becomes the text stored on the log entry. If any
			// plugin throws, no fix log is saved, not even for records returned by earlier
			// plugins.
			fixedDataDetail = String.valueOf(saveFixLog(inspectUnit, logEntryId, fixLogInfoList));
			logger.info("巡检单元{}修复数据完成，修复记录{}条。", inspectUnit.getPkValue(), fixLogInfoList.size());
		} catch (Exception e) {
			logger.error("巡检单元{}修复数据异常：{}", inspectUnit.getPkValue(), e);
			// The exception text followed by the whole stack trace is what the entry stores
			// instead of a fix log id.
			fixedDataDetail = e.toString().concat(Arrays.toString(e.getStackTrace()));
		}
		// Plain SQL on the scm route; the column receives either the fix log id or the error text
		// from the branch above.
		DB.execute(DBRoute.of("scm"), "update t_msbd_inspectlogentry set ffixeddatadetail_tag = ? where fentryid = ?",
				new Object[] { fixedDataDetail, logEntryId });
	}

	/**
	 * 与执行器相同地准备每个插件（选项、单元信息、查询字段），再按插件重写的修复方法修复：
	 * fixDynamicObject 传异常单据对象，fixMainDataSet 传异常单据的数据，fixDataSet 传异常分录的数据。
	 */
	private List<FixLogInfo> fixData(DynamicObject inspectUnit, Set<Object> expBillIdSet, Set<Object> expEntryIdSet) {
		// The entity reference's primary key is the entity number string; it is used as the query
		// entity and passed to the plugin.
		String inspectEntity = (String) inspectUnit.getDynamicObject("entity").getPkValue();
		Long inspectUnitId = (Long) inspectUnit.getPkValue();
		List<FixLogInfo> fixLogInfoList = new ArrayList<>(16);
		for (DynamicObject row : inspectUnit.getDynamicObjectCollection("pluginentry")) {
			if (!row.getBoolean("pluginenable")) {
				continue;
			}
			String pluginClassUrl = row.getString("pluginclassurl");
			if (StringUtils.isBlank(pluginClassUrl)) {
				continue;
			}
			// Plugins are instantiated by class name. Blank names, disabled rows and classes that
			// are not AbstractDmfPlugin are skipped without any log entry.
			Object pluginClassObj = TypesContainer.createInstance(pluginClassUrl);
			if (!(pluginClassObj instanceof AbstractDmfPlugin)) {
				continue;
			}
			AbstractDmfPlugin pluginService = (AbstractDmfPlugin) pluginClassObj;
			// Same preparation order as inspection: option first, then beginInspectOperation,
			// which may set the bill entry symbol read below.
			InspectOptionInfo option = InspectOptionInfo.getInstance();
			pluginService.setInspectOptionInfo(option);
			pluginService.beginInspectOperation(option);
			// The plan and unit filter lists are empty here, because the target rows are fixed by
			// the id filters; the custom parameters come from this plugin row.
			ExeDmfUnitInfo exeDmfUnitInfo = new ExeDmfUnitInfo(new ArrayList<>(16), inspectUnitId, new ArrayList<>(16),
					row.getString("customparameter_tag"), inspectEntity);
			pluginService.setExeDmfUnitInfo(exeDmfUnitInfo);
			PreparePropertysEventArgs preparePropertysEventArgs = new PreparePropertysEventArgs();
			List<String> fieldKeys = new ArrayList<>(16);
			preparePropertysEventArgs.setFieldKeys(fieldKeys);
			pluginService.onPreparePropertys(preparePropertysEventArgs);
			// The plugin fills fieldKeys in onPreparePropertys; when it adds none, only "id" is
			// queried.
			String queryFieldKeys = fieldKeys.isEmpty() ? "id" : String.join(",", fieldKeys);
			String billEntrySympol = option.getBillEntrySympol();
			QFilter[] billQFilter = new QFilter("id", "in", expBillIdSet).toArray();
			String pluginName = pluginService.getClass().getName();
			// 按插件重写的修复方法选择，不按 bizDataType
			if (isOverride(pluginService, "fixDynamicObject", DynamicObject[].class)) {
				DynamicObject[] bizData = BusinessDataServiceHelper.load(inspectEntity, queryFieldKeys, billQFilter);
				fixLogInfoList.addAll(pluginService.fixDynamicObject(bizData));
			}
			if (isOverride(pluginService, "fixMainDataSet", DataSet.class)) {
				// try-with-resources closes the DataSet once the plugin returns, so the plugin
				// must read it inside the call.
				try (DataSet mainData = QueryServiceHelper.queryDataSet(pluginName, inspectEntity, queryFieldKeys, billQFilter, null)) {
					fixLogInfoList.addAll(pluginService.fixMainDataSet(mainData));
				}
			}
			if (isOverride(pluginService, "fixDataSet", DataSet.class)) {
				// With a blank entry symbol the entry fix uses the bill id filter; otherwise, e.g.
				// symbol "billentry", it filters "billentry.id" in the exception entry ids.
				QFilter[] entryQFilter = StringUtils.isBlank(billEntrySympol) ? billQFilter
						: new QFilter(billEntrySympol.concat(".id"), "in", expEntryIdSet).toArray();
				try (DataSet bizData = QueryServiceHelper.queryDataSet(pluginName, inspectEntity, queryFieldKeys, entryQFilter, null)) {
					fixLogInfoList.addAll(pluginService.fixDataSet(bizData));
				}
			}
		}
		return fixLogInfoList;
	}

	/**
	 * getMethod also finds inherited public methods. If the declaring class is not the base class,
	 * some subclass at any level overrides it. All three fix methods are public on the base, so
	 * the catch only covers names it lacks.
	 */
	private static boolean isOverride(AbstractDmfPlugin pluginService, String methodName, Class<?> parameterType) {
		try {
			return pluginService.getClass().getMethod(methodName, parameterType).getDeclaringClass() != AbstractDmfPlugin.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** 写修复日志：单头为巡检单元及日志分录，每条修复记录一行 */
	private Object saveFixLog(DynamicObject inspectUnit, Object logEntryId, List<FixLogInfo> fixLogInfoList) {
		// Saved even when the list is empty: a header with no rows still gives the log entry a fix
		// log id.
		DynamicObject fixLog = BusinessDataServiceHelper.newDynamicObject("msbd_fixdatalog");
		fixLog.set("inspectunit", inspectUnit);
		fixLog.set("logentryid", logEntryId);
		fixLog.set("fixtime", new Date());
		DynamicObjectCollection fixEntries = fixLog.getDynamicObjectCollection("entryentity");
		for (FixLogInfo fixLogInfo : fixLogInfoList) {
			DynamicObject fixEntry = fixEntries.addNew();
			fixEntry.set("billid", fixLogInfo.getBillId());
			fixEntry.set("billno", fixLogInfo.getBillNo());
			fixEntry.set("billseq", fixLogInfo.getSeq());
			fixEntry.set("billentryid", fixLogInfo.getEntryId());
			fixEntry.set("fieldkey", fixLogInfo.getFieldKey());
			fixEntry.set("fieldname", fixLogInfo.getFieldName());
			fixEntry.set("beforevalue", fixLogInfo.getBeforeValue());
			fixEntry.set("aftervalue", fixLogInfo.getAfterValue());
		}
		SaveServiceHelper.save(new DynamicObject[] { fixLog });
		// The primary key is read after save, which is when the new object gets its id.
		return fixLog.getPkValue();
	}

	/** 调度参数中的id集合（经序列化后数字可能不再是Long） */
	private static Set<Object> toIdSet(Object ids) {
		Set<Object> idSet = new HashSet<>(16);
		if (ids instanceof Collection) {
			for (Object id : (Collection<?>) ids) {
				if (id instanceof Number) {
					idSet.add(((Number) id).longValue());
				} else if (id != null && !"".equals(id)) {
					idSet.add(id);
				}
			}
		}
		return idSet;
	}
}
