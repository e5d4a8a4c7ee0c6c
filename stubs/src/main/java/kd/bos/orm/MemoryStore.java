/*
 * Part of the host platform stand-in: the in-memory store behind the ORM and the service helpers.
 * One map of id -> row per table; every entity number is its own table, except those that the
 * app's entity-to-table settings file (entitytable.properties on the class path) maps onto one
 * table. One type object per entity number; one increasing id sequence. The targets of references that
 * the code writes as bare ids come from entityref.properties.
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, BasedataEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(100000000L);

    private static final Properties ENTITY_TABLES = load("entitytable.properties");

    private static final Properties ENTITY_REFS = load("entityref.properties");

    /** A settings file on the class path, empty where it is missing. */
    public static Properties load(String resource) {
        Properties properties = new Properties();
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    private MemoryStore() {
    }

    public static BasedataEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BasedataEntityType::new);
    }

    public static String table(String entity) {
        return ENTITY_TABLES.getProperty(entity, entity);
    }

    /**
     * The entity that a reference field refers to as the app's metadata declares it (entityref.properties:
     * entity.field = referenced entity, under the entity number or its table), or null.
     */
    public static String referenceType(String entity, String field) {
        String refType = ENTITY_REFS.getProperty(entity + "." + field);
        return refType != null ? refType : ENTITY_REFS.getProperty(table(entity) + "." + field);
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Whether rows of the entity have ever been stored. */
    public static boolean isKnown(String entity) {
        return TABLES.containsKey(table(entity));
    }

    private static Map<Object, DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(table(entity), key -> new LinkedHashMap<>());
    }

    /** Copies of all rows of the entity, typed as that entity. */
    public static synchronized List<DynamicObject> list(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        rows(entity).values().forEach(row -> result.add(row.copy(type(entity))));
        return result;
    }

    /** A copy of the row with the id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = rows(entity).get(key(id));
        return row == null ? null : row.copy(type(entity));
    }

    /** Stores a copy of the object (an id of 0 or none gets a new id, written back into it). */
    public static synchronized void put(String entity, DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId());
        }
        rows(entity).put(key(object.getPkValue()), object.copy(type(entity)));
    }

    public static synchronized boolean remove(String entity, Object id) {
        return rows(entity).remove(key(id)) != null;
    }

    /** Copies of the rows that meet the filters, in the order asked ("f desc, g"), cut to top rows when top > 0. */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : list(entity)) {
            if (QFilter.matchAll(row, filters)) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> comparator = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            result.sort(comparator);
        }
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /**
     * A flat row of the selected fields, keyed by their alias ("adminorg.number number" or
     * "adminorg.number as number" gives "number"; no alias: the path itself); a referenced row gives
     * its id, a locale string its text. The id is always there.
     */
    public static DynamicObject flat(String entity, DynamicObject row, String selectFields) {
        DynamicObject flat = new DynamicObject(type(entity));
        flat.getValues().put("id", row.getPkValue());
        for (String[] field : selectFields(selectFields)) {
            Object value = row.get(field[0]);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            flat.getValues().put(field[1], value);
        }
        return flat;
    }

    /**
     * The row with its held references loaded as a query that selects through them loads them (a bare id
     * of a known reference becomes the referenced object): for
     * "adminorg.name" or "adminorg.parent.id" the reference gets the referenced row's name or parent,
     * for "adminorg.*" all its fields, where it lacks them.
     */
    public static DynamicObject loadSelected(DynamicObject row, String selectFields) {
        for (String[] field : selectFields(selectFields)) {
            String[] path = field[0].split("\\.");
            Object value = path.length > 1 ? row.get(path[0]) : null;
            if (value != null && !(value instanceof DynamicObject) && row.getDataEntityType().getReferenceType(path[0]) != null) {
                value = row.getDynamicObject(path[0]);
                row.set(path[0], value);
            }
            if (!(value instanceof DynamicObject)) {
                continue;
            }
            DynamicObject ref = (DynamicObject) value;
            String entity = ref.getDataEntityType().getName();
            DynamicObject stored = isKnown(entity) ? find(entity, ref.getPkValue()) : null;
            if (stored != null) {
                stored.getValues().forEach((name, fieldValue) -> {
                    if (("*".equals(path[1]) || name.equals(path[1])) && !ref.containsProperty(name)) {
                        ref.set(name, fieldValue);
                    }
                });
            }
            if (path.length > 2) {
                loadSelected(ref, field[0].substring(path[0].length() + 1));
            }
        }
        return row;
    }

    /** The select list as pairs of path and alias. */
    public static List<String[]> selectFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            fields.add(new String[]{words[0], words[words.length - 1]});
        }
        return fields;
    }

    /** Empties every table (the types stay). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.parseLong((String) id);
        }
        return id;
    }
}
