/*
 * Stand-in for the host platform class kd.bos.dtx.util.DynamicObjectSerializeUtil: turns objects into
 * text and back (a Base64 Java serialization of their values, with each object's entity number), so
 * that a deserialized object is a deep copy of the serialized one.
 */
package kd.bos.dtx.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObjectSerializeUtil {

    private static final String TYPE_KEY = "@type";

    private static final String ENTRY_KEY = "@entry";

    public static String serialize(Object[] objects, DynamicObjectType type) {
        ArrayList<Object> plain = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (Object object : objects) {
            plain.add(toPlain(object, done));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(plain);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        List<?> plain;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            plain = (List<?>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Object[] objects = new Object[plain.size()];
        Map<Object, Object> done = new IdentityHashMap<>();
        for (int i = 0; i < objects.length; i++) {
            objects[i] = fromPlain(plain.get(i), type, done);
        }
        return objects;
    }

    /** An object met again (objects that refer to each other) gives the same plain map, as Java serialization keeps it. */
    private static Object toPlain(Object value, Map<Object, Object> done) {
        if (value instanceof DynamicObject) {
            if (done.containsKey(value)) {
                return done.get(value);
            }
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            done.put(value, map);
            map.put(TYPE_KEY, ((DynamicObject) value).getDataEntityType().getName());
            ((DynamicObject) value).getValues().forEach((key, item) -> map.put(key, toPlain(item, done)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            ArrayList<Object> list = new ArrayList<>();
            list.add(ENTRY_KEY + ((DynamicObjectCollection) value).getDynamicObjectType().getName());
            ((DynamicObjectCollection) value).forEach(row -> list.add(toPlain(row, done)));
            return list;
        }
        return value;
    }

    private static Object fromPlain(Object value, DynamicObjectType type, Map<Object, Object> done) {
        if (value instanceof Map && !(value instanceof ILocaleString)) {
            if (done.containsKey(value)) {
                return done.get(value);
            }
            Map<?, ?> map = (Map<?, ?>) value;
            DynamicObject object = new DynamicObject(type != null ? type : MemoryStore.type((String) map.get(TYPE_KEY)));
            done.put(value, object);
            map.forEach((key, item) -> {
                if (!TYPE_KEY.equals(key)) {
                    object.getValues().put((String) key, fromPlain(item, null, done));
                }
            });
            return object;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            DynamicObjectCollection collection = new DynamicObjectCollection(
                    MemoryStore.type(((String) list.get(0)).substring(ENTRY_KEY.length())), null);
            list.subList(1, list.size()).forEach(row -> collection.add((DynamicObject) fromPlain(row, null, done)));
            return collection;
        }
        return value;
    }
}
