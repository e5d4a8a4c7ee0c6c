/*
 * Copies a virtual team's currently effective history values into a form data model. A private
 * constructor and eager static instance make the class a singleton. Its overrides fix the entity
 * type to "1030" and the main field to "virtteam", and assembleHistoryDynamicObjectToDataModle
 * reads both. For each history entity registered under that type, it queries one row with
 * datastatus "1", filtering by the team field when the entity has one and by "bo" otherwise. It
 * then copies every non-null value whose field name also exists on the page.
 */
package kd.hrmp.hbos.business.service.virtualteam;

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

/**
 * 虚拟团队的字段处理类
 */
public class VirtTeamHistoryEntityFieldValueConverter extends AbstractHistoryEntityFieldValueConverter{
    /**
     * Private so the only instance is the one returned by getInstance.
     */
    private VirtTeamHistoryEntityFieldValueConverter() {
    }
    /**
     * Created when the class loads; the class declares no instance fields, so callers all share
     * this object.
     */
    private static final  VirtTeamHistoryEntityFieldValueConverter  INSTANCE=new VirtTeamHistoryEntityFieldValueConverter();
    public static VirtTeamHistoryEntityFieldValueConverter getInstance(){
        return INSTANCE;
    }
    @Override
    protected String getMainEntityField() {
        return "virtteam";
    }
    @Override
    protected String getEntityType() {
        return "1030";
    }
    @Override
    public void assembleHistoryDynamicObjectToDataModle(IDataModel dataModel,Long mainEntityDataId) {
        String entityType = getEntityType();
        String mainEntityField= getMainEntityField();
        // Returns without touching the data model when either key value is empty.
        if (HRStringUtils.isEmpty(entityType) || HRStringUtils.isEmpty(mainEntityField)) {
            return;
        }
        //查找组织发布修改的所有实体
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(entityType);
        //得到当前虚拟团队主实体的字段列表
        MainEntityType mainEntityType = dataModel.getDataEntityType();
        // The page's own field names are used to skip history fields the form does not have.
        List<String> pageFieldsNameList = HistoryEntityUtils.getFieldsNameList(mainEntityType);

        //只考虑已生效的数据
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber=historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            // Selects exactly the history entity's fields, joined as a comma list.
            String fieldsNameString = changeListToString(fieldsNameList);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            //字段列表包含虚拟团队字段时按其过滤，否则按bo过滤
            QFilter entityFilter=null;
            // Example: for a history entity that has a "virtteam" field, the filter is virtteam =
            // mainEntityDataId; otherwise it is bo = mainEntityDataId.
            if(fieldsNameList.contains(mainEntityField)){
                entityFilter=new QFilter(mainEntityField, "=", mainEntityDataId);
            }else{
                entityFilter=new QFilter("bo", "=", mainEntityDataId);
            }
            // At most one effective row per history entity is read; when none matches, that entity
            // contributes nothing.
            DynamicObject dyn = serviceHelper.queryOne(fieldsNameString,
                    new QFilter[]{statusFilter,entityFilter });
            if (dyn != null) {
                setDataToDataModel(dyn,fieldsNameList,pageFieldsNameList,dataModel);
            }
        }
    }

    /**
     * Joins names with commas, e.g. ["id","name"] becomes "id,name"; an empty list gives an empty
     * string.
     */
    private String changeListToString(List<String> nameList) {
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

    //给数据模型的字段赋值
    private void setDataToDataModel(DynamicObject dyn, List<String> fieldsNameList, List<String> pageFieldsNameList, IDataModel dataModel) {

        // Entities are processed in register order, so a later entity sharing a field name
        // overwrites the value an earlier one set.
        for (String fieldsName : fieldsNameList) {
            //dataModel中是否有该字段
            if(pageFieldsNameList.contains(fieldsName)){
                Object value = dyn.get(fieldsName);
                // Null values are skipped so a missing history value never clears what the model
                // already holds.
                if(value!=null){
                    dataModel.setValue(fieldsName, value);
                }
            }
        }
    }
}
