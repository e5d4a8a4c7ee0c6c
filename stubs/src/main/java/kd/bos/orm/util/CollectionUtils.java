/*
 * Stand-in for the host platform class kd.bos.orm.util.CollectionUtils: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    /** Null or no elements. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Null or no entries. */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
