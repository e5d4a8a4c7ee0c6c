/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade:
 * stores the versions of a structure long-number change through the model's handler, then carries the
 * new long numbers over to the other histories that the model names (each row there points at the
 * structure version through its vid field, and their handlers fill them before they are stored).
 */
package kd.hr.hbp.business.history.facade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.util.HRTypesContainer;

public class OrgStructureLongNumberChangeFacade {

    private final HistoryLongNumberChangeModel model;

    public OrgStructureLongNumberChangeFacade(HistoryLongNumberChangeModel model) {
        this.model = model;
    }

    /** Stores the updated old versions as they are and adds the new ones. */
    public void batchSaveAndEffectDataHis(List<DynamicObject> updateOldHisDyList, List<DynamicObject> newHisDyList) {
        new HRBaseServiceHelper(model.getHisEntityNumber()).update(updateOldHisDyList.toArray(new DynamicObject[0]));
        handler(model.getHandleService(), model.getHisEntityNumber()).batchAddNewDataHis(newHisDyList);
    }

    /** Adds to each other history a version that holds the structure version's long number. */
    public void batchSaveAndEffectOtherDataHis(List<DynamicObject> hisDyList) {
        if (model.getOtherServiceMap() == null) {
            return;
        }
        model.getOtherServiceMap().forEach((hisEntity, handlerName) -> {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject structVersion : hisDyList) {
                DynamicObject row = new HRBaseServiceHelper(hisEntity).generateEmptyDynamicObject();
                for (String field : new String[] {"bo", "ce", "lme", "datastatus", "iscurrentversion", "islastversion", "isnewbo",
                    "bsed", "bsled", model.getMainEntityField()}) {
                    row.set(field, structVersion.get(field));
                }
                row.set("longnumber", structVersion.get(model.getLongNumberField()));
                row.set(model.getOtherServiceVidField().get(hisEntity), structVersion.get("vid"));
                rows.add(row);
            }
            handler(handlerName, hisEntity).batchAddNewBoDataHis(rows);
        });
    }

    private static AbstractAttachService handler(String handlerName, String hisEntity) {
        AbstractAttachService handler = HRTypesContainer.createInstance(handlerName);
        handler.initHistoryProp(hisEntity, "", "", "vid");
        return handler;
    }
}
