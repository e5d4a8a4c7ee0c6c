/*
 * Stand-in for the host platform interface kd.bos.db.ResultSetHandler: turns a JDBC result into a
 * value.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
