/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.util.HistoryEntityUtils: field-name
 * lists, reference ids and copies of history rows.
 */
package kd.hr.hbp.business.history.util;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class HistoryEntityUtils {

    public static List<String> getFieldsNameList(MainEntityType entityType) {
        throw pending();
    }

    public static List<String> getFieldsNameList(String entityNumber) {
        throw pending();
    }

    public static String getFieldsNamesString(String entityNumber) {
        throw pending();
    }

    /** The id held by a reference field, whether it holds a DynamicObject or a bare id. */
    public static Long getDynamicObjectFieldId(DynamicObject dynamicObject, String field) {
        return dynamicObject.get(field) == null ? null : dynamicObject.getLong(field);
    }

    public static DynamicObject copyHisDynamicObject(DynamicObject hisDynamicObject) {
        throw pending();
    }

    public static DynamicObject copyHisDynamicObjectWithIgnoreKeySet(DynamicObject hisDynamicObject, Set<String> ignoreKeySet) {
        throw pending();
    }

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
