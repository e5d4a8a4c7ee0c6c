/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.facade.EntityHistoryFacade: writes
 * the versions of every history entity registered for an entity type (HistoryEntityRegister), each
 * through its handler, and keeps their business entities in step. The main field names the field of
 * the changed objects that holds the business id.
 */
package kd.hr.hbp.business.history.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

public class EntityHistoryFacade {

    private final String entityType;

    private final String mainEntityField;

    private final HistoryWriter writer;

    public EntityHistoryFacade(String entityType, String mainEntityField) {
        this.entityType = entityType;
        this.mainEntityField = mainEntityField;
        this.writer = new HistoryWriter(HistoryEntityRegister.getEntityHistoryList(entityType), mainEntityField);
    }

    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, true, false, this::replenishHistoryDynamicObjectInfoBeforeAddNewBoData);
    }

    /** The same, for the history entities registered from the named one on (the whole type when it leads). */
    public void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> models) {
        List<HistoryEntityModel> registered = HistoryEntityRegister.getEntityHistoryList(entityType);
        List<HistoryEntityModel> from = new ArrayList<>();
        registered.stream().filter(model -> !from.isEmpty() || model.getHisEntityNumber().equals(hisEntityNumber)).forEach(from::add);
        new HistoryWriter(from.isEmpty() ? registered : from, mainEntityField)
            .save(models, true, false, this::replenishHistoryDynamicObjectInfoBeforeAddNewBoData);
    }

    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, true, true, this::replenishHistoryDynamicObjectInfoBeforeAddNewBoData);
    }

    public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.modify(models);
    }

    public void batchAddNewDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, false, false, this::replenishHistoryDynamicObjectInfoBeforeAddNewBoData);
    }

    public void batchAddNewBoDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, false, true, this::replenishHistoryDynamicObjectInfoBeforeAddNewBoData);
    }

    public void batchEffectDataHis(List<Long> eventIds) {
        writer.effect(eventIds);
    }

    public void batchEffectBoDataHis(List<Long> eventIds) {
        writer.effect(eventIds);
    }

    public void batchDiscardDataHis(List<Long> eventIds) {
        writer.discard(eventIds);
    }

    public void batchLogicDeletionDataHis(List<Long> boIds) {
        writer.logicDelete(boIds);
    }

    public void batchPhysicalDeletionDataHis(List<Long> boIds) {
        writer.physicalDelete(boIds);
    }

    /** Fills the rows of a new bo's versions (one per history entity number) before they are stored. */
    protected void replenishHistoryDynamicObjectInfoBeforeAddNewBoData(Map<String, DynamicObject> dynMap,
            DynamicObject modifiedDynObj, HistoryObjectInfoMdoel historyOrgInfoModel) {
    }
}
