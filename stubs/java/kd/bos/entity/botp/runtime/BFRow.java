// Stand-in for the Kingdee Cosmic platform: one linked bill row (its id) and the row it was pushed from (its sId).
package kd.bos.entity.botp.runtime;

public class BFRow {

	private final BFRowId id;
	private final BFRowId sId;

	public BFRow(BFRowId id, BFRowId sId) {
		this.id = id;
		this.sId = sId;
	}

	public BFRowId getId() {
		return id;
	}

	public BFRowId getSId() {
		return sId;
	}

	@Override
	public String toString() {
		return sId + " -> " + id;
	}
}
