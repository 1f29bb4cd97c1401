// Stand-in for the Kingdee Cosmic platform: the data model of a form (its data entity, entry current rows)
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	/** A header field's value, or an entry field's value in the entry's current row. */
	Object getValue(String key);

	/** A field's value in a row of its entry (header fields ignore the row); null when the row does not exist. */
	Object getValue(String key, int rowIndex);

	/** Sets a value (basedata by object or pk) and fires propertyChanged when it changed. */
	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	/** The rows of an entry; a sub-entry's rows are those of its parent's current row. */
	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	int createNewEntryRow(String entryKey);

	int getEntryRowCount(String entryKey);

	boolean getDataChanged();
}
