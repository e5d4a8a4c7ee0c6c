/*
 * Stand-in for the host platform interface kd.bos.algo.Row: one row of a DataSet, read by field
 * alias. The getters give null for a field that holds nothing.
 */
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
