/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade:
 * stores the versions of a structure long-number change and carries it over to the other histories.
 */
package kd.hr.hbp.business.history.facade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;

public class OrgStructureLongNumberChangeFacade {

    private final HistoryLongNumberChangeModel model;

    public OrgStructureLongNumberChangeFacade(HistoryLongNumberChangeModel model) {
        this.model = model;
    }

    public void batchSaveAndEffectDataHis(List<DynamicObject> updateOldHisDyList, List<DynamicObject> newHisDyList) {
        throw pending();
    }

    public void batchSaveAndEffectOtherDataHis(List<DynamicObject> hisDyList) {
        throw pending();
    }

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
