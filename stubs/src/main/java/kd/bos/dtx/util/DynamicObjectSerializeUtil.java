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
        for (Object object : objects) {
            plain.add(toPlain(object));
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
        for (int i = 0; i < objects.length; i++) {
            objects[i] = fromPlain(plain.get(i), type);
        }
        return objects;
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ((DynamicObject) value).getDataEntityType().getName());
            ((DynamicObject) value).getValues().forEach((key, item) -> map.put(key, toPlain(item)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            ArrayList<Object> list = new ArrayList<>();
            list.add(ENTRY_KEY + ((DynamicObjectCollection) value).getDynamicObjectType().getName());
            ((DynamicObjectCollection) value).forEach(row -> list.add(toPlain(row)));
            return list;
        }
        return value;
    }

    private static Object fromPlain(Object value, DynamicObjectType type) {
        if (value instanceof Map && !(value instanceof ILocaleString)) {
            Map<?, ?> map = (Map<?, ?>) value;
            DynamicObject object = new DynamicObject(type != null ? type : MemoryStore.type((String) map.get(TYPE_KEY)));
            map.forEach((key, item) -> {
                if (!TYPE_KEY.equals(key)) {
                    object.getValues().put((String) key, fromPlain(item, null));
                }
            });
            return object;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            DynamicObjectCollection collection = new DynamicObjectCollection(
                    MemoryStore.type(((String) list.get(0)).substring(ENTRY_KEY.length())), null);
            list.subList(1, list.size()).forEach(row -> collection.add((DynamicObject) fromPlain(row, null)));
            return collection;
        }
        return value;
    }
}
