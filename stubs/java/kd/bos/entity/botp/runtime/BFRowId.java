// Stand-in for the Kingdee Cosmic platform: the id of one bill row in a BOTP link (table id, bill id, entry id).
package kd.bos.entity.botp.runtime;

public class BFRowId {

	private final Long tableId;
	private final Long billId;
	private final Long entryId;

	public BFRowId(Long tableId, Long billId, Long entryId) {
		this.tableId = tableId;
		this.billId = billId;
		this.entryId = entryId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	@Override
	public String toString() {
		return tableId + "/" + billId + "/" + entryId;
	}
}
