/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade:
 * stores the versions of a structure long-number change and gives the current versions of the moved orgs'
 * descendants the new prefix as of the move (through the model's handler), then carries the new long
 * numbers over to the other histories that the model names (each row there points at the structure
 * version through its vid field where the model names one, and their handlers fill them before they are
 * stored). Versions that are replaced end the day before.
 */
package kd.hr.hbp.business.history.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.util.HRTypesContainer;

public class OrgStructureLongNumberChangeFacade {

    private final HistoryLongNumberChangeModel model;

    /** The new versions of the moved orgs' descendants, which the other histories follow as well. */
    private final List<DynamicObject> descendants = new ArrayList<>();

    public OrgStructureLongNumberChangeFacade(HistoryLongNumberChangeModel model) {
        this.model = model;
    }

    /**
     * Stores the updated old versions and the new ones as they are; then each current version under a
     * moved org's old long number is followed, from the move's start, by a copy under the new one.
     */
    public void batchSaveAndEffectDataHis(List<DynamicObject> updateOldHisDyList, List<DynamicObject> newHisDyList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getHisEntityNumber());
        helper.update(updateOldHisDyList.toArray(new DynamicObject[0]));
        helper.save(newHisDyList.toArray(new DynamicObject[0]));
        String field = model.getLongNumberField();
        for (DynamicObject moved : newHisDyList) {
            // the moved org's version that the new one replaced comes first among the old ones
            String oldLongNumber = updateOldHisDyList.stream().filter(old -> old.getLong("bo") == moved.getLong("bo"))
                .findFirst().map(old -> old.getString(field)).orElse(null);
            if (oldLongNumber == null || oldLongNumber.equals(moved.getString(field))) {
                continue;
            }
            for (DynamicObject current : helper.query("", new QFilter[] {new QFilter(field, "like", oldLongNumber + "!%"),
                    new QFilter("datastatus", "=", "1"), new QFilter("iscurrentversion", "=", Boolean.TRUE)})) {
                DynamicObject copy = HistoryEntityUtils.copyHisDynamicObject(current);
                String longNumber = moved.getString(field) + current.getString(field).substring(oldLongNumber.length());
                copy.set(field, longNumber);
                // a structure that keeps its long number in longnumber as well has it there too
                if (!"longnumber".equals(field) && Objects.equals(current.get("longnumber"), current.get(field))) {
                    copy.set("longnumber", longNumber);
                }
                copy.set("ce", moved.get("ce"));
                copy.set("lme", 0L);
                copy.set("bsed", moved.get("bsed"));
                descendants.add(copy);
            }
        }
        handler(model.getHandleService(), model.getHisEntityNumber()).saveVersions(descendants, true, false);
    }

    /** Adds to each other history an effective version for each structure version and descendant, filled by its handler. */
    public void batchSaveAndEffectOtherDataHis(List<DynamicObject> hisDyList) {
        if (model.getOtherServiceMap() == null) {
            return;
        }
        List<DynamicObject> structVersions = new ArrayList<>(hisDyList);
        structVersions.addAll(descendants);
        model.getOtherServiceMap().forEach((hisEntity, handlerName) -> {
            String vidField = model.getOtherServiceVidField() == null ? null : model.getOtherServiceVidField().get(hisEntity);
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject structVersion : structVersions) {
                DynamicObject row = new HRBaseServiceHelper(hisEntity).generateEmptyDynamicObject();
                for (String field : new String[] {"bo", "ce", "lme", "datastatus", "iscurrentversion", "islastversion", "isnewbo",
                    "bsed", "bsled", model.getMainEntityField()}) {
                    row.set(field, structVersion.get(field));
                }
                if (vidField != null) {
                    row.set(vidField, structVersion.get("vid"));
                }
                rows.add(row);
            }
            handler(handlerName, hisEntity).saveVersions(rows, true, true);
        });
    }

    private AbstractAttachService handler(String handlerName, String hisEntity) {
        AbstractAttachService handler = HRTypesContainer.createInstance(handlerName);
        HistoryEntityModel hisModel = new HistoryEntityModel();
        hisModel.setHisEntityNumber(hisEntity);
        hisModel.setHisVerFieldName("vid");
        handler.init(hisModel, model.getMainEntityField());
        return handler;
    }
}
