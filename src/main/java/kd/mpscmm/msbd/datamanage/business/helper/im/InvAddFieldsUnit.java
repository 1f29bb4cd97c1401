/*
 * Builds query field lists for inventory bill inspection plugins and returns new mutable lists
 * that callers can extend.
 */
package kd.mpscmm.msbd.datamanage.business.helper.im;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.mpscmm.msbd.datamanage.common.consts.im.InvBillEntryConst;

/**
 * 库存单据巡检插件需要查询的字段
 */
public class InvAddFieldsUnit {

	/**
	 * 库存状态与库存类型校验的字段：单据头、库存事务及分录的出入库库存状态、库存类型
	 *
	 * @param formId 库存单据标识（各库存单据的物料分录都是 billentry）
	 */
	public static List<String> getInvStatusAndTypeFields(String formId) {
		List<String> fields = new ArrayList<>(Arrays.asList("id", "billno", "invscheme"));
		// Entry fields get the billentry path, e.g. "invstatus" becomes "billentry.invstatus".
		for (String field : new String[] {"id", "seq", "invstatus", "invtype", "outinvstatus", "outinvtype"}) {
			fields.add(InvBillEntryConst.getEntryField(field));
		}
		return fields;
	}

	/**
	 * 组织间结算虚单校验的字段：单据ID、单据编号
	 *
	 * @param formId 库存单据标识
	 */
	public static List<String> getInvVirtualFields(String formId) {
		return new ArrayList<>(Arrays.asList("id", "billno"));
	}
}
