/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRArrayUtils: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.util;

public class HRArrayUtils {

    /** Null or no elements. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
