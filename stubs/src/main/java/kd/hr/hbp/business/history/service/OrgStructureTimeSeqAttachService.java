/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.OrgStructureTimeSeqAttachService:
 * the handler of an org structure history, with the hooks that this project's subclasses override.
 */
package kd.hr.hbp.business.history.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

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

    protected void setStructLongNumberToHisDyn(List<Long> orgIdList, List<Long> parentIdList, List<DynamicObject> hisDynList) {
    }

    protected void afterStructLongNumberChanged(List<DynamicObject> updateOldHisDyList, List<DynamicObject> newHisDyList,
            List<DynamicObject> hisDyList) {
    }
}
