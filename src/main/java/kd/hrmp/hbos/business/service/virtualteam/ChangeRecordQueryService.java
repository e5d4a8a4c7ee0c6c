/*
 * Reads history rows of an entity by primary key, by event or by owner and creation time, and
 * turns two rows into a short label listing which fields differ. getFieldFieldName gives display
 * names in the same order as selectFields, and getChangeFieldName pairs them with the compared
 * fields by index. Before comparing, getDynamicObjectValue turns each field into a string, so
 * referenced data and the two date fields compare by what is displayed.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 变更查询服务
 */
public class ChangeRecordQueryService {

    private static final String CE = "ce";

    private static final String BO = "bo";

    private static final String CREATETIME_DESC = "createTime desc";

    private static final String ESTABLISHMENTDATE = "establishmentdate";

    private static final String FSTARTDATE = "fstartdate";

    private static final String YYYY_MM_DD = "yyyy-MM-dd";


    /**
     * 根据ID查询实体
     */
    public static DynamicObject getEntityHisById(String entityName, String selectFields, Long boId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Looks the row up by its primary key, so boId must be the row id in this entity.
        return serviceHelper.queryOne(selectFields, boId);
    }

    /**
     * 根据事件ID查询实体
     */
    public static DynamicObject getEntityHisByEventId(String entityName, String selectFields, Long eventId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Matches on the ce field, so the result is the row whose ce equals the given event.
        QFilter qFilter = new QFilter(CE, QCP.equals, eventId);
        QFilter[] filters = {qFilter};
        return serviceHelper.queryOne(selectFields, filters);
    }


    /**
     * 根据创建时间和事件主体查询实体，按创建时间倒序
     */
    public static DynamicObject[] getEntityHis(String entityName, Object boId, String selectFields, Date effdt) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Keeps rows created at or before effdt; the OR below also keeps rows whose createtime is
        // empty, which a date comparison alone would drop.
        QFilter qFilter = new QFilter("createtime", QCP.less_equals,effdt);
        qFilter.or(new QFilter("createtime", QCP.is_null,null));
        QFilter orgFilter = new QFilter(BO, QCP.equals, boId);
        QFilter[] qFilterArr = {qFilter, orgFilter};
        // Results are sorted newest first, so index 0 is the latest qualifying row for this owner.
        return serviceHelper.query(selectFields, qFilterArr, CREATETIME_DESC, 2);
    }

    /**
     * 获取实体中变化的字段的名称，多个字段英文逗号分割
     */
    public static String getChangeFieldName(String[] fieldNames, DynamicObject leftDy, DynamicObject rightDy, String[] selectFields) {
        StringBuilder changeNames = new StringBuilder();
        // selectFields and fieldNames are read with the same index, so fieldNames must be at least
        // as long and in the same order, as getFieldFieldName returns it.
        for (int i = 0; i < selectFields.length; i++){
            String leftFieldValue = getDynamicObjectValue(leftDy, selectFields[i]);
            String rightFieldValue = getDynamicObjectValue(rightDy, selectFields[i]);
            if(!HRStringUtils.equals(leftFieldValue, rightFieldValue)){
                changeNames.append(fieldNames[i]).append(',');
            }
        }
        // Drops the comma left after the last changed name; with no changes the builder stays
        // empty and an empty string is returned.
        if(changeNames.toString().endsWith(",")){
            changeNames.deleteCharAt(changeNames.length()-1);
        }
        // Caps the label at 10 characters plus an ellipsis, e.g. "名称,上级组织,成立日期" (12 chars) becomes
        // "名称,上级组织,成立...".
        if(changeNames.toString().length() > 10) {
            changeNames.setLength(10);
            changeNames.append("...");
        }
        return changeNames.toString();
    }

    /**
     * 获取 实体字段名称
     */
    public static String[] getFieldFieldName(String entityName, String[] selectFields){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        String[] entryFieldAlias = new String[selectFields.length];
        int index = 0;
        for (String entryField : selectFields) {
            // Every entry of selectFields must be a field in the entity metadata; an unknown key
            // gives null here and the display-name call then throws.
            IDataEntityProperty property = allFields.get(entryField);
            entryFieldAlias[index++] = property.getDisplayName().getLocaleValue();
        }
        return entryFieldAlias;
    }

    /**
     * Returns null when the object or its field value is null; a referenced object is reduced to
     * its name, and the two date fields are reduced to yyyy-MM-dd so a time part alone does not
     * count as a change.
     */
    private static String getDynamicObjectValue(DynamicObject dy, String field){
        String fieldValue = null;
        if (null != dy && null != dy.get(field)) {
            if (dy.get(field) instanceof DynamicObject) {
                fieldValue = dy.getString(field + ".name");
            } else {
                if (HRStringUtils.equals(ESTABLISHMENTDATE, field) || HRStringUtils.equals(FSTARTDATE, field)){
                    fieldValue = HRDateTimeUtils.format(dy.getDate(field), YYYY_MM_DD);
                } else {
                    fieldValue = dy.getString(field);
                }
            }
            return fieldValue;
        } else {
            return fieldValue;
        }
    }
}
