/*
 * Fills a form's data model with the current history values of a project team, drawn from every
 * history entity registered for the configured component history entity. For each one it reads a
 * single row with datastatus "1" that matches the given main entity id, through the "projteam"
 * field when the history entity has it and through "bo" otherwise. It then copies that row's
 * non-null values into the model for fields that also exist on the page entity. When several
 * history entities share a field, the one processed last sets the value.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.AbstractHistoryEntityFieldValueConverter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * 项目小组历史数据转换工具类
 */
public class ProjTeamHistoryEntityFieldValueConverter extends AbstractHistoryEntityFieldValueConverter {

    /**
     * Eagerly created single instance; the private constructor keeps getInstance the only way to
     * obtain one.
     */
    private static final ProjTeamHistoryEntityFieldValueConverter converter = new ProjTeamHistoryEntityFieldValueConverter();

    private ProjTeamHistoryEntityFieldValueConverter() {

    }

    public static ProjTeamHistoryEntityFieldValueConverter getInstance() {
        return converter;
    }

    @Override
    protected String getMainEntityField() {
        // Field used to match history rows to the team when the history entity declares it.
        return "projteam";
    }

    public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel, Long mainEntityDataId, ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        String entityType = projectTeamPageInfoModel.getProjectTeamCompHisEntity();
        String mainEntityField = this.getMainEntityField();
        // Nothing is loaded when the page model gives no component history entity type.
        if (!HRStringUtils.isEmpty(entityType) && !HRStringUtils.isEmpty(mainEntityField)) {
            List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
            MainEntityType mainEntityType = dataModel.getDataEntityType();
            List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);
            // Only rows with this status value are read, and the same filter is reused for every
            // history entity.
            QFilter statusFilter = new QFilter("datastatus", "=", "1");

            for (HistoryEntityModel historyEntityModel : historyEntityModels) {
                String hisEntityNumber = historyEntityModel.getHisEntityNumber();
                MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
                List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
                // Every field of the history entity is selected, so all of them are available to
                // copy.
                String fieldsNameString = this.changeListToString(fieldsNameList);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
                QFilter entityFilter = null;
                // History entities without a projteam field are matched through their bo field
                // instead.
                if (fieldsNameList.contains(mainEntityField)) {
                    entityFilter = new QFilter(mainEntityField, "=", mainEntityDataId);
                } else {
                    entityFilter = new QFilter("bo", "=", mainEntityDataId);
                }

                DynamicObject dyn = serviceHelper.queryOne(fieldsNameString, new QFilter[]{statusFilter, entityFilter});
                if (dyn != null) {
                    this.setDataToDataModel(dyn, fieldsNameList, pageFieldsNameList, dataModel);
                }
            }

        }
    }

    /**
     * 将字段名列表拼接为逗号分隔的字符串
     */
    private String changeListToString(List<String> nameList) {
        // Joins names with commas; ["a", "b", "c"] gives "a,b,c", and an empty list gives an empty
        // string.
        String convertString = "";
        for (String name : nameList) {
            if (HRStringUtils.isEmpty(convertString)) {
                convertString = name;
                continue;
            }
            convertString = convertString + "," + name;
        }
        return convertString;
    }

    /**
     * 将历史数据中页面存在的字段值写入数据模型
     */
    private void setDataToDataModel(DynamicObject dyn, List<String> fieldsNameList, List<String> pageFieldsNameList,
                                    IDataModel dataModel) {
        for (String fieldsName : fieldsNameList) {
            // Fields the page entity does not declare are skipped, so the model is only given
            // names it knows.
            if (pageFieldsNameList.contains(fieldsName)) {
                Object value = dyn.get(fieldsName);
                // Null values are skipped, so a field keeps whatever the model already held or an
                // earlier history entity set.
                if (value != null) {
                    dataModel.setValue(fieldsName, value);
                }
            }
        }
    }

}
