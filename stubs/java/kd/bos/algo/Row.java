// Stand-in for the Kingdee Cosmic platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Getters convert the stored value (numbers may be Integer, Long or BigDecimal); an unknown field name is an error. */
public interface Row {

	Object get(int index);

	Object get(String field);

	String getString(int index);

	String getString(String field);

	Long getLong(int index);

	Long getLong(String field);

	Integer getInteger(int index);

	Integer getInteger(String field);

	/** As getInteger, with 0 for null. */
	int getInt(String field);

	BigDecimal getBigDecimal(int index);

	BigDecimal getBigDecimal(String field);

	Boolean getBoolean(int index);

	Boolean getBoolean(String field);

	Date getDate(int index);

	Date getDate(String field);

	Double getDouble(String field);

	RowMeta getRowMeta();
}
