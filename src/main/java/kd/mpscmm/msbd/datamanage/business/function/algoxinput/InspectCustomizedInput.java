/*
 * Supplies AlgoX with the ids of the bills to inspect. The constructor stores the entity, the
 * filters and a count. createBizDataInput returns an Input with a single "id" column. Each call to
 * read runs the key query at that moment, capped by countBizBillNum, and wraps each key in a
 * one-value RowX.
 */
package kd.mpscmm.msbd.datamanage.business.function.algoxinput;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Input;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * AlgoX 的输入：待巡检单据的id。
 */
public class InspectCustomizedInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String inspectEntity;

	private final QFilter[] qFilters;

	private final int countBizBillNum;

	public InspectCustomizedInput(String inspectEntity, QFilter[] qFilters, int countBizBillNum) {
		this.inspectEntity = inspectEntity;
		this.qFilters = qFilters;
		this.countBizBillNum = countBizBillNum;
	}

	public Input createBizDataInput() {
		return new Input() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getRowMeta() {
				// The single column name matches the one value that next() puts into each row.
				return new RowMeta(new String[] { "id" });
			}

			@Override
			public Iterator<RowX> read() {
				// The query runs inside read(), not in the constructor, so each read sees the data
				// as it is when AlgoX pulls it.
				Iterator<Object> ids = QueryServiceHelper.queryPrimaryKeys(inspectEntity, qFilters, null, countBizBillNum).iterator();
				return new Iterator<RowX>() {
					@Override
					public boolean hasNext() {
						return ids.hasNext();
					}

					@Override
					public RowX next() {
						// Each primary key becomes a row with one field, in the order the query
						// returns the keys.
						return new RowX(new Object[] { ids.next() });
					}
				};
			}
		};
	}
}
