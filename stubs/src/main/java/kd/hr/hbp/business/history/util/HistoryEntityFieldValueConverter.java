/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.util.HistoryEntityFieldValueConverter:
 * turns a bill into version rows of an entity type's history entities.
 */
package kd.hr.hbp.business.history.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryEntityFieldValueConverter extends AbstractHistoryEntityFieldValueConverter {

    private final String entityType;

    private final String mainEntityField;

    public HistoryEntityFieldValueConverter(String entityType, String mainEntityField) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
    }

    @Override
    protected String getMainEntityField() {
        return mainEntityField;
    }

    @Override
    protected String getEntityType() {
        return entityType;
    }

    /** The bill's values as one row per history entity number. */
    public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDynamicObject(DynamicObject billDynamicObject) {
        throw pending();
    }

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
