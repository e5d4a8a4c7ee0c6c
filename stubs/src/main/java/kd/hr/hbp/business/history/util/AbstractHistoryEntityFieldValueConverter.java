/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.util.AbstractHistoryEntityFieldValueConverter:
 * fills a data model from the effective versions of the history entities registered for an entity type.
 */
package kd.hr.hbp.business.history.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

public abstract class AbstractHistoryEntityFieldValueConverter {

    protected String getMainEntityField() {
        return null;
    }

    protected String getEntityType() {
        return null;
    }

    /** Sets each field of the model that an effective version of the row holds, version by version in register order. */
    public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel, Long mainEntityDataId) {
        List<String> pageFields = HistoryEntityUtils.getFieldsNameList(dataModel.getDataEntityType());
        for (HistoryEntityModel model : HistoryEntityRegister.getEntityHistoryList(getEntityType())) {
            DynamicObject[] versions = new HRBaseServiceHelper(model.getHisEntityNumber()).query("", new QFilter[] {
                new QFilter("bo", "=", mainEntityDataId), new QFilter("datastatus", "=", "1")}, "iscurrentversion desc, bsed desc", 1);
            if (versions.length > 0) {
                versions[0].getValues().forEach((field, value) -> {
                    if (pageFields.contains(field) && !"id".equals(field)) {
                        dataModel.setValue(field, value);
                    }
                });
            }
        }
    }
}
