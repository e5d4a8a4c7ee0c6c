/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRDynamicObjectUtils: copies the values
 * of one object onto another. The primary key is not copied unless a key map names it.
 */
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every value but the id. */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, (Set<String>) null, null);
    }

    /** Copies every value but the id and the ignored names. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        copy(source, target, ignoreKeys, null);
    }

    /** Copies only the names of the key map, each onto the name that it maps to. */
    public static void copy(DynamicObject source, DynamicObject target, Map<String, String> transKeyMap) {
        transKeyMap.forEach((sourceKey, targetKey) -> {
            if (source.containsProperty(sourceKey)) {
                target.set(targetKey, source.get(sourceKey));
            }
        });
    }

    /** Copies every value but the ignored names, renaming those that the key map names; the id only when mapped. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys, Map<String, String> transKeyMap) {
        source.getValues().forEach((key, value) -> {
            String targetKey = transKeyMap == null ? null : transKeyMap.get(key);
            if (ignoreKeys != null && ignoreKeys.contains(key) || "id".equals(key) && targetKey == null) {
                return;
            }
            target.set(targetKey == null ? key : targetKey, value);
        });
    }
}
