// Stand-in for the Kingdee Cosmic platform: the BOTP table definition of an entity's entry (table id, entry key).
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private final Long tableId;
	private final String entityKey;

	public TableDefine(Long tableId, String entityKey) {
		this.tableId = tableId;
		this.entityKey = entityKey;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityKey() {
		return entityKey;
	}
}
