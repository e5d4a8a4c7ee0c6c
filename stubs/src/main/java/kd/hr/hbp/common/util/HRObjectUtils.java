/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRObjectUtils: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    /** Null, an empty text, collection, map or array; any other object (a DynamicObject too) is not empty. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
