/*
 * Part of the host platform stand-in: makes the raw SQL and the store one database. Before a statement
 * runs, each t_* table that it names is built anew in H2 from the store rows of the entity that the
 * table holds (t_haos_adminorg holds haos_adminorg, which entitytable.properties may map onto the
 * table of another number): f<field> for a plain field, f<field>id for a reference's id (so fid is
 * the id), the locale texts in the table's _l table (fid, flocaleid, f<field>). The app's table-column
 * settings file (tablecolumns.properties on the class path) names the columns that do not follow
 * that rule. A table that the host database already holds and whose entity the store has never held
 * is host data and stays as it is. After an update, the changed columns are written back to the
 * store rows.
 */
package kd.hr.hbp.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;

final class HRDBTables {

    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_\\w+");

    /** Columns that the statement names through an alias (orgplan.fadminorgid): every table built has them, rows or not. */
    private static final Pattern COLUMN = Pattern.compile("(?i)\\.(f\\w+)");

    private static final Properties COLUMNS = MemoryStore.load("tablecolumns.properties");

    private HRDBTables() {
    }

    /** The tables built from the store so far: they stay the store's when it is emptied. */
    private static final Set<String> BUILT = new HashSet<>();

    /**
     * The main tables that the statement names (an _l table by its main table) that are the store's, with
     * their entity: the store knows the entity, the table was built from it before, or the host has no
     * such table (an empty one of the store's).
     */
    private static Map<String, String> tables(Connection connection, String sql) throws SQLException {
        Map<String, String> tables = new LinkedHashMap<>();
        Matcher matcher = TABLE.matcher(sql);
        while (matcher.find()) {
            String table = matcher.group().toLowerCase().replaceFirst("_l$", "");
            if (MemoryStore.isKnown(table.substring(2)) || BUILT.contains(table) || !exists(connection, table)) {
                tables.put(table, MemoryStore.table(table.substring(2)));
            }
        }
        return tables;
    }

