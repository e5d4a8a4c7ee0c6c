/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade:
 * writes the versions of one history entity and keeps its business entity in step.
 */
package kd.hr.hbp.business.history.facade;

import java.util.List;

import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

public class SingleEntityHistoryFacade {

    protected final HistoryEntityModel historyEntityModel;

    protected final String mainEntityField;

    public SingleEntityHistoryFacade(HistoryEntityModel historyEntityModel, String mainEntityField) {
        this.historyEntityModel = historyEntityModel;
        this.mainEntityField = mainEntityField;
    }

    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> models) {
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

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
