/*
 * Stand-in for the host platform class kd.bos.dataentity.utils.StringUtils: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    /** Null-safe: two nulls are equal. */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Null, or a value whose text is only whitespace. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
