/*
 * Part of the host platform stand-in: a DataSet over rows held in memory (flat rows keyed by
 * alias), with the inner and left joins that the code builds.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Holds rows as insertion-ordered maps, copied from each object's values or from a JDBC result
 * keyed by lower-case column label, and serves them through one cursor shared by iteration, top
 * and joins, so the rows can be read only once and close simply moves the cursor past the end. Top
 * and both joins take only the rows from the cursor onward. A join pairs rows when every on-pair
 * matches by QFilter.compare, never on a null left value; a left join also keeps each unmatched
 * left row with null right fields. A field lookup tries the exact key, then a case-insensitive
 * match, else null.
 */
public class MemoryDataSet implements DataSet {

    private final List<Map<String, Object>> rows;

    private int position;

    public MemoryDataSet(List<DynamicObject> objects) {
        rows = new ArrayList<>();
        objects.forEach(object -> rows.add(new LinkedHashMap<>(object.getValues())));
    }

    private MemoryDataSet(List<Map<String, Object>> rows, boolean own) {
        this.rows = rows;
    }

    /** A data set over the rows of a JDBC result. */
    public static MemoryDataSet of(ResultSet resultSet) throws SQLException {
        return new MemoryDataSet(rows(resultSet), true);
    }

    /** The rows of a JDBC result, keyed by lower-case column label. */
    public static List<Map<String, Object>> rows(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = resultSet.getMetaData();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet top(int n) {
        return new MemoryDataSet(new ArrayList<>(rows.subList(position, Math.min(rows.size(), position + n))), true);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Join(this, (MemoryDataSet) right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join(this, (MemoryDataSet) right, true);
    }

    @Override
    public void close() {
        position = rows.size();
    }

    private static Object value(Map<String, Object> row, String field) {
        if (row.containsKey(field)) {
            return row.get(field);
        }
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(field)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        private MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return value(values, field);
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            if (value == null || "".equals(value)) {
                return null;
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long value = getLong(field);
            return value == null ? null : value.intValue();
        }

        @Override
        public Date getDate(String field) {
            Object value = get(field);
            return value instanceof Date ? (Date) value : null;
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            if (value == null) {
                return null;
            }
            return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
        }

        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? null : new BigDecimal(String.valueOf(value));
        }
    }

    private static final class Join implements JoinDataSet {

        private final MemoryDataSet left;

        private final MemoryDataSet right;

        private final boolean keepLeft;

        private final List<String[]> on = new ArrayList<>();

        private List<String[]> leftFields = new ArrayList<>();

        private List<String[]> rightFields = new ArrayList<>();

        private Join(MemoryDataSet left, MemoryDataSet right, boolean keepLeft) {
            this.left = left;
            this.right = right;
            this.keepLeft = keepLeft;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = MemoryStore.selectFields(String.join(",", leftFields));
            this.rightFields = MemoryStore.selectFields(String.join(",", rightFields));
            return this;
        }

        @Override
        public DataSet finish() {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> leftRow : left.rows.subList(left.position, left.rows.size())) {
                boolean matched = false;
                for (Map<String, Object> rightRow : right.rows.subList(right.position, right.rows.size())) {
                    if (on.stream().allMatch(pair -> value(leftRow, pair[0]) != null
                            && QFilter.compare(value(leftRow, pair[0]), value(rightRow, pair[1])) == 0)) {
                        result.add(joined(leftRow, rightRow));
                        matched = true;
                    }
                }
                if (!matched && keepLeft) {
                    result.add(joined(leftRow, null));
                }
            }
            return new MemoryDataSet(result, true);
        }

        private Map<String, Object> joined(Map<String, Object> leftRow, Map<String, Object> rightRow) {
            Map<String, Object> row = new LinkedHashMap<>();
            leftFields.forEach(field -> row.put(field[1], value(leftRow, field[0])));
            rightFields.forEach(field -> row.put(field[1], rightRow == null ? null : value(rightRow, field[0])));
            return row;
        }
    }
}
