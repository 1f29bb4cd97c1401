/*
 * Checks bills whose header holds three totals (amount with tax, tax, and amount) against the sums
 * of the matching amounts on their entry rows, and reports each mismatch as an error message. The
 * field keys come from a JSON custom parameter on the running unit, or from fixed default keys
 * when that parameter is null or empty. onPreparePropertys and exeInspectUnitExtPlugin(DataSet)
 * make the same choice, so the fields that are loaded are the ones later grouped. The DataSetX
 * path uses only the default keys and emits five-column rows built by the nested map function.
 * fixDynamicObject works on loaded bill objects, rewrites the header total with tax from its
 * entries and saves the changed bills.
 */
package kd.mpscmm.msbd.datamanage.inspect.common;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * @Description 金额稽核
 */
public class SumQtyInspectPlugin extends AbstractDmfPlugin {
	public static final Log logger = LogFactory.getLog(SumQtyInspectPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // A null or empty custom parameter selects the eight default keys; any other value is
        // parsed through getSumQtyInfo into the same eight-key shape.
        String customParameters = this.getExeDmfUnitInfo().getCustomParameter();
        if(customParameters == null||"".equals(customParameters)) {
            Collections.addAll(e.getFieldKeys(), "id","billno","totalallamount","totaltaxamount","totalamount","billentry.amountandtax","billentry.amount","billentry.taxamount");											
        }else {												  
            List<String> fieldKeys = this.getQueryFields();
            e.getFieldKeys().addAll(fieldKeys);
        }
       
        // When option info exists, it gets billentry as the entry key and business data type 1;
        // these values are the same in both branches above.
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBillEntrySympol("billentry");
            inspectOptionInfo.setBizDataType(1);
        }
											   
    }

	/**
	 * Runs the three total checks over the rows in args and returns one OperateErrorInfo for each
	 * failed check. The custom branch compares the values row by row in Java, while the default
	 * branch filters out the mismatches inside each grouped DataSet.
	 */
	@Override
	public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
		// A single bill can add up to three entries here, one for each total that fails.
		List<OperateErrorInfo> errorInfo = new ArrayList<OperateErrorInfo>();
		
		String customParameters = this.getExeDmfUnitInfo().getCustomParameter();
		// 判断单位是否定义了稽核参数
	    try {    // 有 - 从配置的参数中获取
		    if(customParameters != null &&!"".equals(customParameters)) {
				SumQtyInfo sumQtyInfo = getSumQtyInfo();
			    
				String billentry = sumQtyInfo.getBillentry();
				// Entry keys are relative to the entry, so each one is prefixed with the entry key
				// and a dot. For example, entry billentry with amount gives billentry.amount,
				// which is also the name the summed column keeps.
				String billentryConcat = billentry.concat(".");
				String amountandtax = billentryConcat.concat(sumQtyInfo.getAmountandtax());
				String amount = billentryConcat.concat(sumQtyInfo.getAmount());
				String taxamount = billentryConcat.concat(sumQtyInfo.getTaxamount());
			    
			    // 根据业务编码，分组求和
				DataSet cleanResult = args.groupBy(new String[] {"id", sumQtyInfo.getBillno(), sumQtyInfo.getTotalallamount(),sumQtyInfo.getTotaltaxamount(),sumQtyInfo.getTotalamount()})
						.sum(amountandtax)
						.sum(amount)
						.sum(taxamount)
						.finish();
			    // cleanResult has one row for each distinct combination of id, bill number and the
			    // three header totals, with every entry column summed over that bill's rows.
			    for (Row row:cleanResult) {
			    	String billNo = row.getString(sumQtyInfo.getBillno());
			    	BigDecimal totalAllAmount = row.getBigDecimal(sumQtyInfo.getTotalallamount());
			    	BigDecimal sumAllAmount = row.getBigDecimal(amountandtax);
			    	// compareTo ignores scale, so a header of 100.00 matches an entry sum of
			    	// 100.0; a null sum counts as a mismatch.
			    	if (sumAllAmount == null || totalAllAmount.compareTo(sumAllAmount) != 0) {
			    		String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
	                    String msg2 = ResManager.loadKDString("单头价税合计与分录计量单位的价税合计不一致。", "SumQtyInspectPlugin_4", "mpscmm-msbd-datamanage", new Object[0]);
	                    String msg = String.format(msg1, billNo, msg2);
	                    errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
		    		}
			    	
			    	BigDecimal totalTaxAmount = row.getBigDecimal(sumQtyInfo.getTotaltaxamount());
			    	BigDecimal sumTaxAmount = row.getBigDecimal(taxamount);
			    	if (sumTaxAmount == null ||  totalTaxAmount.compareTo(sumTaxAmount) != 0) {
			    		String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
	                    String msg2 = ResManager.loadKDString("单头税额与分录税额求和不一致。", "SumQtyInspectPlugin_3", "mpscmm-msbd-datamanage", new Object[0]);
	                    String msg = String.format(msg1, billNo, msg2);
	                    errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
		    		}
			    	
			    	BigDecimal totalAmount = row.getBigDecimal(sumQtyInfo.getTotalamount());
			    	BigDecimal sumAmount = row.getBigDecimal(amount);
			    	// This is the same test as the two above, written inverted: a matching amount
			    	// moves on to the next row, and anything else, including a null sum, is
			    	// reported.
			    	if (sumAmount != null && totalAmount.compareTo(sumAmount) == 0) {
			    		continue;
			    	} else {
			    		String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
	                    String msg2 = ResManager.loadKDString("单头金额与分录金额求和不一致。", "SumQtyInspectPlugin_2", "mpscmm-msbd-datamanage", new Object[0]);
	                    String msg = String.format(msg1, billNo, msg2);
	                    errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
			    	}
			    }
			    cleanResult.close();
		    }// 没有 - 使用默认字段
		    else {
		        // Each default check selects only the four columns it needs and groups by id, bill
		        // number and one header total. It then sums the matching entry column, which keeps
		        // its name after finish, and keeps only the groups where the header differs from
		        // that sum, so every row that remains is an error.
		        try (DataSet totalAllAmount = args
		                .copy()
		                .select(new String[] {"id","billno", "totalallamount", "billentry.amountandtax"})) {
		        	DataSet cleanOutTotalAllAmount = totalAllAmount.groupBy(new String[] {"id", "billno", "totalallamount"}).sum("billentry.amountandtax").finish().filter("totalallamount!=billentry.amountandtax");
		        	for (Row row:cleanOutTotalAllAmount) {
		        	    String billNo = row.getString("billno");
		        		String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
                        String msg2 = ResManager.loadKDString("单头价税合计与分录计量单位的价税合计不一致。", "SumQtyInspectPlugin_4", "mpscmm-msbd-datamanage", new Object[0]);
                        String msg = String.format(msg1, billNo, msg2);
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
		        	}
		        	cleanOutTotalAllAmount.close();
				}
		        
		        // Like the check above, this one works on args.copy(), while the amount check
		        // below selects from args itself and runs last.
		        try (DataSet totalTaxAmount = args
                        .copy()
                        .select(new String[] {"id","billno", "totaltaxamount", "billentry.taxamount"})) {
	                DataSet cleanOutTotalTaxAmount = totalTaxAmount.groupBy(new String[] {"id", "billno", "totaltaxamount"}).sum("billentry.taxamount").finish().filter("totaltaxamount!=billentry.taxamount");
	                for (Row row:cleanOutTotalTaxAmount) {
	                    String billNo = row.getString("billno");
	                    String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
                        String msg2 = ResManager.loadKDString("单头税额与分录税额求和不一致。", "SumQtyInspectPlugin_3", "mpscmm-msbd-datamanage", new Object[0]);
                        String msg = String.format(msg1, billNo, msg2);
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
	                }
	                cleanOutTotalTaxAmount.close();
				}
		        
		        try (DataSet totalAmount = args
                        .select(new String[] {"id","billno", "totalamount", "billentry.amount"})) {
	                DataSet cleanOutTotalAmount = totalAmount.groupBy(new String[] {"id", "billno", "totalamount"}).sum("billentry.amount").finish().filter("totalamount!=billentry.amount");
	                for (Row row:cleanOutTotalAmount) {
	                    String billNo = row.getString("billno");
	                    String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
                        String msg2 = ResManager.loadKDString("单头金额与分录金额求和不一致。", "SumQtyInspectPlugin_2", "mpscmm-msbd-datamanage", new Object[0]);
                        String msg = String.format(msg1, billNo, msg2);
                        errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg, row.getLong("id"), row.getLong("id"), billNo));
	                }
	                cleanOutTotalAmount.close();
				}
		    }
	   } catch (Exception e) {
		   // Any failure in either branch is logged and rethrown as a KDBizException whose message
		   // is the exception text followed by its stack trace, so no partial error list is
		   // returned.
		   String expMsg = e.toString().concat(Arrays.toString(e.getStackTrace()));
		   logger.error("单头金额与分录金额的插件在执行时，出现了异常:{}",e.toString().concat(Arrays.toString(e.getStackTrace())));
		   throw new KDBizException(expMsg);
	   }
	   // FORMATTER is inherited; this logs the end time of the batch and the number of errors
	   // collected.
	   logger.info("本批次巡检执行结束时间：{},数据异常的数量是{}",FORMATTER.format(LocalDateTime.now()),errorInfo.size());
	   return errorInfo;
	}
	/**
	 * Distributed variant of the same three checks, using the default keys whatever the custom
	 * parameter holds. Each mismatching group becomes one row shaped by resultMsg, and the three
	 * result sets are joined with union into the value returned.
	 */
	@Override
	public DataSetX exeInspectUnitExtPlugin(DataSetX args) {
		RowMeta resultMsg = this.getResultMsg();
		DataSetX totalAllAmount = args.select(new String[] {"id", "billno", "totalallamount", "billentry.amountandtax"});
		DataSetX cleanOutTotalAllAmount = totalAllAmount.groupBy(new String[] {"id", "billno", "totalallamount"}).sum("billentry.amountandtax");
		cleanOutTotalAllAmount = cleanOutTotalAllAmount.filter("totalallamount!=billentry.amountandtax");

		// The tag all, tax or amount decides which message the map function writes for the rows
		// from this check.
		DataSetX totalAllAmountResult = cleanOutTotalAllAmount.map(new SumQtyInspectMapFunction(getExeDmfUnitInfo().getEntityNumber(), "all", resultMsg));
		
		DataSetX totalTaxAmount = args.select(new String[] {"id", "billno", "totaltaxamount", "billentry.taxamount"});
		DataSetX cleanOutTotalTaxAmount = totalTaxAmount.groupBy(new String[] {"id", "billno", "totaltaxamount"}).sum("billentry.taxamount");
		cleanOutTotalTaxAmount = cleanOutTotalTaxAmount.filter("totaltaxamount!=billentry.taxamount");

		DataSetX totalTaxAmountResult = cleanOutTotalTaxAmount.map(new SumQtyInspectMapFunction(getExeDmfUnitInfo().getEntityNumber(), "tax", resultMsg));
		
		DataSetX totalAmount = args.select(new String[] {"id", "billno", "totalamount", "billentry.amount"});
		DataSetX cleanOutTotalAmount = totalAmount.groupBy(new String[] {"id", "billno", "totalamount"}).sum("billentry.amount");
		cleanOutTotalAmount = cleanOutTotalAmount.filter("totalamount!=billentry.amount");

		DataSetX totalAmountResult = cleanOutTotalAmount.map(new SumQtyInspectMapFunction(getExeDmfUnitInfo().getEntityNumber(), "amount", resultMsg));
		DataSetX allResult = totalAllAmountResult.union(totalTaxAmountResult).union(totalAmountResult);

		return allResult;
	}

	/**
	 * Expects the custom parameter to be a JSON list whose first element is a map with a val
	 * entry. That entry is itself a JSON string of a SumQtyInfo, so the text is parsed twice, and
	 * only the first element is read.
	 */
	private SumQtyInfo getSumQtyInfo() {
		List<Map> customParameterColl = SerializationUtils.fromJsonStringToList(this.getExeDmfUnitInfo().getCustomParameter(), Map.class);
		String parameter = (String)customParameterColl.get(0).get("val");
		SumQtyInfo sumQtyInfo = SerializationUtils.fromJsonString(parameter, SumQtyInfo.class);
		return sumQtyInfo;
	}
	
	/**
	 * Builds the load list in the same shape the custom check groups on: id and the three header
	 * keys as written, then the three entry keys, each prefixed with the entry key and a dot.
	 */
	private List<String> getQueryFields() {
		SumQtyInfo sumQtyInfo = getSumQtyInfo();
		
		List<String> fieldKeys = new ArrayList(16);
		
		fieldKeys.add("id");
		fieldKeys.add(sumQtyInfo.getBillno());
		fieldKeys.add(sumQtyInfo.getTotalallamount());
		fieldKeys.add(sumQtyInfo.getTotalamount());
		fieldKeys.add(sumQtyInfo.getTotaltaxamount());
		String billEntry = sumQtyInfo.getBillentry();
		fieldKeys.add(billEntry.concat(".").concat(sumQtyInfo.getAmountandtax()));
		fieldKeys.add(billEntry.concat(".").concat(sumQtyInfo.getAmount()));
		fieldKeys.add(billEntry.concat(".").concat(sumQtyInfo.getTaxamount()));

		return fieldKeys;
	}

	/**
	 * Repairs only the header amount with tax; the tax and amount totals are left as they are. For
	 * each bill it sums amountandtax over the billentry rows and, when the sum differs, writes it
	 * into totalallamount. Example: entries of 30 and 70 with a header of 90 set the header to 100
	 * and log the change from 90 to 100.
	 */
	@Override
	public List<FixLogInfo> fixDynamicObject(DynamicObject[] bizData) {
		Set<DynamicObject> updateList = new HashSet(16);
		// Changed bills are collected for a single batch save, and each changed bill adds one fix
		// log entry.
		List<FixLogInfo> fixLogInfoList = new ArrayList(16);
		// 找到单头金额的名称
		Map<String, String> fieldName = DmfSchemeExecuteHelper.getFieldName(getExeDmfUnitInfo().getEntityNumber(),
				"totalallamount");

		for (DynamicObject bill : bizData) {
			BigDecimal totalAllAmount = bill.getBigDecimal("totalallamount");
			DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
			// The sum starts at zero, so a bill with no entry rows sums to zero and is skipped by
			// the check below.
			BigDecimal sumAllAmount = BigDecimal.ZERO;
			for (DynamicObject row : billEntry) {
				sumAllAmount = sumAllAmount.add(row.getBigDecimal("amountandtax"));
			}
			
			// 如果该单据合计金额为0 则不需要修复 或相同则不需要修复
			if(BigDecimal.ZERO.compareTo(sumAllAmount)==0 || sumAllAmount.compareTo(totalAllAmount)==0) {
				// compareTo treats 100 and 100.00 as equal, so a difference in scale alone is
				// never rewritten.
				continue;
			}
	        
			// totalAllAmount was read before this set, so the fix log below still records the old
			// header value.
			bill.set("totalallamount", sumAllAmount);
			updateList.add(bill);

			long id = bill.getLong("id");
			String billNo = bill.getString("billno");
			// The display name comes from the single lookup made before the loop; old and new
			// values are stored as their String.valueOf text.
			fixLogInfoList.add(new FixLogInfo(id, billNo, 0, id, "totalallamount", fieldName.get("totalallamount"),
					String.valueOf(totalAllAmount), String.valueOf(sumAllAmount)));
		}
		
		// 判断更新列表内是否有数据
		if (updateList.size() > 0) {
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
		}
		updateList.clear();

		return fixLogInfoList;
	}
	
	/**
	 * JSON bean read from the custom parameter, where each field holds a field key rather than a
	 * value. billno and the three totals are header keys used as written, while amount, taxamount
	 * and amountandtax are keys relative to billentry, which holds the entry key itself.
	 */
	static class SumQtyInfo {
		private String billno;
		private String totalamount;
		private String totaltaxamount;
		private String totalallamount;
		private String amount;
		private String taxamount;
		private String amountandtax;
		private String billentry;

		public SumQtyInfo() {
		}

		public String getBillno() {
			return this.billno;
		}

		public void setBillno(String billno) {
			this.billno = billno;
		}

		public String getTotalamount() {
			return this.totalamount;
		}

		public void setTotalamount(String totalamount) {
			this.totalamount = totalamount;
		}

		public String getTotaltaxamount() {
			return this.totaltaxamount;
		}

		public void setTotaltaxamount(String totaltaxamount) {
			this.totaltaxamount = totaltaxamount;
		}

		public String getTotalallamount() {
			return this.totalallamount;
		}

		public void setTotalallamount(String totalallamount) {
			this.totalallamount = totalallamount;
		}

		public String getAmount() {
			return this.amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getTaxamount() {
			return this.taxamount;
		}

		public void setTaxamount(String taxamount) {
			this.taxamount = taxamount;
		}

		public String getAmountandtax() {
			return this.amountandtax;
		}

		public void setAmountandtax(String amountandtax) {
			this.amountandtax = amountandtax;
		}

		public String getBillentry() {
			return this.billentry;
		}

		public void setBillentry(String billentry) {
			this.billentry = billentry;
		}
		@Override
		public String toString() {
			return "SumQtyInfo{" +
					"billno='" + billno + '\'' +
					", totalamount='" + totalamount + '\'' +
					", totaltaxamount='" + totaltaxamount + '\'' +
					", totalallamount='" + totalallamount + '\'' +
					", amount='" + amount + '\'' +
					", taxamount='" + taxamount + '\'' +
					", amountandtax='" + amountandtax + '\'' +
					", billentry='" + billentry + '\'' +
					'}';
		}
	}

	/**
	 * Turns one grouped mismatch row into a five-column error row: the bill id twice, the entity
	 * number, the formatted message and the bill number. Input column 0 must be the id and column
	 * 1 the bill number, which matches the select order in the DataSetX method.
	 */
	static class SumQtyInspectMapFunction extends MapFunction {
		/**
		 * Names the check that produced the row: all, tax or amount. Any other value leaves the
		 * message column null.
		 */
		private String fieldSympol;
		private String entityNumber;
		/**
		 * Row layout reported to the engine through getResultRowMeta; it has to describe the five
		 * columns that map writes.
		 */
		private RowMeta rowMeta;

		public SumQtyInspectMapFunction(String entityNumber, String fieldSympol, RowMeta rowMeta) {
			this.entityNumber = entityNumber;
			this.fieldSympol = fieldSympol;
			this.rowMeta = rowMeta;
		}

		public RowX map(RowX rowX) {
			RowX newRowX = new RowX(5);
			// Columns 0 and 1 both take the bill id, in the same way the DataSet path passes the
			// id twice to getExpMsg.
			newRowX.set(0, rowX.getLong(0));
			newRowX.set(1, rowX.getLong(0));
			newRowX.set(2, entityNumber);
			String msg = null;

			if ("all".equals(fieldSympol)) {
				String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
				String msg2 = ResManager.loadKDString("单头价税合计与分录计量单位的价税合计不一致。", "SumQtyInspectPlugin_4", "mpscmm-msbd-datamanage", new Object[0]);
				// rowX.get(1) is the bill number; it fills the first placeholder of the message
				// template that all three checks share.
				msg = String.format(msg1, rowX.get(1), msg2);
			}

			if ("tax".equals(fieldSympol)) {
				String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
				String msg2 = ResManager.loadKDString("单头税额与分录税额求和不一致。", "SumQtyInspectPlugin_3", "mpscmm-msbd-datamanage", new Object[0]);
				msg = String.format(msg1, rowX.get(1), msg2);
			}

			if ("amount".equals(fieldSympol)) {
				String msg1 = ResManager.loadKDString("单据编号：%1$s,存在如下问题：%2$s", "SumQtyInspectPlugin_0", "mpscmm-msbd-datamanage", new Object[0]);
				String msg2 = ResManager.loadKDString("单头金额与分录金额求和不一致。", "SumQtyInspectPlugin_2", "mpscmm-msbd-datamanage", new Object[0]);
				msg = String.format(msg1, rowX.get(1), msg2);
			}

			newRowX.set(3, msg);
			newRowX.set(4, rowX.get(1));
			return newRowX;
		}

		public RowMeta getResultRowMeta() {
			return this.rowMeta;
		}
	}
}
