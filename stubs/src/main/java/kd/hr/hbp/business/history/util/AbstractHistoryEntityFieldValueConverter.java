/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.util.AbstractHistoryEntityFieldValueConverter:
 * fills a data model from the effective versions of an entity type's history entities.
 */
package kd.hr.hbp.business.history.util;

import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractHistoryEntityFieldValueConverter {

    protected String getMainEntityField() {
        return null;
    }

    protected String getEntityType() {
        return null;
    }

    /** Sets the model's fields from the effective versions of the main entity row. */
    public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel, Long mainEntityDataId) {
        throw new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
