/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRDBUtil: runs the given SQL unchanged on
 * an embedded in-memory H2 database (every route leads to it), in a compatibility mode that accepts
 * it. The functions that the SQL uses and H2 lacks are declared as aliases of HRDBFunctions. The
 * t_* tables that a statement names are built from the store rows first (HRDBTables), and an update's
 * changed columns are written back to them.
 */
package kd.hr.hbp.common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {

    private static final String URL = "jdbc:h2:mem:hrdb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE ALIAS IF NOT EXISTS TO_INTEGER FOR \"" + HRDBFunctions.class.getName() + ".toInteger\"");
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        HRDBTables.build(connection(), sql);
        PreparedStatement statement = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                statement.setObject(i + 1, param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) param).getTime()) : param);
            }
        }
        return statement;
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, MemoryDataSet::of);
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            Map<String, List<Map<String, Object>>> before = HRDBTables.read(connection(), sql);
            int count = statement.executeUpdate();
            HRDBTables.writeBack(connection(), sql, before);
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }
}
