/*
 * Plain holder for one material entry row of an inventory bill: its entry id, row sequence, and
 * the inbound and outbound inventory status and type ids. InvBillModel.addNewEntry creates these
 * rows, attaches them to its list and hands them back to be filled.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * 库存单据物料分录：分录ID、行号、出入库库存状态与库存类型
 */
public class InvBillEntryModel {

	/**
	 * All fields are boxed, so an unset value reads back as null rather than 0 and callers must
	 * check for null before unboxing.
	 */
	private Long entryId;
	private Integer seq;
	/** 入库库存状态 */
	private Long invStatusId;
	/** 入库库存类型 */
	private Long invTypesId;
	/** 出库库存状态 */
	private Long outInvStatusId;
	/** 出库库存类型 */
	private Long outInvTypesId;

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	public Long getInvStatusId() {
		return invStatusId;
	}

	public void setInvStatusId(Long invStatusId) {
		this.invStatusId = invStatusId;
	}

	public Long getInvTypesId() {
		return invTypesId;
	}

	public void setInvTypesId(Long invTypesId) {
		this.invTypesId = invTypesId;
	}

	public Long getOutInvStatusId() {
		return outInvStatusId;
	}

	public void setOutInvStatusId(Long outInvStatusId) {
		this.outInvStatusId = outInvStatusId;
	}

	public Long getOutInvTypesId() {
		return outInvTypesId;
	}

	public void setOutInvTypesId(Long outInvTypesId) {
		this.outInvTypesId = outInvTypesId;
	}
}
