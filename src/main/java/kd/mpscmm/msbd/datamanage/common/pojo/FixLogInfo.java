/*
 * Read-only fix record returned by plugin fix methods. saveFixLog copies each getter into one fix
 * log entry column, with seq stored as billseq. Before and after values are kept as text.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * 一条修复记录：单据、分录、字段与修复前后的值，写入修复日志。
 */
public class FixLogInfo {

	private Long billId;

	private String billNo;

	private Integer seq;

	private Long entryId;

	private String fieldKey;

	private String fieldName;

	private String beforeValue;

	private String afterValue;

	public FixLogInfo(Long billId, String billNo, Integer seq, Long entryId, String fieldKey, String fieldName,
			String beforeValue, String afterValue) {
		this.billId = billId;
		this.billNo = billNo;
		this.seq = seq;
		this.entryId = entryId;
		this.fieldKey = fieldKey;
		this.fieldName = fieldName;
		this.beforeValue = beforeValue;
		this.afterValue = afterValue;
	}

	public Long getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public Integer getSeq() {
		return seq;
	}

	public Long getEntryId() {
		return entryId;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getBeforeValue() {
		return beforeValue;
	}

	public String getAfterValue() {
		return afterValue;
	}
}
