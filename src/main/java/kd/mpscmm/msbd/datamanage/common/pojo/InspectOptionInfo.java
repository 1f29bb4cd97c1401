/*
 * Mutable option holder a plugin fills during inspection setup to tell the executor how to fetch
 * and batch the business data. An untouched instance has 0, 0 and null, which by the field notes
 * means executor fetching of DynamicObject data with no entry to batch by.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * 巡检选项：取数方式、业务数据类型与分录标识，由插件在 beginInspectOperation/onPreparePropertys 中设置。
 */
public class InspectOptionInfo {

	/** 0：由执行器按字段取数；其它：插件自行取数 */
	private int methodSelect;

	/** 0：DynamicObject；1：DataSet；2：单据（插件自行处理） */
	private int bizDataType;

	/** 分录标识，含分录时按分录数量分批 */
	private String billEntrySympol;

	/**
	 * Returns a new instance on every call; nothing is cached or shared.
	 */
	public static InspectOptionInfo getInstance() {
		return new InspectOptionInfo();
	}

	public int getMethodSelect() {
		return methodSelect;
	}

	public void setMethodSelect(int methodSelect) {
		this.methodSelect = methodSelect;
	}

	public int getBizDataType() {
		return bizDataType;
	}

	public void setBizDataType(int bizDataType) {
		this.bizDataType = bizDataType;
	}

	public String getBillEntrySympol() {
		return billEntrySympol;
	}

	public void setBillEntrySympol(String billEntrySympol) {
		this.billEntrySympol = billEntrySympol;
	}
}
