/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRStringUtils: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class HRStringUtils {

    /** Null-safe: two nulls are equal. */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** The parts between the separator characters, empty parts left out; null gives no parts. */
    public static String[] split(String text, String separatorChars) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return new String[0];
        }
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (separatorChars != null && separatorChars.indexOf(c) >= 0) {
                if (part.length() > 0) {
                    parts.add(part.toString());
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0) {
            parts.add(part.toString());
        }
        return parts.toArray(new String[0]);
    }

    /** The text before the last separator; the text itself when the separator is not in it. */
    public static String substringBeforeLast(String text, String separator) {
        if (isEmpty(text) || isEmpty(separator)) {
            return text;
        }
        int index = text.lastIndexOf(separator);
        return index < 0 ? text : text.substring(0, index);
    }

    /** Every occurrence of search replaced. */
    public static String replace(String text, String search, String replacement) {
        if (isEmpty(text) || isEmpty(search) || replacement == null) {
            return text;
        }
        return text.replace(search, replacement);
    }

    /** The first index of search in text, ignoring case; -1 when absent or either is null. */
    public static int indexOfIgnoreCase(String text, String search) {
        if (text == null || search == null) {
            return -1;
        }
        for (int i = 0; i + search.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, search, 0, search.length())) {
                return i;
            }
        }
        return -1;
    }

    /** The number padded with leading zeros to the given length (fixNumber(5, 3) is "005"). */
    public static String fixNumber(int number, int length) {
        StringBuilder text = new StringBuilder(String.valueOf(number));
        while (text.length() < length) {
            text.insert(0, '0');
        }
        return text.toString();
    }
}
