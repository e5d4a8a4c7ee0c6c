/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.util.HistoryEntityUtils: field-name
 * lists (the properties of the schemaless stand-in metadata), reference ids and copies of version rows.
 */
package kd.hr.hbp.business.history.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class HistoryEntityUtils {

    /** The names of the entity's fields (the primary key is not one of them). */
    public static List<String> getFieldsNameList(DynamicObjectType entityType) {
        List<String> names = new ArrayList<>();
        entityType.getProperties().stream().filter(property -> !"id".equals(property.getName()))
            .forEach(property -> names.add(property.getName()));
        return names;
    }

    public static List<String> getFieldsNameList(String entityNumber) {
        return getFieldsNameList(MemoryStore.type(entityNumber));
    }

    public static String getFieldsNamesString(String entityNumber) {
        return String.join(",", getFieldsNameList(entityNumber));
    }

    /** The id held by a reference field, whether it holds a DynamicObject or a bare id; null when it holds nothing. */
    public static Long getDynamicObjectFieldId(DynamicObject dynamicObject, String field) {
        return dynamicObject.get(field) == null ? null : dynamicObject.getLong(field);
    }

    /** A copy of a version row that is not stored yet (no id). */
    public static DynamicObject copyHisDynamicObject(DynamicObject hisDynamicObject) {
        return copyHisDynamicObjectWithIgnoreKeySet(hisDynamicObject, null);
    }

    /** The same, leaving out the ignored fields. */
    public static DynamicObject copyHisDynamicObjectWithIgnoreKeySet(DynamicObject hisDynamicObject, Set<String> ignoreKeySet) {
        DynamicObject copy = hisDynamicObject.copy(hisDynamicObject.getDataEntityType());
        copy.getValues().remove("id");
        if (ignoreKeySet != null) {
            copy.getValues().keySet().removeAll(ignoreKeySet);
        }
        return copy;
    }
}
