/*
 * Stand-in for the host platform class kd.bos.dataentity.entity.DynamicObject: an entity type plus a
 * map of values. get and set take dotted paths ("parent.id"); the typed getters convert leniently.
 * A reference may hold a DynamicObject or a bare id: "x.id", "x_id" and getLong("x") give the id
 * either way, and a path through a reference that lacks the field reads the referenced row from the
 * store when the referenced entity is known. Names are matched exactly, else regardless of case.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The names that hold a value. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object value = values.get(head);
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (ref.values.containsKey(rest) || "id".equals(rest) || rest.indexOf('.') > 0 && ref.values.containsKey(rest.substring(0, rest.indexOf('.')))) {
                    return ref.get(rest);
                }
                DynamicObject row = readReference(ref.getDataEntityType().getName(), ref.getPkValue());
                return row == null ? ref.get(rest) : row.get(rest);
            }
            if (isBareId(value)) {
                if ("id".equals(rest)) {
                    return value;
                }
                String refType = type.getReferenceType(head);
                DynamicObject row = isSelf(refType, value) ? this : readReference(refType, value);
                return row == null ? null : row.get(rest);
            }
            return null;
        }
        if (name.endsWith("_id")) {
            String head = name.substring(0, name.length() - 3);
            if (values.containsKey(head)) {
                Object value = values.get(head);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object current = values.get(head);
            DynamicObject ref;
            if (current instanceof DynamicObject) {
                ref = (DynamicObject) current;
            } else {
                ref = newReference(head, current);
                if ("id".equals(rest) && ref.getDataEntityType().getName().equals(head)) {
                    set(head, value);
                    return;
                }
                set(head, ref);
            }
            ref.set(rest, value);
            return;
        }
        if (name.endsWith("_id") && !values.containsKey(name)) {
            String head = name.substring(0, name.length() - 3);
            if (values.containsKey(head) || type.getProperty(head) != null) {
                set(head, value);
                return;
            }
        }
        values.put(name, value);
        // Any name is accepted here and becomes a property of the type, with a class taken from
        // its first value; on the platform, a type's properties come from the entity's metadata,
        // not from the values set on its objects.
        type.registerProperty(name, value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return false;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object id = ((DynamicObject) value).getPkValue();
            return id == null ? null : String.valueOf(id);
        }
        return String.valueOf(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String && !((String) value).isEmpty()) {
            return new BigDecimal(String.valueOf(value));
        }
        return BigDecimal.ZERO;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject || !isBareId(value)) {
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        String refType = type.getReferenceType(name);
        DynamicObject row = readReference(refType, value);
        return row != null ? row : newReference(name, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(MemoryStore.type(type.getName() + "." + name), this);
        set(name, collection);
        return collection;
    }

    /** A copy of this object and of the objects and collections that it holds. */
    public DynamicObject copy(DynamicObjectType copyType) {
        return copy(copyType, new IdentityHashMap<>());
    }

    /** An object met again inside itself (objects that refer to each other) gets the copy already begun. */
    private DynamicObject copy(DynamicObjectType copyType, Map<DynamicObject, DynamicObject> copies) {
        DynamicObject copy = new DynamicObject(copyType);
        copies.put(this, copy);
        values.forEach((key, value) -> copy.set(key, copyValue(value, copy, copies)));
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject parent, Map<DynamicObject, DynamicObject> copies) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return copies.containsKey(object) ? copies.get(object) : object.copy(object.getDataEntityType(), copies);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection collection = new DynamicObjectCollection(source.getDynamicObjectType(), parent);
            source.forEach(row -> collection.add(row.copy(row.getDataEntityType(), copies)));
            return collection;
        }
        if (value instanceof LocaleString) {
            LocaleString localeString = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            localeString.putAll((LocaleString) value);
            return localeString;
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    private static boolean isBareId(Object value) {
        return value instanceof Number || value instanceof String && !((String) value).isEmpty();
    }

    private DynamicObject newReference(String name, Object id) {
        String refType = type.getReferenceType(name);
        DynamicObject ref = new DynamicObject(MemoryStore.type(refType == null ? name : refType));
        if (id != null) {
            ref.set("id", id);
        }
        return ref;
    }

    /** The stored row of a bare id; a row's reference to itself is not loaded again (a loaded object is finite). */
    private DynamicObject readReference(String entity, Object id) {
        if (entity == null || !isBareId(id) || !MemoryStore.isKnown(entity) || isSelf(entity, id)) {
            return null;
        }
        return MemoryStore.find(entity, id);
    }

    private boolean isSelf(String entity, Object id) {
        return entity != null && MemoryStore.table(entity).equals(MemoryStore.table(type.getName())) && toLong(id) == toLong(getPkValue());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
