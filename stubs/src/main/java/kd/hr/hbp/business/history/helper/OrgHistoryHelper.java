/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.helper.OrgHistoryHelper: reads the
 * version rows of the history entities registered for an entity type. Version rows hold the business
 * id in "bo".
 */
package kd.hr.hbp.business.history.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

public class OrgHistoryHelper {

    private final String entityType;

    private final String mainEntityField;

    public OrgHistoryHelper(String entityType, String mainEntityField) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
    }

    /** The versions created by the event, one per history entity number. */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByCeEventId(Long eventId) {
        return getSingleEntityHistoryDynamicObjectByQFilter(field -> new QFilter("ce", "=", eventId));
    }

    /** The versions that the event ended (last modified), one per history entity number. */
    public Map<String, DynamicObject> getEntityHistoryDynamicObjectByLmeEventId(Long eventId) {
        return getSingleEntityHistoryDynamicObjectByQFilter(field -> new QFilter("lme", "=", eventId));
    }

    /** For each org, its version of each history entity with the status (the current one among effective versions). */
    public List<EntityHisDynamicObjectModel> getEntityHistoryDynamicObjectByOrgIds(List<Long> orgIds, String dataStatus) {
        List<EntityHisDynamicObjectModel> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            Map<String, DynamicObject> dynMap = getSingleEntityHistoryDynamicObjectByQFilter(
                field -> new QFilter(field, "=", orgId).and(new QFilter("datastatus", "=", dataStatus)));
            if (!dynMap.isEmpty()) {
                result.add(new EntityHisDynamicObjectModel(orgId, dynMap));
            }
        }
        return result;
    }

    /** The function gives the filter for the name of the field that holds the business id. */
    public Map<String, List<DynamicObject>> getEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> filterFunction) {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>();
        for (HistoryEntityModel model : HistoryEntityRegister.getEntityHistoryList(entityType)) {
            DynamicObject[] rows = new HRBaseServiceHelper(model.getHisEntityNumber())
                .query("", new QFilter[] {filterFunction.apply("bo")}, "iscurrentversion desc, bsed desc");
            if (rows.length > 0) {
                result.put(model.getHisEntityNumber(), new ArrayList<>(Arrays.asList(rows)));
            }
        }
        return result;
    }

    /** The first row of each history entity that meets the filter (the current version first, then the latest). */
    public Map<String, DynamicObject> getSingleEntityHistoryDynamicObjectByQFilter(Function<String, QFilter> filterFunction) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        getEntityHistoryDynamicObjectByQFilter(filterFunction).forEach((entity, rows) -> result.put(entity, rows.get(0)));
        return result;
    }
}
