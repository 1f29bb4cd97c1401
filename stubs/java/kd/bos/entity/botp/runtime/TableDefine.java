// Stand-in for the Kingdee Cosmic platform: the BOTP table definition of an entity's entry (table id, physical table).
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private final Long tableId;
	private final String entityNumber;
	private final String entityKey;
	private final String tableName;

	public TableDefine(Long tableId, String entityNumber, String entityKey, String tableName) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
		this.entityKey = entityKey;
		this.tableName = tableName;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getTableName() {
		return tableName;
	}
}