    private static boolean exists(Connection connection, String table) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("select count(*) from information_schema.tables where lower(table_name) = ?")) {
            statement.setString(1, table);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && resultSet.getInt(1) > 0;
            }
        }
    }

    /** Builds each table that the statement names, and its _l table, anew from the store rows (a create statement is the host's own). */
    static void build(Connection connection, String sql) throws SQLException {
        if (sql.trim().toLowerCase().startsWith("create")) {
            return;
        }
        Set<String> named = new LinkedHashSet<>();
        Matcher matcher = COLUMN.matcher(sql);
        while (matcher.find()) {
            named.add(matcher.group(1).toLowerCase());
        }
        for (Map.Entry<String, String> table : tables(connection, sql).entrySet()) {
            BUILT.add(table.getKey());
            List<Map<String, Object>> rows = new ArrayList<>();
            List<Map<String, Object>> localeRows = new ArrayList<>();
            for (DynamicObject row : MemoryStore.list(table.getValue())) {
                Map<String, Object> columns = columns(table.getKey(), row, new HashMap<>());
                rows.add(columns);
                Map<String, Map<String, Object>> locales = new LinkedHashMap<>();
                row.getValues().forEach((field, value) -> {
                    if (value instanceof ILocaleString) {
                        ((ILocaleString) value).forEach((locale, text) -> locales.computeIfAbsent(locale,
                            key -> localeRow(table.getKey() + "_l", row, columns.get("fid"), key)).put("f" + field.toLowerCase(), text));
                    }
                });
                localeRows.addAll(locales.values());
            }
            create(connection, table.getKey(), rows, named);
            create(connection, table.getKey() + "_l", localeRows, named);
        }
    }

    /** A row of the _l table: the main row's fid, the settings' columns, the locale; the texts follow. */
    private static Map<String, Object> localeRow(String table, DynamicObject row, Object fid, String locale) {
        Map<String, Object> localeRow = new LinkedHashMap<>();
        localeRow.put("fid", fid);
        settings(table, row, localeRow, new HashMap<>());
        localeRow.put("flocaleid", locale);
        return localeRow;
    }

    /** The row's columns in the table, by the rule and then the settings; fields gets the field of each column. */
    private static Map<String, Object> columns(String table, DynamicObject row, Map<String, String> fields) {
        Map<String, Object> columns = new LinkedHashMap<>();
        row.getValues().forEach((field, value) -> {
            if (!(value instanceof ILocaleString) && !(value instanceof DynamicObjectCollection)) {
                boolean reference = value instanceof DynamicObject || row.getDataEntityType().getProperty(field) instanceof BasedataProp;
                String column = "f" + field.toLowerCase() + (reference ? "id" : "");
                columns.put(column, value(row, field));
                fields.put(column, field);
            }
        });
        settings(table, row, columns, fields);
        return columns;
    }

    /** The settings' columns of the table ("t_haos_adminorgtype.fadminorgtypestdid=adminorgtypest"). */
    private static void settings(String table, DynamicObject row, Map<String, Object> columns, Map<String, String> fields) {
        for (String key : COLUMNS.stringPropertyNames()) {
            if (key.startsWith(table + ".")) {
                String field = COLUMNS.getProperty(key).trim();
                columns.put(key.substring(table.length() + 1), value(row, field));
                fields.put(key.substring(table.length() + 1), field);
            }
        }
    }

    /** A field's value as a column holds it: a reference gives its id, a date a timestamp, anything else but a number or flag its text. */
    private static Object value(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value == null || value instanceof Number || value instanceof Boolean ? value : String.valueOf(value);
    }

    private static void create(Connection connection, String table, List<Map<String, Object>> rows, Set<String> named) throws SQLException {
        Map<String, String> types = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            row.forEach((column, value) -> {
                types.putIfAbsent(column, null);
                if (value != null) {
                    types.merge(column, type(value), (a, b) -> a.equals(b) ? a : "VARCHAR");
                }
            });
        }
        named.forEach(column -> types.putIfAbsent(column, null));
        List<String> definitions = new ArrayList<>();
        types.forEach((column, type) -> definitions.add(column + " " + (type == null ? "VARCHAR" : type)));
        try (Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists " + table);
            if (definitions.isEmpty()) {
                return;
            }
            statement.execute("create table " + table + " (" + String.join(", ", definitions) + ")");
        }
        if (rows.isEmpty()) {
            return;
        }
        String insert = "insert into " + table + " (" + String.join(", ", types.keySet()) + ") values ("
            + String.join(", ", Collections.nCopies(types.size(), "?")) + ")";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (Map<String, Object> row : rows) {
                int i = 0;
                for (String column : types.keySet()) {
                    statement.setObject(++i, row.get(column));
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static String type(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return "BIGINT";
        }
        if (value instanceof Number) {
            return "DECFLOAT";
        }
        if (value instanceof Boolean) {
            return "BOOLEAN";
        }
        return value instanceof Date ? "TIMESTAMP" : "VARCHAR";
    }

    /** For an update: the rows of each main table that it names, in the order in which they were built; else nothing. */
    static Map<String, List<Map<String, Object>>> read(Connection connection, String sql) throws SQLException {
        Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        if (!sql.trim().toLowerCase().startsWith("update")) {
            return tables;
        }
        for (String table : tables(connection, sql).keySet()) {
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("select * from " + table + " order by _rowid_")) {
                tables.put(table, MemoryDataSet.rows(resultSet));
            }
        }
        return tables;
    }

    /** Writes the columns that the update changed into the fields of the store rows that they were built from. */
    static void writeBack(Connection connection, String sql, Map<String, List<Map<String, Object>>> before) throws SQLException {
        Map<String, List<Map<String, Object>>> after = read(connection, sql);
        Map<String, String> tables = tables(connection, sql);
        for (String table : before.keySet()) {
            List<DynamicObject> rows = MemoryStore.list(tables.get(table));
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                Map<String, String> fields = new HashMap<>();
                columns(table, row, fields);
                Map<String, Object> old = before.get(table).get(i);
                boolean changed = false;
                for (Map.Entry<String, Object> column : after.get(table).get(i).entrySet()) {
                    if (!Objects.equals(old.get(column.getKey()), column.getValue())) {
                        row.set(fields.getOrDefault(column.getKey(), column.getKey().substring(1)), column.getValue());
                        changed = true;
                    }
                }
                if (changed) {
                    MemoryStore.put(tables.get(table), row);
                }
            }
        }
    }
}
