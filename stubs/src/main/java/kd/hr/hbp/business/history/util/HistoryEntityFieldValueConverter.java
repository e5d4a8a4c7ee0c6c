/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.util.HistoryEntityFieldValueConverter:
 * turns a bill into version rows (not stored) of the history entities registered for an entity type.
 */
package kd.hr.hbp.business.history.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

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

    /** The bill's values of each history entity's fields as one row per history entity number, with the business id in "bo". */
    public Map<String, DynamicObject> assembleHistoryDynamicObjectFromDynamicObject(DynamicObject billDynamicObject) {
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (HistoryEntityModel model : HistoryEntityRegister.getEntityHistoryList(entityType)) {
            DynamicObject row = new HRBaseServiceHelper(model.getHisEntityNumber()).generateEmptyDynamicObject();
            billDynamicObject.getValues().forEach((field, value) -> {
                if (!"id".equals(field) && row.getDataEntityType().getProperty(field) != null) {
                    row.set(field, value);
                }
            });
            row.set("bo", billDynamicObject.getLong(mainEntityField));
            rows.put(model.getHisEntityNumber(), row);
        }
        return rows;
    }
}
