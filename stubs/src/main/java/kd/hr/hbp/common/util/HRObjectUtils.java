/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRObjectUtils: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {

    /** Null, an empty text, collection, map or array; any other object (a DynamicObject too) is not empty. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }
}
