// Stand-in for the Kingdee Cosmic platform: entity queries (select paths with aliases, QFilters, order-by) on the stand-in database.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.Queries;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	/**
	 * The algoKey argument is ignored in this stub, whereas the platform passes it on to its ORM
	 * query as the data set's key.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		Queries.Rows r = Queries.query(entityName, selectFields, filters, orderBys, top);
		return new MemoryDataSet(new RowMeta(r.names.toArray(new String[0])), r.rows);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		Queries.Rows r = Queries.query(entityName, selectFields, filters, orderBys, top);
		DynamicObjectType rowType = DynamicObjectType.plainRow(entityName, r.names);
		DynamicObjectCollection coll = new DynamicObjectCollection(rowType);
		for (Object[] row : r.rows) {
			DynamicObject o = new DynamicObject(rowType);
			for (int i = 0; i < row.length; i++) {
				o.setRawValue(r.names.get(i), row[i]);
			}
			coll.add(o);
		}
		return coll;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection c = query(entityName, selectFields, filters, null, 1);
		return c.isEmpty() ? null : c.get(0);
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		return Queries.primaryKeys(entityName, filters, orderBys, top);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Queries.primaryKeys(entityName, filters, null, 1).isEmpty();
	}
}
