/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.facade.EntityHistoryFacade: writes
 * the versions of every history entity registered for an entity type.
 */
package kd.hr.hbp.business.history.facade;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

public class EntityHistoryFacade {

    protected final String entityType;

    protected final String mainEntityField;

    public EntityHistoryFacade(String entityType, String mainEntityField) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
    }

    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> models) {
        throw pending();
    }

    public void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> models) {
        throw pending();
    }

    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        throw pending();
    }

    public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        throw pending();
    }

    public void batchAddNewDataHis(List<HistoryObjectInfoMdoel> models) {
        throw pending();
    }

    public void batchAddNewBoDataHis(List<HistoryObjectInfoMdoel> models) {
        throw pending();
    }

    public void batchEffectDataHis(List<Long> eventIds) {
        throw pending();
    }

    public void batchEffectBoDataHis(List<Long> eventIds) {
        throw pending();
    }

    public void batchDiscardDataHis(List<Long> eventIds) {
        throw pending();
    }

    public void batchLogicDeletionDataHis(List<Long> boIds) {
        throw pending();
    }

    public void batchPhysicalDeletionDataHis(List<Long> boIds) {
        throw pending();
    }

    /** Fills the rows of a new bo's versions before they are stored, one row per history entity. */
    protected void replenishHistoryDynamicObjectInfoBeforeAddNewBoData(Map<String, DynamicObject> dynMap,
            DynamicObject modifiedDynObj, HistoryObjectInfoMdoel historyOrgInfoModel) {
    }

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
