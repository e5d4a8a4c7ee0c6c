/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.helper.OrgHistoryHelper: reads the
 * versions of an entity type's history entities.
 */
package kd.hr.hbp.business.history.helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;

public class OrgHistoryHelper {

    private final String entityType;

    private final String mainEntityField;

    public OrgHistoryHelper(String entityType, String mainEntityField) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
    }

    /** The versions created by the event, one per history entity number. */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByCeEventId(Long eventId) {
        throw pending();
    }

    /** The versions last modified by the event, one per history entity number. */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByLmeEventId(Long eventId) {
        throw pending();
    }

    public List<EntityHisDynamicObjectModel> getEntityHistoryDynamicObjectByOrgIds(List<Long> orgIds, String dataStatus) {
        throw pending();
    }

    /** The function gives the filter for the name of the field that holds the org id. */
    public Map<String, List<DynamicObject>> getEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> filterFunction) {
        throw pending();
    }

    public Map<String, DynamicObject> getSingleEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> filterFunction) {
        throw pending();
    }

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
