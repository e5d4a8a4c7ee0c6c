/*
 * Stand-in for the host platform class kd.bos.orm.query.QFilter: property, operator and value, with
 * and/or chains (applied left to right), matched against a row along dotted paths. Values compare
 * leniently (Long 1010 and "1010"; true and "1"; dates by time).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Evaluates a filter against an in-memory row rather than building a database condition. matchSelf
 * tests this filter's own condition first. match then folds each chained filter in turn with no
 * precedence, so a.or(b).and(c) means (a or b) and c. A path that crosses an entry yields one
 * value per entry row, and the condition holds if any one of them passes.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the row meets this filter and its chain. */
    public boolean match(DynamicObject row) {
        boolean result = matchSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(row);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    /** Whether the row meets all the filters (null ones are left out). */
    public static boolean matchAll(DynamicObject row, QFilter... filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.match(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchSelf(DynamicObject row) {
        // A numeric property such as "1" is read as a constant, so new QFilter("1", "=", 1) holds
        // for every row, as the SQL 1 = 1 would.
        if (property.matches("\\d+") && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            boolean same = compare(property, value) == 0;
            return "=".equals(cp) == same;
        }
        for (Object candidate : values(row, property)) {
            if (test(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** The values at the path; a path through an entry gives one value per entry row. */
    private static List<Object> values(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && !row.containsProperty(path)) {
            Object head = row.get(path.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                List<Object> result = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) head) {
                    result.addAll(values(entry, path.substring(dot + 1)));
                }
                return result;
            }
        }
        return Arrays.asList(row.get(path));
    }

    private boolean test(Object actual) {
        Object actualValue = plain(actual);
        switch (cp) {
            case "=":
                return compare(actualValue, value) == 0;
            case "!=":
            case "<>":
                return compare(actualValue, value) != 0;
            case ">":
                return actualValue != null && compare(actualValue, value) > 0;
            case ">=":
                return actualValue != null && compare(actualValue, value) >= 0;
            case "<":
                return actualValue != null && compare(actualValue, value) < 0;
            case "<=":
                return actualValue != null && compare(actualValue, value) <= 0;
            case "in":
                return inValues(actualValue);
            case "not in":
                return !inValues(actualValue);
            case "like":
                return actualValue != null && value != null && String.valueOf(actualValue).matches(likeRegex(String.valueOf(value)));
            case "is null":
                return actualValue == null || isBlank(actualValue);
            case "is not null":
                return actualValue != null && !isBlank(actualValue);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean inValues(Object actualValue) {
        Collection<?> candidates;
        if (value instanceof Collection) {
            candidates = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            candidates = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long id : (long[]) value) {
                list.add(id);
            }
            candidates = list;
        } else {
            candidates = Arrays.asList(value);
        }
        for (Object candidate : candidates) {
            if (compare(actualValue, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private static String likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return "(?s)" + regex;
    }

    /** The comparable form of a held value: the id of a referenced row, the text of a locale string. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** Compares leniently: numbers by value, booleans as 1 and 0, dates by time, the rest as text. */
    public static int compare(Object first, Object second) {
        Object a = plain(first);
        Object b = plain(second);
        if (a == null || b == null) {
            // Null counts as equal to a blank value: compare(null, 0) and compare(null, "") give
            // 0, while compare(null, 5) gives -1.
            return a == b || isBlank(a == null ? b : a) ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean) {
            a = (Boolean) a ? "1" : "0";
        }
        if (b instanceof Boolean) {
            b = (Boolean) b ? "1" : "0";
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return Objects.toString(a).compareTo(Objects.toString(b));
    }

    /** A value that an unset field equals, as a database column default would: 0, "" or false. */
    private static boolean isBlank(Object value) {
        return value instanceof Number && ((Number) value).doubleValue() == 0D || "".equals(value) || Boolean.FALSE.equals(value);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
