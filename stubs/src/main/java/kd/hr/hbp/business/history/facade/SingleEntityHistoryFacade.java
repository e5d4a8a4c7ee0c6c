/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade:
 * writes the versions of one history entity (its model names the entity, the handler class, the date
 * and version fields) and keeps its business entity in step. The main field names the field of the
 * changed objects that holds the business id.
 */
package kd.hr.hbp.business.history.facade;

import java.util.Collections;
import java.util.List;

import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

public class SingleEntityHistoryFacade {

    private final HistoryWriter writer;

    public SingleEntityHistoryFacade(HistoryEntityModel historyEntityModel, String mainEntityField) {
        this.writer = new HistoryWriter(Collections.singletonList(historyEntityModel), mainEntityField);
    }

    /** Effective new versions of existing business objects. */
    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, true, false, null);
    }

    /** Effective first versions of new business objects. */
    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, true, true, null);
    }

    /** Corrects the current effective versions in place. */
    public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.modify(models);
    }

    /** Pending new versions of existing business objects. */
    public void batchAddNewDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, false, false, null);
    }

    /** Pending first versions of new business objects. */
    public void batchAddNewBoDataHis(List<HistoryObjectInfoMdoel> models) {
        writer.save(models, false, true, null);
    }

    /** Makes effective the pending versions created by the events. */
    public void batchEffectDataHis(List<Long> eventIds) {
        writer.effect(eventIds);
    }

    public void batchEffectBoDataHis(List<Long> eventIds) {
        writer.effect(eventIds);
    }

    /** Discards the pending versions created by the events. */
    public void batchDiscardDataHis(List<Long> eventIds) {
        writer.discard(eventIds);
    }

    /** Marks every version of the business objects deleted. */
    public void batchLogicDeletionDataHis(List<Long> boIds) {
        writer.logicDelete(boIds);
    }

    /** Removes every version of the business objects, and their business rows. */
    public void batchPhysicalDeletionDataHis(List<Long> boIds) {
        writer.physicalDelete(boIds);
    }
}
