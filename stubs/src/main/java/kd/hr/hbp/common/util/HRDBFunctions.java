/*
 * Part of the host platform stand-in: the SQL functions that the project's SQL uses and H2 lacks,
 * declared as H2 aliases by HRDBUtil.
 */
package kd.hr.hbp.common.util;

public final class HRDBFunctions {

    private HRDBFunctions() {
    }

    public static Integer toInteger(String value) {
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }
}
