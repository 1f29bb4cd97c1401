/*
 * Holds one inspection exception. Fields are set only through getInstance and exposed only through
 * getters, so an instance cannot change after it is built.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * 巡检异常信息：插件类、提示、单据ID、分录ID、单据编号
 */
public class DmfExpMsgInfo {

	private String className;
	private String msg;
	private Long pkValue;
	private Long entryId;
	private String billno;

	public static DmfExpMsgInfo getInstance(String className, String msg, Long pkValue, Long entryId, String billno) {
		DmfExpMsgInfo info = new DmfExpMsgInfo();
		info.className = className;
		info.msg = msg;
		info.pkValue = pkValue;
		info.entryId = entryId;
		info.billno = billno;
		return info;
	}

	public String getClassName() {
		return className;
	}

	public String getMsg() {
		return msg;
	}

	public Long getPkValue() {
		return pkValue;
	}

	public Long getEntryId() {
		return entryId;
	}

	public String getBillno() {
		return billno;
	}
}
