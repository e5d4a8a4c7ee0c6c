/*
 * Stand-in for the host platform class kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.history.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The history rows of one org, one per history entity number. */
public class EntityHisDynamicObjectModel {

    private final Long orgId;

    private final Map<String, DynamicObject> entityHisDynMap;

    public EntityHisDynamicObjectModel(Long orgId, Map<String, DynamicObject> entityHisDynMap) {
        this.orgId = orgId;
        this.entityHisDynMap = entityHisDynMap;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Map<String, DynamicObject> getEntityHisDynMap() {
        return entityHisDynMap;
    }
}
