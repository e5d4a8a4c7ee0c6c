/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.OrgStructureTimeSeqAttachService:
 * the handler of an org structure history, with the hooks that this project's subclasses override. By
 * default a version's structure long number (kept in longnumber as well) is its parent's and its own
 * number; a move carries the new prefix to the descendants and to the long-number and sort-code histories.
 */
package kd.hr.hbp.business.history.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;

public class OrgStructureTimeSeqAttachService extends AbstractAttachService {

    protected String getEntityNumber() {
        return getEntityNumber(hisServiceHelper == null ? null : hisServiceHelper.getEntityName());
    }

    protected String getMainEntityField() {
        return "adminorg";
    }

    protected String getParentField() {
        return "parent";
    }

    protected String getOrgBaseInfoHisEntitNumber() {
        return null;
    }

    protected String getLongNumberHisEntitNumber() {
        return null;
    }

    protected String getSortCodeHisEntitNumber() {
        return null;
    }

    /** The versions of new orgs get their long numbers. */
    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        setStructLongNumberToHisDyn(null, null, hisDyList);
    }

    /**
     * Each version's long number: its parent's (a parent in the batch first, else the parent's current
     * version) + "!" + its own number (the last part of its current long number, else its number).
     */
    protected void setStructLongNumberToHisDyn(List<Long> orgIdList, List<Long> parentIdList, List<DynamicObject> hisDynList) {
        Map<Long, DynamicObject> batch = new HashMap<>();
        hisDynList.forEach(row -> batch.put(row.getLong("bo"), row));
        Map<Long, String> done = new HashMap<>();
        hisDynList.forEach(row -> longNumberOf(row, batch, done));
    }

    private String longNumberOf(DynamicObject row, Map<Long, DynamicObject> batch, Map<Long, String> done) {
        long bo = row.getLong("bo");
        if (done.containsKey(bo)) {
            return done.get(bo);
        }
        // a parent cycle in the batch ends at the org met twice
        done.put(bo, null);
        DynamicObject parentRow = batch.get(row.getLong(getParentField()));
        DynamicObject parentCurrent = parentRow == null ? currentVersion(row.getLong(getParentField())) : null;
        String parentNumber = parentRow != null ? longNumberOf(parentRow, batch, done)
            : parentCurrent == null ? null : parentCurrent.getString("structlongnumber");
        DynamicObject current = currentVersion(bo);
        String currentNumber = current == null ? null : current.getString("structlongnumber");
        String own = currentNumber == null ? row.getString("number") : currentNumber.substring(currentNumber.lastIndexOf('!') + 1);
        String longNumber = parentNumber == null ? own : parentNumber + "!" + own;
        row.set("structlongnumber", longNumber);
        row.set("longnumber", longNumber);
        done.put(bo, longNumber);
        return longNumber;
    }

    /**
     * Carries a move over through the long-number change facade: the descendants of the moved orgs, then
     * the long-number and sort-code histories that this handler names, with their registered handlers.
     */
    protected void afterStructLongNumberChanged(List<DynamicObject> updateOldHisDyList, List<DynamicObject> newHisDyList,
            List<DynamicObject> hisDyList) {
        HistoryLongNumberChangeModel model = new HistoryLongNumberChangeModel();
        model.setHandleService(OrgStructureLongNumberChangeService.class.getName());
        model.setHisEntityNumber(getHisEntityNumber());
        model.setLongNumberField("structlongnumber");
        model.setMainEntityField(getMainEntityField());
        Map<String, String> otherServiceMap = new HashMap<>();
        for (HistoryEntityModel registered : HistoryEntityRegister.getEntityHistoryList(entityType)) {
            if (registered.getHisEntityNumber().equals(getLongNumberHisEntitNumber())
                    || registered.getHisEntityNumber().equals(getSortCodeHisEntitNumber())) {
                otherServiceMap.put(registered.getHisEntityNumber(), registered.getHisHandlerName());
            }
        }
        model.setOtherServiceMap(otherServiceMap);
        OrgStructureLongNumberChangeFacade facade = new OrgStructureLongNumberChangeFacade(model);
        facade.batchSaveAndEffectDataHis(updateOldHisDyList, newHisDyList);
        facade.batchSaveAndEffectOtherDataHis(hisDyList);
    }
}
