// Stand-in for the Kingdee Cosmic platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Getters convert the stored value (numbers may be Integer, Long or BigDecimal); an unknown field name is an error. */
public interface Row {

	Object get(int index);

	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	Integer getInteger(String field);

	BigDecimal getBigDecimal(String field);

	Boolean getBoolean(String field);

	Date getDate(String field);
}
