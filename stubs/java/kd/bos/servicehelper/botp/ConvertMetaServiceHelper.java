// Stand-in for the Kingdee Cosmic platform: BOTP table definitions, one per entity table; the table id is derived from the physical table name.
package kd.bos.servicehelper.botp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.impl.MetaRegistry;

public class ConvertMetaServiceHelper {

	/** The table of the entry entryKey (the header's table when entryKey is empty or the entity number); null if unknown. */
	public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
		String key = entryKey == null || entryKey.isEmpty() ? entityNumber : entryKey;
		for (TableDefine t : loadTableDefines(entityNumber)) {
			if (t.getEntityKey().equals(key)) {
				return t;
			}
		}
		return null;
	}

	/** All tables of the entity: the header, then every entry and sub-entry (used by the bill-link stand-in). */
	public static List<TableDefine> loadTableDefines(String entityNumber) {
		List<TableDefine> result = new ArrayList<>();
		MainEntityType type = MetaRegistry.find(entityNumber);
		if (type == null) {
			return result;
		}
		for (DynamicObjectType t : type.getAllEntities().values()) {
			CRC32 crc = new CRC32();
			crc.update(t.getTableName().toLowerCase().getBytes(StandardCharsets.UTF_8));
			result.add(new TableDefine(crc.getValue(), t.getName()));
		}
		return result;
	}
}
