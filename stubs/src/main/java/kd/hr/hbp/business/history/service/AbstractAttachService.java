/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.AbstractAttachService: the
 * handler of one history entity, whose hooks the facades call at the points their names give. The
 * hooks are plain defaults here; this project's subclasses override them.
 */
package kd.hr.hbp.business.history.service;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractAttachService {

    /** Whether this handler writes the main part of a composition (the business entity's own fields). */
    protected Boolean isMainPart = Boolean.TRUE;

    /** Reads and writes the rows of the history entity. */
    protected HRBaseServiceHelper hisServiceHelper;

    protected String bsedFieldName = "bsed";

    protected String bsledFieldName = "bsled";

    protected String hisVerFieldName = "vid";

    public void initHistoryProp(String hisEntityNumber, String bsedFieldName, String bsledFieldName, String hisVerFieldName) {
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
        if (bsedFieldName != null && !bsedFieldName.isEmpty()) {
            this.bsedFieldName = bsedFieldName;
        }
        if (bsledFieldName != null && !bsledFieldName.isEmpty()) {
            this.bsledFieldName = bsledFieldName;
        }
        if (hisVerFieldName != null && !hisVerFieldName.isEmpty()) {
            this.hisVerFieldName = hisVerFieldName;
        }
    }

    /** Stores the given version rows. */
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
        throw pending();
    }

    /** The business entity that the history entity keeps in step. */
    protected String getEntityNumber(String hisEntityNumber) {
        return hisEntityNumber;
    }

    /** Fields that are not copied back into the business entity. */
    protected Set<String> getSpecialIgnoreKeySet() {
        return Collections.emptySet();
    }

    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
    }

    protected void afterAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
    }

    protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
    }

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
