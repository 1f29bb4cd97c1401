/*
 * Builds query paths for the inventory material entry, e.g. getEntryField("qty") gives
 * "billentry.qty".
 */
package kd.mpscmm.msbd.datamanage.common.consts.im;

/**
 * 库存单据物料分录常量
 */
public class InvBillEntryConst {

	/** 物料分录标识 */
	public static final String ENTRY = "billentry";

	/** 分录字段的查询路径：billentry.字段 */
	public static String getEntryField(String field) {
		return ENTRY + "." + field;
	}
}
