// Stand-in for the Kingdee Cosmic platform: the host's data model of a form, over a DynamicObject of the form's entity
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormDataModel implements IDataModel {
	private final MainEntityType type;
	private final FormView view;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject dataEntity;
	private boolean dataChanged;

	FormDataModel(MainEntityType type, FormView view) {
		this.type = type;
		this.view = view;
	}

	void createNewData() {
		dataEntity = BusinessDataServiceHelper.newDynamicObject(type.getName());
		// the header fields' default values of the form's metadata ("default")
		JSONObject fields = type.getMetaJson() == null ? null : type.getMetaJson().getJSONObject("fields");
		if (fields != null) {
			for (Map.Entry<String, Object> f : fields.entrySet()) {
				if (f.getValue() instanceof JSONObject && ((JSONObject) f.getValue()).containsKey("default")) {
					dataEntity.set(f.getKey(), ((JSONObject) f.getValue()).get("default"));
				}
			}
		}
		dataChanged = false;
	}

	void loadData(Object pk) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, type.getName());
		if (obj == null) {
			throw new KDBizException("数据不存在或已被删除：" + type.getName() + " " + pk);
		}
		dataEntity = obj;
		dataChanged = false;
	}

	/** copy: the stored object read, then made new (no pk on the header and entry rows). */
	void copyData(Object pk) {
		loadData(pk);
		clearPk(dataEntity);
		dataChanged = true;
	}

	private static void clearPk(DynamicObject obj) {
		obj.setPkValue(null);
		obj.setFromDatabase(false);
		for (DynamicCollectionProperty entry : obj.getDataEntityType().getCollectionProperties()) {
			for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
				clearPk(row);
			}
		}
	}

	/** refresh: a stored object is read again (entry current rows kept when still there). */
	void reload() {
		if (dataEntity != null && dataEntity.isFromDatabase()) {
			loadData(dataEntity.getPkValue());
		}
	}

	void save() {
		SaveServiceHelper.save(new DynamicObject[] { dataEntity });
		dataChanged = false;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * This stub ignores includeEntry and always returns the whole object with its entries. On the
	 * platform, the flag controls whether entry rows are included in the returned data package.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public Object getValue(String key) {
		DynamicObjectType level = levelOf(key);
		if (level == null || level == type) {
			return dataEntity.get(key);
		}
		return getValue(key, getEntryCurrentRowIndex(level.getName()));
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		DynamicObjectType level = levelOf(key);
		if (level == null || level == type) {
			return dataEntity.get(key);
		}
		DynamicObjectCollection rows = getEntryEntity(level.getName());
		return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		DynamicObjectType level = levelOf(key);
		setValue(key, value, level == null || level == type ? 0 : getEntryCurrentRowIndex(level.getName()));
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		IDataEntityProperty property = type.findProperty(key);
		if (property == null) {
			throw new IllegalArgumentException("stand-in: form " + type.getName() + " has no field '" + key + "'");
		}
		DynamicObjectType level = property.getParent();
		DynamicObject target;
		if (level == type) {
			target = dataEntity;
		} else {
			DynamicObjectCollection rows = getEntryEntity(level.getName());
			if (rowIndex < 0 || rowIndex >= rows.size()) {
				throw new IllegalArgumentException("stand-in: " + level.getName() + " has no row " + rowIndex);
			}
			target = rows.get(rowIndex);
		}
		Object oldValue = target.get(key);
		target.set(key, value);
		Object newValue = target.get(key);
		if (!same(oldValue, newValue)) {
			dataChanged = true;
			PropertyChangedArgs args = new PropertyChangedArgs(property,
					new ChangeData[] { new ChangeData(oldValue, newValue) });
			view.firePlugins(p -> p.propertyChanged(args));
		}
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		DynamicObjectType level = entryLevel(entryKey);
		DynamicObjectType parent = level.getParent();
		if (parent == null || parent == type) {
			return dataEntity.getDynamicObjectCollection(entryKey);
		}
		DynamicObjectCollection parentRows = getEntryEntity(parent.getName());
		int current = getEntryCurrentRowIndex(parent.getName());
		if (current < 0 || current >= parentRows.size()) {
			return new DynamicObjectCollection(level);
		}
		return parentRows.get(current).getDynamicObjectCollection(entryKey);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		int size = getEntryEntity(entryKey).size();
		Integer row = currentRows.get(entryKey);
		if (row != null && row >= 0 && row < size) {
			return row;
		}
		return size > 0 ? 0 : -1;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		Integer old = currentRows.put(entryKey, rowIndex);
		if (old == null || old != rowIndex) {
			for (String key : type.getAllEntities().keySet()) {
				if (isBelow(key, entryKey)) {
					currentRows.remove(key);
				}
			}
			view.entryRowChanged(entryKey);
		}
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		entryDefaults(rows.addNew(), type.getMetaJson(), entryKey);
		dataChanged = true;
		return rows.size() - 1;
	}

	/** A new entry row takes the default values of its fields in the form's metadata ("default"). */
	private static void entryDefaults(DynamicObject row, JSONObject level, String entryKey) {
		JSONObject entries = level == null ? null : level.getJSONObject("entries");
		for (Map.Entry<String, Object> e : entries == null ? new HashMap<String, Object>().entrySet() : entries.entrySet()) {
			JSONObject fields = ((JSONObject) e.getValue()).getJSONObject("fields");
			if (!e.getKey().equals(entryKey)) {
				entryDefaults(row, (JSONObject) e.getValue(), entryKey);
			} else if (fields != null) {
				for (Map.Entry<String, Object> f : fields.entrySet()) {
					if (f.getValue() instanceof JSONObject && ((JSONObject) f.getValue()).containsKey("default")) {
						row.set(f.getKey(), ((JSONObject) f.getValue()).get("default"));
					}
				}
			}
		}
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public boolean getDataChanged() {
		return dataChanged;
	}

	/** Whether entry key lies (at any depth) under the entry ancestorKey. */
	boolean isBelow(String key, String ancestorKey) {
		DynamicObjectType t = type.getAllEntities().get(key);
		for (DynamicObjectType p = t == null ? null : t.getParent(); p != null && p != type; p = p.getParent()) {
			if (p.getName().equals(ancestorKey)) {
				return true;
			}
		}
		return false;
	}

	private DynamicObjectType levelOf(String key) {
		IDataEntityProperty p = type.findProperty(key);
		return p == null ? null : p.getParent();
	}

	private DynamicObjectType entryLevel(String entryKey) {
		DynamicObjectType level = type.getAllEntities().get(entryKey);
		if (level == null || level == type) {
			throw new IllegalArgumentException("stand-in: form " + type.getName() + " has no entry '" + entryKey + "'");
		}
		return level;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}
}
