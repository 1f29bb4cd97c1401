/*
 * Holds one inventory bill: its id, number, inventory scheme (as an id and as a loaded
 * DynamicObject) and its entry rows. Rows are added through addNewEntry, which creates an
 * InvBillEntryModel, appends it to the list and returns it for the caller to fill.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存单据：单据ID、编号、库存事务及物料分录
 */
public class InvBillModel {

	private Long pkValue;
	private String billNo;
	/**
	 * invSchemeId and invScheme are set separately, and nothing keeps the id equal to the loaded
	 * object's pk.
	 */
	private Long invSchemeId;
	private DynamicObject invScheme;
	private List<InvBillEntryModel> billEntrys = new ArrayList<>(16);

	public static InvBillModel getInstance() {
		return new InvBillModel();
	}

	/** 新增一行物料分录 */
	public InvBillEntryModel addNewEntry() {
		InvBillEntryModel entry = new InvBillEntryModel();
		billEntrys.add(entry);
		return entry;
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller change this bill's entries.
	 */
	public List<InvBillEntryModel> getBillEntrys() {
		return billEntrys;
	}

	public Long getPkValue() {
		return pkValue;
	}

	public void setPkValue(Long pkValue) {
		this.pkValue = pkValue;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public Long getInvSchemeId() {
		return invSchemeId;
	}

	public void setInvSchemeId(Long invSchemeId) {
		this.invSchemeId = invSchemeId;
	}

	public DynamicObject getInvScheme() {
		return invScheme;
	}

	public void setInvScheme(DynamicObject invScheme) {
		this.invScheme = invScheme;
	}
}
