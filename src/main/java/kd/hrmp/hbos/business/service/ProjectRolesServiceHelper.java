/*
 * Static helpers for project roles. They read and update role records, turn roles into work-role
 * records and write work-role history, and check a selection before enable, disable or delete.
 * They also build the confirmation dialog together with its export header and rows. A shared query
 * helper is created lazily from whichever ProjectRoleInfoModel reaches it first, and most later
 * reads and writes go through it. The change view runs in order: getProjectRoleTeamInfo groups
 * history rows, getProjectRoleChangeListData picks the rows an event created or closed,
 * buildCompareView diffs them field by field, and getChangeFieldInfo flattens that diff into
 * display strings.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CityProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.FieldElementFactory;
import kd.hrmp.hbos.business.service.his.model.FieldElementModel;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.model.FormShowParameterModel;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;
import kd.hrmp.hbos.business.service.virtualteam.util.HRDyObjectUtils;

import org.apache.commons.lang3.math.NumberUtils;

public class ProjectRolesServiceHelper {
    /**
     * Shared query helper, published through double-checked locking in getDefaultHelper. It is
     * volatile so that a thread which reads it as non-null also sees a fully built object.
     */
    private static volatile HRBaseServiceHelper serviceHelper = null;
    /**
     * Set of field keys left out of change summaries, filled lazily by getChangeFieldHideFields
     * and then reused.
     */
    private static volatile Set<String> changeFieldsHide = null;
    /**
     * Column keys for exports, built on the first call to getExportFields and reused afterwards.
     */
    private static String[] EXPORT_FIELDS = null;

    /**
     * 获取默认查询工具类
     *
     * @return
     */
    private static HRBaseServiceHelper getDefaultHelper(
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Reads the volatile field once into a local, so the common path costs a single volatile
        // read when the helper already exists.
        HRBaseServiceHelper localServiceHelper = serviceHelper;
        if (null == localServiceHelper) {
            // The second check under the class lock stops two threads that both passed the first
            // check from building two helpers.
            synchronized (ProjectRolesServiceHelper.class) {
                localServiceHelper = serviceHelper;
                if (null == localServiceHelper) {
                    // The entity number comes only from the model of the first caller. Every later
                    // caller gets this same helper even when it passes a model naming another
                    // entity.
                    localServiceHelper =
                            serviceHelper = new HRBaseServiceHelper(
                                    projectRoleInfoModel.getProjectRolesPageNumber());
                }
            }
        }
        return localServiceHelper;
    }

    /**
     * 导出EXCEL取值字段信息
     *
     * @return
     */
    public static String[] getExportFields() {
        // Array order fixes the column order. Index 0 must stay "seq", because getExportData fills
        // that column itself and starts its field loop at index 1. The same array instance is
        // returned every time, so a caller that writes into it changes it for all later callers.
        if (null == EXPORT_FIELDS) {
            EXPORT_FIELDS = new String[] {"seq", "number", "name", "rolestype.name", "isdutypers",
                    "projteam.name", "project.name", "superroles.name", "enable",
                    "enablestatus", "failreason"};

        }
        return EXPORT_FIELDS;
    }

    /**
     * 导出EXCEL取值字段信息对应的中文
     *
     * @return
     */
    public static String[] getExportFieldsName(String operType) {
        String[] exportFieldsName = null;
        // Each branch loads a comma-separated localized title list and splits it into eleven names
        // that line up by position with getExportFields, so getHeadData can pair them. Only the
        // tenth title differs between operations. Any other operType leaves the result null, and a
        // null operType throws.
        if (operType.equals("doenable")) {
            exportFieldsName = ResManager
                    .loadKDString(
                            "序号,编码,名称,角色类别,主负责人,所属项目团队,所属项目,上级角色,业务状态,启用状态,失败原因",
                            "ProjectRolesServiceHelper_9", "hrmp-hbos-business", new Object[0])
                    .split(",");
        } else if (operType.equals("dodisable")) {
            exportFieldsName = ResManager
                    .loadKDString(
                            "序号,编码,名称,角色类别,主负责人,所属项目团队,所属项目,上级角色,业务状态,禁用状态,失败原因",
                            "ProjectRolesServiceHelper_16", "hrmp-hbos-business", new Object[0])
                    .split(",");
        } else if (operType.equals("donothing_delete")) {
            exportFieldsName = ResManager
                    .loadKDString(
                            "序号,编码,名称,角色类别,主负责人,所属项目团队,所属项目,上级角色,业务状态,删除状态,失败原因",
                            "ProjectRolesServiceHelper_17", "hrmp-hbos-business", new Object[0])
                    .split(",");
        }
        return exportFieldsName;
    }

    /**
     * 获取历史
     *
     * @return
     */
    public static HistoryEntityModel getHistoryEntityModel(
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Describes how project-role history is stored: startdate and enddate bound each version,
        // vid holds the version, and the history entity number comes from the model.
        // buildCompareView builds a fresh instance of this model to read the block name and the
        // numeric index used as block order.
        HistoryEntityModel historyEntityModel = new HistoryEntityModel();
        historyEntityModel.setBsedFieldName("startdate");
        historyEntityModel.setBsledFieldName("enddate");
        historyEntityModel.setEntityType("projectroles");
        historyEntityModel
                .setHisEntityNumber(projectRoleInfoModel.getProjectRolesHisPageNumber());
        historyEntityModel.setHisHandlerName("kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        historyEntityModel.setHisInfoName(ResManager.loadKDString("项目角色",
                "ProjectRolesServiceHelper_3", "hrmp-hbos-business", new Object[0]));
        historyEntityModel.setHistoryType("1");
        historyEntityModel
                .setHisVerFieldName("vid");
        historyEntityModel.setIndex("5");
        historyEntityModel.setModeType("1");
        return historyEntityModel;
    }


    /**
     * 判断导入编码是否合法
     *
     * @param split
     * @return
     */
    public static boolean isODPTA(String split, String number) {
        // String.split treats the separator as a regular expression, so characters such as "." or
        // "|" must be escaped by the caller. Example: separator "_" and number "odpta_01" give
        // parts[0] "odpta" and return true. A number without the separator yields a one-element
        // array holding the whole number, which matches only when the whole number is the prefix.
        String[] parts = number.split(split);
        if (parts[0].equals("odpta")) {
            return true;
        }
        return false;
    }

    /**
     * 获取主负责人
     *
     * @return
     */
    public static Map<String, DynamicObject[]> getProjectMainRoles(DynamicObject[] projRoles) {
        // Splits the roles by the isdutypers flag; a null flag counts as not main. The keys are
        // "mainRoles" and "roles", and a key whose group is empty maps to null rather than to an
        // empty array, because doListToArray returns null for an empty list. Example: three roles
        // flagged true, false and null give mainRoles of length 1 and roles of length 2. Null or
        // empty input returns an empty map.
        Map<String, DynamicObject[]> result = new HashMap<>();
        if (null != projRoles && projRoles.length > 0) {
            List<DynamicObject> mainRoles = new ArrayList<>();
            List<DynamicObject> roles = new ArrayList<>();
            for (int i = 0; i < projRoles.length; i++) {
                DynamicObject projRole = projRoles[i];
                if (null != projRole.get("isdutypers")
                        && projRole.getBoolean("isdutypers")) {
                    mainRoles.add(projRole);
                } else {
                    roles.add(projRole);
                }
            }
            result.put("mainRoles", doListToArray(mainRoles));
            result.put("roles", doListToArray(roles));
            return result;
        }
        return result;
    }

    /**
     * List<DynamicObject> TO DynamicObject[]
     *
     * @param datas
     * @return
     */
    public static DynamicObject[] doListToArray(List<DynamicObject> datas) {
        // A null or empty list gives null, not a zero-length array, so callers must null-check the
        // result.
        if (null != datas && datas.size() > 0) {
            DynamicObject[] result = new DynamicObject[datas.size()];
            for (int i = 0; i < datas.size(); i++) {
                result[i] = datas.get(i);
            }
            return result;
        }
        return null;
    }

    /**
     * 根据项目角色生成工作角色对象
     *
     * @param datas
     * @return
     */
    public static DynamicObject[] createWorkRole(DynamicObject[] datas,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Builds one unsaved work-role object per project role, in input order and index-aligned
        // with datas; null or empty input returns null.
        if (HRArrayUtils.isEmpty(datas)) {
            return null;
        }

        // Source-to-target key map for HRDynamicObjectUtils.copy. Each key maps to the same name,
        // so these fields carry over unchanged, and the reference fields not listed are set one by
        // one below.
        Map<String, String> transKeyMap = new HashMap<String, String>(32);
        // 编码
        transKeyMap.put("number", "number");
        transKeyMap.put("name", "name");
        transKeyMap.put("status", "status");
        transKeyMap.put("creator", "creator");
        transKeyMap.put("modifier", "modifier");
        transKeyMap.put("enable", "enable");
        transKeyMap.put("createtime", "createtime");
        transKeyMap.put("modifytime", "modifytime");
        transKeyMap.put("masterid", "masterid");
        transKeyMap.put("disabler", "disabler");
        transKeyMap.put("disabledate", "disabledate");
        transKeyMap.put("index", "index");
        transKeyMap.put("issyspreset", "issyspreset");
        transKeyMap.put("simplename", "simplename");
        transKeyMap.put("description", "description");
        transKeyMap.put("startdate", "startdate");
        transKeyMap.put("enddate", "enddate");

        // Loaded once before the loop, so the parent lookups for all rows cost a single query.
        Map<Long, DynamicObject> parentRole = getParentRole(datas, projectRoleInfoModel);

        HRBaseServiceHelper workRolesListHelper =
                new HRBaseServiceHelper(projectRoleInfoModel.getWorkRolesList());
        int size = datas.length;
        List<Long> resultIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            resultIds.add(datas[i].getLong("id"));
        }
        // 根据项目角色获取工作角色中生成的对象
        QFilter idFilter = new QFilter("position.id", "in", resultIds);
        DynamicObject[] workroles = workRolesListHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        // 校验是否存在重复数据，如果workroles不为空，则说明以前就有此数据
        Map<Long, Long> workRoleIdMap = new HashMap<>(workroles.length);
        for (DynamicObject dyc : workroles) {
            workRoleIdMap.put(dyc.getLong("position.id"),
                    dyc.getLong("id"));
        }

        DynamicObject[] result = new DynamicObject[size];
        for (int i = 0; i < size; i++) {
            DynamicObject dyn =
                    new DynamicObject(MetadataServiceHelper.getDataEntityType(projectRoleInfoModel
                            .getWorkRolesList()));
            DynamicObject dutyWorkRoles = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("hbss_dutyworkroles"));
            HRDynamicObjectUtils.copy(datas[i], dyn, transKeyMap);
            // 若map中存在，则db里存在
            if (workRoleIdMap.get(datas[i].getLong("id")) != null
                    && workRoleIdMap.get(datas[i].getLong("id")) > 0) {
                dyn.set("id",
                        workRoleIdMap.get(datas[i].getLong("id")));
            }
            dyn.set("adminorg", datas[i].get("projteam"));
            // superroles may hold a loaded object or a bare id. When superroles.id reads 0, the
            // field itself is read as a long. A role without a superior keeps 0L, so parentrole is
            // null unless some work role has position.id 0.
            Long superrolesId = 0L;
            if (null != datas[i].get("superroles")
                    || null != datas[i].getDynamicObject("superroles")) {
                if (datas[i].getLong("superroles.id") != 0) {
                    superrolesId = datas[i].getLong("superroles.id");
                } else {
                    superrolesId = datas[i].getLong("superroles");
                }
            }
            // The parent is the work role generated from the superior project role, not the
            // project role itself; a superior that has no work role yet gives null.
            dyn.set("parentrole", parentRole.get(superrolesId));
            dyn.set("parentorg", datas[i].get("projroles"));
            dyn.set("mainpeoincharge", datas[i].get("isdutypers"));
            dyn.set("roletype", datas[i].get("rolestype"));
            // Fixed codes are written on every generated work role: rolesourcetype "1030" here and
            // orgtype id 1020 below.
            dyn.set("rolesourcetype", "1030");
            // The position reference is a bare hbss_dutyworkroles object that carries only the
            // project role id. This link is what the position.id lookup above uses to recognise
            // the work role on the next call.
            dutyWorkRoles.set("id",
                    datas[i].get("id"));
            dyn.set("position", dutyWorkRoles);
            dyn.set("orgtype",
                    getEntityTypeObj(1020L,
                            "hbss_orgtype"));
            result[i] = dyn;
        }
        return result;

    }

    /**
     * Creates an empty object of the given entity and sets only its id, which is enough to serve
     * as a reference field value.
     */
    private static DynamicObject getEntityTypeObj(Long objID, String entityType) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(entityType);
        dynObj.set("id", objID);
        return dynObj;
    }

    private static Map<Long, DynamicObject> getParentRole(DynamicObject[] datas,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Returns work roles keyed by the project role they were generated from (position.id),
        // limited to superiors named in datas. A superior without a generated work role has no
        // key. The superroles id is read with the same two-form rule as in createWorkRole, so the
        // keys match the lookups made there.
        Map<Long, DynamicObject> result = new HashMap<>();
        Set<Long> parentRoles = new HashSet<>();
        for (int i = 0; i < datas.length; i++) {
            if (null != datas[i].get("superroles")
                    || null != datas[i].getDynamicObject("superroles")) {
                if (datas[i].getLong("superroles.id") != 0) {
                    parentRoles.add(datas[i].getLong("superroles.id"));
                } else {
                    parentRoles.add(datas[i].getLong("superroles"));
                }
            }
        }
        HRBaseServiceHelper workrolesHelper = new HRBaseServiceHelper(projectRoleInfoModel.getWorkRolesList());
        QFilter idFilter = new QFilter("position", "in", parentRoles);
        // Only id and position.id are selected, so the map values are light objects used purely as
        // references.
        DynamicObject[] superroles = workrolesHelper.query(
                "id, position.id",
                new QFilter[] {idFilter});
        for (int i = 0; i < superroles.length; i++) {
            if (null != superroles[i].get("position.id")) {
                result.put(superroles[i].getLong("position.id"),
                        superroles[i]);
            }
        }
        return result;
    }


    /**
     * 启用的数据保存到工作角色历史相关实体中
     *
     * @return
     */
    public static OperationResult saveWorkRole(DynamicObject[] datas, String operateKey) {
        // Splits the rows into still-uncreated ones ("doNew") and all others ("disable") and acts
        // only when operateKey is "doenable"; any other key returns an empty OperationResult. New
        // rows have enable set to the enabled code in place before they are saved under history
        // type "2". Other rows are saved under "5". When both groups exist, only the result of the
        // second save is returned.
        Map<String, DynamicObject[]> workRole = getWorkRole(datas);
        DynamicObject[] doDatas = null;
        OperationResult saveWorkRolesHis = new OperationResult();
        if (operateKey.equals("doenable") && null != workRole.get("doNew")) {
            doDatas = workRole.get("doNew");
            updateDynamicFieldValue(doDatas, "enable",
                    BusinessStateEnum.ENABLE.getCode());
            saveWorkRolesHis = WorkRoleServiceHelper.saveWorkRolesHis("2",
                    doDatas);
        }
        if (operateKey.equals("doenable") && null != workRole.get("disable")) {
            doDatas = workRole.get("disable");
            saveWorkRolesHis = WorkRoleServiceHelper.saveWorkRolesHis("5",
                    doDatas);
        }
        return saveWorkRolesHis;

    }

    /**
     * 禁用时对当前原本启用的数据失效
     *
     * @param datas
     * @param operateKey
     */
    public static void saveWorkRoleDisable(DynamicObject[] datas, String operateKey,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Loads every work role generated from the given project roles, matched on position, and
        // passes them as loaded to the history save with type "6".
        HRBaseServiceHelper workRolesListHelper =
                new HRBaseServiceHelper(projectRoleInfoModel.getWorkRolesList());
        // 根据项目角色获取工作角色中生成的对象
        List<Long> rowsIds = getRowsIds(datas);
        QFilter idFilter = new QFilter("position", "in", rowsIds);
        DynamicObject[] workRoles = workRolesListHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        WorkRoleServiceHelper.saveWorkRolesHis("6", workRoles);
    }

    /**
     * 分为待启用和其他状态的数据
     *
     * @param datas
     * @return
     */
    private static Map<String, DynamicObject[]> getWorkRole(DynamicObject[] datas) {
        // Rows whose enable equals the UNCREATE code go to "doNew" and all others go to "disable".
        // A key is absent when its group is empty, which is how saveWorkRole tests for it. Every
        // row must have a non-null enable, because equals is called on it.
        Map<String, DynamicObject[]> result = new HashMap<>();
        DynamicObjectCollection doNew = new DynamicObjectCollection();
        DynamicObjectCollection disable = new DynamicObjectCollection();
        for (int i = 0; i < datas.length; i++) {
            if (datas[i].getString("enable")
                    .equals(BusinessStateEnum.UNCREATE.getCode())) {
                doNew.add(datas[i]);
            } else {
                disable.add(datas[i]);
            }
        }
        DynamicObject[] doNewArray = getDynamicArray(doNew);
        if (null != doNewArray) {
            result.put("doNew", doNewArray);
        }
        DynamicObject[] disableArray = getDynamicArray(disable);
        if (null != disableArray) {
            result.put("disable", disableArray);
        }
        return result;
    }


    /**
     * DynamicObjectCollection TO DynamicObject[]
     *
     * @param datas
     * @return
     */
    private static DynamicObject[] getDynamicArray(DynamicObjectCollection datas) {
        // An empty collection returns null, matching doListToArray.
        if (datas.size() <= 0) {
            return null;
        }
        int size = datas.size();
        DynamicObject[] result = new DynamicObject[size];
        for (int i = 0; i < size; i++) {
            result[i] = datas.get(i);
        }
        return result;
    }

    /**
     * 判断字符串中是否包含有中文
     *
     * @param str
     * @return true:包含中文;false:不存在中文;
     */
    public static boolean isContainChinese(String str) {
        // 正则表达式
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }


    /**
     * 根据项目团队获取项目角色
     *
     * @param projTeams
     * @param selectFields
     * @return
     */
    public static DynamicObject[] getProjRolesByProjTeam(DynamicObjectCollection projTeams,
            String selectFields, ProjectRoleInfoModel projectRoleInfoModel) {
        // Same query with enable fixed to the ENABLE code.
        return getProjRolesByProjTeam(projTeams, BusinessStateEnum.ENABLE.getCode(),
                selectFields, projectRoleInfoModel);
    }

    /**
     * 根据项目团队获取项目角色
     *
     * @param projTeams 项目团队
     * @param enable 启用状态
     * @param selectFields 获取字段
     * @return
     */
    public static DynamicObject[] getProjRolesByProjTeam(DynamicObjectCollection projTeams,
            String enable, String selectFields, ProjectRoleInfoModel projectRoleInfoModel) {
        // Null or empty teams, or a null enable, return null without querying. Team ids are read
        // from each team's id field and deduplicated by the set.
        if (null != projTeams && projTeams.size() != 0 && null != enable) {
            Set<Long> rowsIds = getRowsIds(projTeams);
            QFilter idFilter = new QFilter("projteam", "in", rowsIds);
            QFilter enableFilter = new QFilter("enable", "=", enable);
            // Uses the shared helper, so the entity queried is the one fixed when that helper was
            // first built.
            return getDefaultHelper(projectRoleInfoModel).query(selectFields, new QFilter[] {
                    idFilter, enableFilter});
        }
        return null;
    }

    /**
     * 修改结果集中字段
     *
     * @param dataRows
     * @param key
     * @param value
     */
    public static void updateDynamicFieldValue(DynamicObject[] dataRows, String key, String value) {
        // Sets the value in place on each row; nothing is saved here. A null array throws.
        for (int i = 0; i < dataRows.length; i++) {
            dataRows[i].set(key, value);
        }
    }

    /**
     * 判断数据中的启用状态 返回0：都不是已启用 返回1：都是已启用 返回 2：混合
     *
     * @param doSelectedRows
     * @return
     */
    public static int checkEnable2(DynamicObject[] doSelectedRows) {
        // Counts the enabled rows and maps the count to a code. Example: three rows with two
        // enabled give enableCounts 2, which is neither 0 nor 3, so the result is 2. An empty
        // array returns 0.
        int enableCounts = 0;
        for (int i = 0; i < doSelectedRows.length; i++) {
            if (doSelectedRows[i].getString("enable")
                    .equals(BusinessStateEnum.ENABLE.getCode())) {
                enableCounts++;
            }
        }
        if (0 == enableCounts) {
            return 0;
        } else {
            if (enableCounts == doSelectedRows.length) {
                return 1;
            } else {
                return 2;
            }
        }
    }


    /**
     * 判断数据中的启用状态 返回TRUE：都与传入的启用状态一致 返回FALSE：存在不一致的数据
     *
     * @param doSelectedRows
     * @return
     */
    public static boolean checkEnable(DynamicObject[] doSelectedRows, String enable) {
        // Stops at the first row whose enable differs. An empty array returns true. A row with a
        // null enable throws, because equals is called on the row value.
        for (int i = 0; i < doSelectedRows.length; i++) {
            if (!doSelectedRows[i].getString("enable").equals(enable)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 获取选中行的id
     *
     * @param rows
     * @return
     */
    public static Set<Long> getRowsIds(ListSelectedRowCollection rows) {
        // Primary keys must be Long values, or the cast fails. Duplicate keys collapse into one
        // entry in the set.
        Set<Long> result = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            result.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        return result;
    }


    /**
     * 获取选中行的id list形式 方便查询
     *
     * @param rows
     * @return
     */
    public static List<Long> getRowsIdsList(ListSelectedRowCollection rows) {
        // Same as the set form, but it keeps selection order and duplicates, which suits passing
        // the ids into an "in" filter.
        List<Long> result = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            result.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        return result;
    }

    public static List<Long> getRowsIds(DynamicObject[] rows) {
        // Reads each row's id field in order; the list keeps duplicates.
        List<Long> result = new ArrayList<>(rows.length);
        for (int i = 0; i < rows.length; i++) {
            result.add(rows[i].getLong("id"));
        }
        return result;
    }

    /**
     * 将collection中值转为set
     *
     * @param rows
     * @return
     */
    public static Set<Long> getRowsIds(DynamicObjectCollection rows) {
        // Reads each element's id field into a set, so repeated ids appear once.
        Set<Long> result = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            result.add(rows.get(i).getLong("id"));
        }
        return result;
    }

    /**
     * 校验来源与启用状态是否与传入值一致
     *
     * @param datas
     * @param source
     * @param enable
     * @return true:选中行全部满足; false:选中行为空或并不全部满足;
     */
    public static boolean checkSourceAndEnable(DynamicObject[] datas, String source,
            String enable) {
        // Returns true only when every row matches both source and enable; an empty array returns
        // false. Example: two rows where one has another source give counts 1, not 2, so the
        // result is false. Neither field may be null on any row.
        int size = datas.length;
        if (size <= 0) {
            return false;
        }
        int counts = 0;
        for (int i = 0; i < size; i++) {
            DynamicObject dataEntity = datas[i];
            if (dataEntity.getString("source").equals(source)
                    && dataEntity.getString("enable").equals(enable)) {
                counts++;
            }
        }

        if (counts == size) {
            return true;
        }
        return false;
    }

    /**
     * 校验来源与启用状态是否与传入值一致
     *
     * @param datas
     * @param source
     * @param enable
     * @return true:选中行全部不满足; false:选中行为空或存在满足的数据;
     */
    public static boolean checkSourceAndEnableDelete(DynamicObject[] datas, String source,
            String enable) {
        // The reverse test: true only when no row matches both values, so a single matching row
        // makes it false. Empty input is still false.
        int size = datas.length;
        if (size <= 0) {
            return false;
        }
        int counts = 0;
        for (int i = 0; i < size; i++) {
            DynamicObject dataEntity = datas[i];
            if (dataEntity.getString("source").equals(source)
                    && dataEntity.getString("enable").equals(enable)) {
                counts++;
            }
        }

        if (counts == 0) {
            return true;
        }
        return false;
    }


    /**
     * 校验是否预置数据 true:全部是预置数据 false:并不是全部是预置数据
     *
     * @param datas
     * @param source
     * @return
     */
    public static boolean checkSource(DynamicObject[] datas, String source) {
        // Counts the rows whose issyspreset flag is true and returns true only when that covers
        // all rows. An empty array gives 0 == 0 and returns true.
        int counts = 0;
        for (int i = 0; i < datas.length; i++) {
            DynamicObject dataEntity = datas[i];
            if (dataEntity.getBoolean("issyspreset")) {
                counts++;
            }
        }
        if (counts == datas.length) {
            return true;
        }
        return false;
    }


    /**
     * 获取类型为组织的id
     *
     * @return
     */
    public static Long getOrgType() {
        Long orgTypeId = null;
        HRBaseServiceHelper orgType = new HRBaseServiceHelper("hbss_orgtype");
        // Looks up the single hbss_orgtype row with a fixed number code and returns its id, or
        // null when no such row exists.
        QFilter filter = new QFilter("number", "=",
                "1020_S");
        DynamicObject queryOne =
                orgType.queryOne("id, number",
                        new QFilter[] {filter});
        if (null != queryOne) {
            orgTypeId = queryOne.getLong("id");
        }
        return orgTypeId;
    }

    /**
     * 获取团队类型的id
     *
     * @return
     */
    public static Long getTeamType() {
        Long teamTypeId = null;
        HRBaseServiceHelper teamType = new HRBaseServiceHelper("hbss_teamtype");
        // Same lookup against hbss_teamtype with its own fixed number code.
        QFilter filter = new QFilter("number", "=",
                "1010_S");
        DynamicObject queryOne =
                teamType.queryOne("id, number",
                        new QFilter[] {filter});
        if (null != queryOne) {
            teamTypeId = queryOne.getLong("id");
        }
        return teamTypeId;
    }

    /**
     * 通过id查询dynamicobject
     *
     * @param selectFields
     * @param ids
     * @return
     */
    public static DynamicObject[] queryByIds(String selectFields, Object ids,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Reads only the fields named in selectFields, from the entity bound to the shared helper.
        QFilter filter = new QFilter("id", "in", ids);
        return getDefaultHelper(projectRoleInfoModel).query(selectFields, new QFilter[] {filter});
    }

    /**
     * 删除
     *
     * @param pks
     */
    public static void delete(Object[] pks, ProjectRoleInfoModel projectRoleInfoModel) {
        // Deletes by primary key through the shared helper, so only from the entity it was built
        // for.
        getDefaultHelper(projectRoleInfoModel).delete(pks);
    }

    /**
     * 判断项目团队下角色编码是否重复
     *
     * @param id
     * @param number
     * @return
     */
    public static boolean isExistsNumberByProjTeam(Long id, String number,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // True when the given team already has any role with this number. No row is excluded, so
        // when an existing role is edited, its own number counts as a match.
        QFilter teamFilter = new QFilter("projteam", "=", id);
        QFilter numberFilter = new QFilter("number", "=", number);
        return getDefaultHelper(projectRoleInfoModel)
                .isExists(new QFilter[] {teamFilter, numberFilter});
    }

    /**
     * 判断是否存在
     *
     * @param pk
     * @return
     */
    public static boolean isExists(Object pk, ProjectRoleInfoModel projectRoleInfoModel) {
        return getDefaultHelper(projectRoleInfoModel).isExists(pk);
    }

    /**
     * 获取父项目团队
     *
     * @param projId
     * @return
     */
    public static DynamicObject getParentProjTeamByProjId(Long projId,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Reads the team's rows from the structure entity and returns the parent of the first one.
        // No rows, or a first row without a parent, give null.
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper(
                projectRoleInfoModel.getProjectTeamStructPageNumber());
        QFilter filter = new QFilter("projteam", "=", projId);
        DynamicObject[] datas = structHelper.query(
                "id, number, parent",
                new QFilter[] {filter});
        if (null != datas && datas.length != 0) {
            DynamicObject parent = datas[0].getDynamicObject("parent");
            if (null == parent) {
                return null;
            }
            return parent;
        }
        return null;

    }


    public static DynamicObject getParentProjTeamByProjId(DynamicObject projTeamInfo,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Overload that takes the id from the team object; a null team throws.
        return getParentProjTeamByProjId(projTeamInfo.getLong("id"),
                projectRoleInfoModel);
    }


    /**
     * 获取当前项目下所有主负责人
     *
     * @param projTeamIdList
     * @return
     */
    public static DynamicObject[] getMianProjRolesByProjectTeam(List<Long> projTeamIdList,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Returns the roles of the listed teams whose role type has a fixed number code and whose
        // isdutypers equals the ENABLE code, with every field of the role entity selected. A null
        // or empty list returns null.
        if (null != projTeamIdList && projTeamIdList.size() != 0) {
            QFilter projTeam = new QFilter("projteam", "in", projTeamIdList);
            QFilter rolestype = new QFilter("rolestype.number", "=",
                    "1010_S");
            QFilter isdutypers = new QFilter("isdutypers", "=",
                    BusinessStateEnum.ENABLE.getCode());
            String fieldNames =
                    HistoryEntityUtils.getFieldsNamesString(projectRoleInfoModel.getProjectRolesPageNumber());
            return getDefaultHelper(projectRoleInfoModel).query(fieldNames,
                    new QFilter[] {projTeam, rolestype, isdutypers});
        }
        return null;
    }

    /**
     * 获取当前项目下所有主负责人
     *
     * @param projTeamInfo
     * @return
     */
    public static DynamicObject getMianProjRolesByProjectTean(DynamicObject projTeamInfo,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Single-team form. It returns the first matching row or null, so when several roles
        // match, the one returned depends on query order.
        if (null == projTeamInfo) {
            return null;
        }
        QFilter projTeam = new QFilter("projteam", "=",
                projTeamInfo.getLong("id"));
        QFilter rolestype = new QFilter("rolestype.number", "=",
                "1010_S");
        QFilter isdutypers = new QFilter("isdutypers", "=",
                BusinessStateEnum.ENABLE.getCode());
        String fieldNames =
                HistoryEntityUtils.getFieldsNamesString(projectRoleInfoModel.getProjectRolesPageNumber());
        DynamicObject[] datas = getDefaultHelper(projectRoleInfoModel).query(fieldNames,
                new QFilter[] {projTeam, rolestype, isdutypers});
        if (datas.length > 0) {
            return datas[0];
        }
        return null;
    }

    public static void update(DynamicObject[] dobjs, ProjectRoleInfoModel projectRoleInfoModel) {
        // Writes through the shared helper. The single-object overload below wraps its argument in
        // a one-element array.
        getDefaultHelper(projectRoleInfoModel).update(dobjs);
    }

    public static void update(DynamicObject dobjs, ProjectRoleInfoModel projectRoleInfoModel) {
        update(new DynamicObject[] {dobjs}, projectRoleInfoModel);

    }

    /**
     * 通过id查询数据
     *
     * @param filter
     * @return
     */
    public static DynamicObject[] getDynamicObjectArrayByIds(Object filter,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // The value is used in an "in" filter on id. Unlike queryByIds, this loads full objects
        // rather than selected fields.
        QFilter idFilter = new QFilter("id", "in", filter);
        return getDefaultHelper(projectRoleInfoModel).loadDynamicObjectArray(new QFilter[] {idFilter});
    }

    /**
     * 获取结果窗口形态参数
     *
     * @param formShowParameterModel
     * @return
     */
    public static FormShowParameter getFormShowParameter(FormShowParameterModel formShowParameterModel,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Builds the confirmation dialog on the page named by the model. The close callback goes
        // to the caller's plugin under the action id "callback". The custom parameter keys below
        // are the names under which the dialog receives its values.
        FormShowParameter baseShowParameter = new FormShowParameter();
        // 设置页面标识
        baseShowParameter.setFormId(projectRoleInfoModel.getOperConfirmPageNumber());
        // 设置弹出方式
        baseShowParameter.getOpenStyle().setShowType(formShowParameterModel.getShowType());
        // 设置关闭回调事件
        baseShowParameter.setCloseCallBack(new CloseCallBack(formShowParameterModel.getPlugin(), "callback"));
        // 传递给确认页面的参数
        baseShowParameter.setCustomParam("allnum", formShowParameterModel.getAllnum());// 所选数量
        baseShowParameter.setCustomParam("fitnum", formShowParameterModel.getFitnum());// 符合条件数量
        baseShowParameter.setCustomParam("nofitnum", formShowParameterModel.getNofitnum());// 不符合条件数量
        baseShowParameter.setCustomParam("opertype", formShowParameterModel.getOperType());// 执行操作类型
        baseShowParameter.setCustomParam("isvalidedate", formShowParameterModel.isValideDateCoin());// 生效日期是否一致
        baseShowParameter.setCustomParam("isinvalidedate", formShowParameterModel.isInValideDateCoin());// 失效日期是否一致
        baseShowParameter.setCustomParam("classname", projectRoleInfoModel.getConfirmCallBackClassName());// 回调类名
        baseShowParameter.setCustomParam("methodname", formShowParameterModel.getMethodName());// 调用方法名
        baseShowParameter.setCustomParam("parameters", formShowParameterModel.getParams());// 所选id集合
        baseShowParameter.setCustomParam("excelname", formShowParameterModel.getExcelName());// 失败信息文件名
        baseShowParameter.setCustomParam("headdatalist", formShowParameterModel.getHeadData());// 失败信息导出头部数据
        baseShowParameter.setCustomParam("exportdatalist", formShowParameterModel.getExportData());// 失败信息导出数据
        return baseShowParameter;
    }

    public static String getExportName(String operType) {
        // The suffix is taken from the clock at call time, so two exports on the same day share
        // the same name.
        String date = date2str(new Date(), "yyyyMMdd");
        String result = null;
        // The date suffix is eight digits with no separators.
        if (operType.equals("doenable")) {
            result = ResManager.loadKDString("项目角色启用", "ProjectRolesServiceHelper_0",
                    "hrmp-hbos-business", new Object[0]) + date;
        } else if (operType.equals("dodisable")) {
            result = ResManager.loadKDString("项目角色禁用", "ProjectRolesServiceHelper_1",
                    "hrmp-hbos-business", new Object[0]) + date;
        } else if (operType.equals("donothing_delete")) {
            result = ResManager.loadKDString("项目角色删除", "ProjectRolesServiceHelper_2",
                    "hrmp-hbos-business", new Object[0]) + date;
        } else {
            // Any operType outside the three operations falls back to the plain title with the
            // date.
            result = ResManager.loadKDString("项目角色", "ProjectRolesServiceHelper_3",
                    "hrmp-hbos-business", new Object[0]) + date;
        }
        return result;
    }

    /**
     * 格式化时间为String
     *
     * @param date
     * @param pattern
     * @return
     */
    public static String date2str(Date date, String pattern) {
        // A null date returns null, and a null or empty pattern falls back to "yyyy-MM-dd
        // HH:mm:ss". A formatter is created per call, which avoids sharing a SimpleDateFormat,
        // since that class is not thread-safe.
        if (null == date) {
            return null;
        }
        SimpleDateFormat format = null;
        if (null != pattern && pattern.length() > 0) {
            format = new SimpleDateFormat(pattern);
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return format.format(date);
    }

    /**
     * 获取导出EXCEL表头
     *
     * @return
     */
    public static List<HRExportHeadObject> getHeadData(String[] exportFields,
            String[] exportFieldsName) {
        // Pairs keys and titles by position. Arrays of different lengths, or zero length, return
        // null. Example: the eleven keys from getExportFields and the eleven titles from
        // getExportFieldsName yield eleven header objects, the first with column id "seq".
        if (exportFields.length == exportFieldsName.length && exportFields.length > 0) {
            List<HRExportHeadObject> result = new ArrayList<>(exportFields.length);
            HRExportHeadObject headInfo = null;
            for (int i = 0; i < exportFields.length; i++) {
                headInfo = new HRExportHeadObject();
                headInfo.setColumnId(exportFields[i]);// 字段EN
                headInfo.setColumnAlias(exportFieldsName[i]);// 字段CN
                result.add(headInfo);
            }
            return result;
        }
        return null;
    }

    /**
     * 获取导出数据
     *
     * @param doSelectedRows
     * @param exportFields
     * @param operType
     * @return
     */
    public static List<Map<String, Object>> getExportData(DynamicObject[] doSelectedRows,
            String[] exportFields, String operType) {
        // Builds one map per row in input order. "seq" is a running number starting at 1. The
        // field loop starts at 1 because index 0 is assumed to be "seq"; any other key placed
        // there would be skipped.
        List<Map<String, Object>> exportDataList = new ArrayList<>(8);

        String seq = "seq";
        int index = 1;
        for (int i = 0; i < doSelectedRows.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put(seq, index++);// 序号
            for (int j = 1; j < exportFields.length; j++) {
                // Each case stores a display value under the field key. Keys without a case fall
                // to default, which stores the raw field value, as happens for number.
                switch (exportFields[j]) {
                    case "name":
                        map.put(exportFields[j],
                                doSelectedRows[i].getString("name"));
                        break;
                    case "rolestype.name":
                        map.put(exportFields[j], doSelectedRows[i]
                                .getString("rolestype.name"));
                        break;
                    case "isdutypers":

                        if (doSelectedRows[i]
                                .getBoolean("isdutypers")) {
                            map.put(exportFields[j],
                                    ResManager.loadKDString("是", "ProjectRolesServiceHelper_10",
                                            "hrmp-hbos-business", new Object[0]));
                        } else {
                            map.put(exportFields[j],
                                    ResManager.loadKDString("否", "ProjectRolesServiceHelper_11",
                                            "hrmp-hbos-business", new Object[0]));
                        }
                        break;
                    case "projteam.name":
                        map.put(exportFields[j], doSelectedRows[i]
                                .getString("projteam.name"));
                        break;
                    case "project.name":
                        // The project name is read through the team, at projteam.project.name,
                        // even though the column key is project.name.
                        map.put(exportFields[j], doSelectedRows[i].getString("projteam.project.name"));
                        break;
                    case "superroles.name":
                        map.put(exportFields[j], doSelectedRows[i]
                                .getString("superroles.name"));
                        break;
                    case "enable":
                        // The stored business-state code is replaced by its description.
                        map.put(exportFields[j], BusinessStateEnum.getDesc(doSelectedRows[i]
                                .getString("enable")));
                        break;
                    case "enablestatus":
                        map.put(exportFields[j], getEnableStatusByEnable(doSelectedRows[i], operType));
                        break;
                    // A reason is written only when the row breaks the operation's rule; a row
                    // that passes gets no failreason entry at all. Each continue moves on to the
                    // next field, which has the same effect as break here.
                    case "failreason":
                        if (operType.equals("doenable")
                                && (doSelectedRows[i].getString("enable")
                                        .equals(BusinessStateEnum.ENABLE.getCode()))) {
                            map.put(exportFields[j],
                                    ResManager.loadKDString("只能启用待启用或禁用的数据",
                                            "ProjectRolesServiceHelper_5", "hrmp-hbos-business",
                                            new Object[0]));
                            continue;
                        }
                        if (operType.equals("dodisable")
                                && (!(doSelectedRows[i].getString("enable")
                                        .equals(BusinessStateEnum.ENABLE.getCode())))) {
                            map.put(exportFields[j],
                                    ResManager.loadKDString("只能禁用已启用的数据",
                                            "ProjectRolesServiceHelper_6", "hrmp-hbos-business",
                                            new Object[0]));
                            continue;
                        }
                        // For delete, preset rows are reported first. Only a non-preset row that
                        // is not uncreated gets the second reason.
                        if (operType.equals("donothing_delete")) {
                            if (doSelectedRows[i]
                                    .getBoolean("issyspreset")) {
                                map.put(exportFields[j],
                                        ResManager.loadKDString("不可删除预置数据",
                                                "ProjectRolesServiceHelper_7",
                                                "hrmp-hbos-business", new Object[0]));
                                continue;
                            }
                            if (!(doSelectedRows[i].getString("enable")
                                    .equals(BusinessStateEnum.UNCREATE.getCode()))) {
                                map.put(exportFields[j],
                                        ResManager.loadKDString("只能删除待启用数据",
                                                "ProjectRolesServiceHelper_8",
                                                "hrmp-hbos-business", new Object[0]));
                            }
                            continue;
                        }
                        break;
                    default:
                        map.put(exportFields[j], doSelectedRows[i].get(exportFields[j]));
                        break;
                }
            }
            exportDataList.add(map);
        }
        return exportDataList;

    }

    private static Object getEnableStatusByEnable(DynamicObject selectedRow, String operType) {
        // Mirrors the failreason rules as an allowed or not-allowed label. Enable is blocked for
        // rows already enabled, disable for rows not enabled, and delete for preset rows or rows
        // not uncreated. Any other operType returns the raw enable code.
        String enable = selectedRow.getString("enable");
        boolean issyspreset = selectedRow.getBoolean("issyspreset");
        if (operType.equals("doenable")) {
            if (HRStringUtils.equals(BusinessStateEnum.ENABLE.getCode(), enable)) {
                return ResManager.loadKDString("不可启用", "ProjTeamExportServiceHelper_16",
                        "hrmp-hbos-business", new Object[0]);
            } else {
                return ResManager.loadKDString("可启用", "ProjTeamExportServiceHelper_15",
                        "hrmp-hbos-business", new Object[0]);
            }
        } else if (operType.equals("dodisable")) {
            if (!HRStringUtils.equals(BusinessStateEnum.ENABLE.getCode(), enable)) {
                return ResManager.loadKDString("不可禁用", "ProjectRolesServiceHelper_12",
                        "hrmp-hbos-business", new Object[0]);
            } else {
                return ResManager.loadKDString("可禁用", "ProjectRolesServiceHelper_13",
                        "hrmp-hbos-business", new Object[0]);
            }
        } else if (operType.equals("donothing_delete")) {
            // 是系统预置数据
            if (issyspreset) {
                return ResManager.loadKDString("不可删除", "ProjectRolesServiceHelper_14",
                        "hrmp-hbos-business", new Object[0]);
            }
            if (!HRStringUtils.equals(BusinessStateEnum.UNCREATE.getCode(), enable)) {
                return ResManager.loadKDString("不可删除", "ProjectRolesServiceHelper_14",
                        "hrmp-hbos-business", new Object[0]);
            } else {
                return ResManager.loadKDString("可删除", "ProjectRolesServiceHelper_15",
                        "hrmp-hbos-business", new Object[0]);
            }
        }
        return enable;

    }

    /**
     * 获取比较不同字段
     *
     * @param beforeData 变更前数据
     * @param afterData 变更后数据
     * @param compareFieldList 标题字段
     * @return
     */
    public static Collection<String> getDifferenceName(DynamicObject beforeData,
            DynamicObject afterData, Collection<String> compareFieldList) {
        // Returns the keys whose values differ according to compareObject. Null data, or a null or
        // empty key list, give an empty set, never null.
        HashSet<String> result = new HashSet<>();
        if (null != compareFieldList && compareFieldList.size() > 0 && null != beforeData
                && null != afterData) {
            Iterator<String> iterator = compareFieldList.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (!compareObject(beforeData.get(next), afterData.get(next))) {
                    result.add(next);
                }
            }
            return result;
        }
        return result;
    }


    /**
     * 比较两个对象数据是否一致
     *
     * @param first 需要比较的参数一
     * @param second 需要比较的参数二
     * @return {@code boolean} 是否一致
     */
    public static boolean compareObject(final Object first, final Object second) {
        // Two nulls are equal and a single null is not. Values of different runtime classes are
        // unequal, so a Timestamp and a Date with the same time differ. Localized strings compare
        // by their current-locale text, dates by milliseconds, dynamic objects through
        // HRDyObjectUtils, and all else by equals.
        if (Objects.isNull(first) && Objects.isNull(second)) {
            return true;
        } else if (Objects.isNull(first) || Objects.isNull(second)) {
            return false;
        } else if (!(first.getClass() == second.getClass()))
            return false;
        if (ILocaleString.class.isAssignableFrom(first.getClass())) {
            return compareILocaleString((ILocaleString) first, (ILocaleString) second);
        } else if (Date.class.isAssignableFrom(first.getClass())) {
            return ((Date) first).getTime() == ((Date) second).getTime();
        } else if (DynamicObject.class.isAssignableFrom(first.getClass())) {
            return HRDyObjectUtils.compareDyValue((DynamicObject) first, (DynamicObject) second,
                    null);
        } else {
            return first.equals(second);
        }
    }

    /**
     * 比较两个ILocaleString参数是否一致
     *
     * @param first 需要比较的参数一
     * @param second 需要比较的参数二
     * @return {@code boolean} 是否一致
     */
    public static boolean compareILocaleString(final ILocaleString first,
            final ILocaleString second) {
        // A null on either side counts as different, even when both are null.
        if (Objects.isNull(first) || Objects.isNull(second)) {
            return false;
        }
        return HRStringUtils.equals(first.getLocaleValue(), second.getLocaleValue());
    }


    /**
     * 获取隐藏字段
     * 
     * @return
     */
    public static Set<String> getChangeFieldHideFields() {
        // Timestamps and validity dates are excluded from the displayed change summary.
        // The set is filled before it is published, so no caller sees it partly filled.
        if (null == changeFieldsHide) {
            Set<String> hideFields = new HashSet<>();
            hideFields.add("createtime");
            hideFields.add("modifytime");
            hideFields.add("startdate");
            hideFields.add("enddate");
            changeFieldsHide = hideFields;
        }
        return changeFieldsHide;
    }

    /**
     * 获取不同字段中文名称
     *
     * @param convertHelper
     * @param difference
     * @return
     */
    public static String getDifferenceDisplayName(OrgBillConvertHelper convertHelper,
            Collection<String> difference) {
        // Skips hidden fields and keys the converter cannot resolve, and joins the rest with
        // commas without a trailing comma. A result longer than ten characters is cut to ten plus
        // "...". Example: "Name,Description" (16 characters) becomes "Name,Descr...". The order
        // follows the iteration order of the collection passed in.
        StringBuilder displayNameSb = new StringBuilder();
        Iterator<String> iterator = difference.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            // 控制展示的变更信息
            if (getChangeFieldHideFields().contains(next)) {
                continue;
            }

            if (null == convertHelper.getProrertyByIdentity(next)) {
                continue;
            }
            displayNameSb.append(convertHelper.getProrertyByIdentity(next).getDisplayName())
                    .append(',');
        }
        String result = displayNameSb.toString();
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.length() > 10) {
            result = result.substring(0, 10) + "...";
        }
        return result;
    }


    public static boolean checkIsDutypers(DynamicObject[] doSelectedRows) {
        // True as soon as any row has isdutypers set and true; null or empty input returns false.
        if (null != doSelectedRows && doSelectedRows.length > 0) {
            for (int i = 0; i < doSelectedRows.length; i++) {
                if (null != doSelectedRows[i].get("isdutypers")
                        && doSelectedRows[i].getBoolean("isdutypers")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Fetches only the id of the hbss_changeoper row with this number, or null when there is none.
     */
    public static DynamicObject getChangeoperByNumbr(String number) {
        HRBaseServiceHelper changeoperHelper =
                new HRBaseServiceHelper("hbss_changeoper");
        QFilter filter = new QFilter("number", "=", number);
        return changeoperHelper.queryOne("id", new QFilter[] {filter});

    }

    /**
     * 获取项目角色历史数据，按bo和历史实体分组
     *
     * @param boIdList
     * @param historyEntityModels
     */
    public static Map<Long, Map<String, List<DynamicObject>>> getProjectRoleTeamInfo(
            List<Long> boIdList, List<HistoryEntityModel> historyEntityModels) {
        // Groups history rows as bo id, then history entity number, then rows. Example: two
        // history entities A and B with rows for bo 7 in both give {7: {A: [...], B: [...]}}. A
        // null or empty bo list returns an empty map without querying.
        Map<Long, Map<String, List<DynamicObject>>> projTeamMap = new HashMap<>();
        if (boIdList == null || boIdList.size() == 0) {
            return projTeamMap;
        }

        HRBaseServiceHelper hrBaseServiceHelper = null;

        // Runs one query per history entity, selecting all of its fields, for every bo in the list
        // at once.
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            QFilter entityFilter = new QFilter("bo", "in", boIdList);
            String fieldNames = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
            String mainField = "bo";
            hrBaseServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
            DynamicObject[] results = hrBaseServiceHelper.query(fieldNames, new QFilter[] {entityFilter});
            List<DynamicObject> historyDynamicObjectList = new ArrayList<DynamicObject>(results.length);
            for (int i = 0; i < results.length; i++) {
                Map<String, List<DynamicObject>> projTeamHisMap = new HashMap<>();
                if (projTeamMap.containsKey(results[i].getLong(mainField))) {
                    projTeamHisMap = projTeamMap.get(results[i].getLong(mainField));
                }
                // Appends to the list already stored for this bo and entity; a missing list is
                // replaced by a new one. The list is then put back, so the nested map always holds
                // the list just extended.
                List<DynamicObject> historyDynamicObjectListTemp = projTeamHisMap.get(hisEntityNumber);
                if (historyDynamicObjectListTemp != null && historyDynamicObjectListTemp.size() > 0) {
                    historyDynamicObjectList = historyDynamicObjectListTemp;
                } else {
                    historyDynamicObjectList = new ArrayList<DynamicObject>(results.length);
                }
                historyDynamicObjectList.add(results[i]);
                projTeamHisMap.put(hisEntityNumber, historyDynamicObjectList);
                projTeamMap.put(results[i].getLong(mainField), projTeamHisMap);
            }
        }
        return projTeamMap;
    }

    /**
     * 填充变更视图集合
     *
     * @param row
     * @param projTeamMap
     * @param historyEntityModels
     * @param convertHelper
     * @return
     */
    public static Map<String, Object> getProjectRoleChangeListData(DynamicObject row,
            Map<Long, Map<String, List<DynamicObject>>> projTeamMap,
            List<HistoryEntityModel> historyEntityModels, OrgBillConvertHelper convertHelper,
            Map<Long, Long> eventIdSourceBoMap, ProjectRoleInfoModel projectRoleInfoModel) {
        // The event's primary key is converted through its string form to a Long and mapped to its
        // source business object. An event missing from eventIdSourceBoMap gives a null sourceBo.
        Long eventId = Long.valueOf(row.getPkValue().toString());
        Long sourceBo = eventIdSourceBoMap.get(eventId);
        return getChangeListDateProviderMap(eventId, sourceBo,
                projTeamMap, historyEntityModels, convertHelper, projectRoleInfoModel);
    }

    /**
     * 根据事件id获取变更前后的字段信息
     *
     * @param eventId
     * @param sourceBo
     * @param projTeamMap
     * @param historyEntityModels
     * @param convertHelper
     * @param projectRoleInfoModel
     */
    private static Map<String, Object> getChangeListDateProviderMap(Long eventId, Long sourceBo,
            Map<Long, Map<String, List<DynamicObject>>> projTeamMap,
            List<HistoryEntityModel> historyEntityModels, OrgBillConvertHelper convertHelper,
            ProjectRoleInfoModel projectRoleInfoModel) {
        Map<String, Object> changeListDateProviderMap = new HashMap<>();
        // projTeamMap must hold an entry for sourceBo, as built by getProjectRoleTeamInfo; the
        // loop below reads it without a null check.
        Map<String, List<DynamicObject>> projTeamHisMap = projTeamMap.get(sourceBo);
        Map<String, DynamicObject> afterChangedMap = new HashMap<>();
        Map<String, DynamicObject> beforeChangedMap = new HashMap<>();
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            List<DynamicObject> historyDynamicObjectList = projTeamHisMap.get(hisEntityNumber);
            if (historyDynamicObjectList == null || historyDynamicObjectList.size() <= 0) {
                continue;
            }
            // A row whose ce equals the event is the after state, and a row whose lme equals it is
            // the before state. Per history entity, the last matching row in the list wins.
            for (int i = 0; i < historyDynamicObjectList.size(); i++) {
                DynamicObject dynamicObject = historyDynamicObjectList.get(i);
                Long ce = dynamicObject.getLong("ce");
                Long lme = dynamicObject.getLong("lme");
                if (eventId.longValue() == ce.longValue()) {
                    afterChangedMap.put(hisEntityNumber, dynamicObject);
                } else if (eventId.longValue() == lme.longValue()) {
                    beforeChangedMap.put(hisEntityNumber, dynamicObject);
                }
            }
        }
        Map<String, Object> changedFieldInfo = getChangeFieldInfo(afterChangedMap, beforeChangedMap,
                convertHelper, projectRoleInfoModel);
        // Only these three keys are passed on: a comma-joined list of changed display names and
        // two maps from display name to value text.
        changeListDateProviderMap.put("changefield", changedFieldInfo.get("changefield"));
        changeListDateProviderMap.put("beforechangefield", changedFieldInfo.get("beforechangefield"));
        changeListDateProviderMap.put("afterchangefield", changedFieldInfo.get("afterchangefield"));
        return changeListDateProviderMap;
    }
    
    /**
     * 获取变更字段信息
     *
     * @param afterChangedMap
     * @param beforeChangedMap
     * @param convertHelper
     * @return
     */
    private static Map<String, Object> getChangeFieldInfo(Map<String, DynamicObject> afterChangedMap,
            Map<String, DynamicObject> beforeChangedMap, OrgBillConvertHelper convertHelper, ProjectRoleInfoModel projectRoleInfoModel) {
        Map<String, Object> changedFieldInfo = new HashMap<>();
        Map<String, Object> beforeChangedFieldMap = new HashMap<>();
        Map<String, Object> afterChangedFieldMap = new HashMap<>();
        StringBuilder displayNameSb = new StringBuilder();
        CompareViewModel viewModel = buildCompareView(afterChangedMap, beforeChangedMap, convertHelper,
                projectRoleInfoModel);
        // Left and right blocks are built in pairs by buildCompareView, so indexes i and j address
        // the same field on both sides, and the right-side value is read at the same positions.
        if (viewModel.getLeft().size() > 0) {
            List<BlockElementModel> left = viewModel.getLeft();
            for (int i = 0; i < left.size(); i++) {
                List<FieldElementModel> fieldElmentList = left.get(i).getFieldElmentList();
                if (fieldElmentList != null && fieldElmentList.size() > 0) {
                    for (int j = 0; j < fieldElmentList.size(); j++) {
                        LocaleString displayName = fieldElmentList.get(j).getProperty().getDisplayName();
                        String value = getValueString(fieldElmentList.get(j).getValue());
                        displayNameSb.append(displayName);
                        displayNameSb.append(',');
                        // Keys are the display name text, so two fields that share a display name
                        // collapse into one entry holding the later value.
                        beforeChangedFieldMap.put(String.valueOf(displayName), value);
                        value = getValueString(
                                viewModel.getRight().get(i).getFieldElmentList().get(j).getValue());
                        afterChangedFieldMap.put(String.valueOf(displayName), value);
                    }
                }
            }
            if (displayNameSb.toString().endsWith(",")) {
                displayNameSb.deleteCharAt(displayNameSb.length() - 1);
            }
        }
        changedFieldInfo.put("changefield", displayNameSb.toString());
        changedFieldInfo.put("beforechangefield", beforeChangedFieldMap);
        changedFieldInfo.put("afterchangefield", afterChangedFieldMap);
        return changedFieldInfo;
    }

    /**
     * 构建比较视图
     *
     * @param afterChangedMap 变更后数据
     * @param beforeChangedMap 变更前数据
     * @param convertHelper
     * @return
     */
    public static CompareViewModel buildCompareView(Map<String, DynamicObject> afterChangedMap,
            Map<String, DynamicObject> beforeChangedMap, OrgBillConvertHelper convertHelper,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Audit and state fields are never shown as changes.
        List<String> exclusiveFieldList = Lists.newArrayList("creator", "createtime", "modifier",
                "modifytime", "enable", "changeoper", "changedesc");
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(projectRoleInfoModel.getProjectRolesPageNumber());
        fieldsNameList.removeAll(exclusiveFieldList);

        List<String> fieldsNameHisList =
                HistoryEntityUtils.getFieldsNameList(projectRoleInfoModel.getProjectRolesHisPageNumber());
        // Only fields present both on the role entity (minus the excluded ones) and on its history
        // entity are compared. The intersection is copied into a plain mutable set.
        Set<String> intersectionSet =
                Sets.intersection(new HashSet<>(fieldsNameHisList), new HashSet<>(fieldsNameList))
                        .copyInto(Sets.newHashSet());

        CompareViewModel view = CompareViewModel.build().left(Lists.newArrayListWithExpectedSize(10))
                .right(Lists.newArrayListWithExpectedSize(10));
        Set<Map.Entry<String, DynamicObject>> afterEntrySet = afterChangedMap.entrySet();
        // Only history entities present on both sides produce blocks. Each qualifying after row is
        // then compared with every before row in the map.
        for (Map.Entry<String, DynamicObject> afterEntry : afterEntrySet) {
            if (!beforeChangedMap.containsKey(afterEntry.getKey())) {
                continue;
            }
            Set<Map.Entry<String, DynamicObject>> beforeEntrySet = beforeChangedMap.entrySet();
            for (Map.Entry<String, DynamicObject> beforeEntry : beforeEntrySet) {
                DynamicObject changeAfter = afterEntry.getValue();
                DynamicObject changeBefore = beforeEntry.getValue();
                BlockElementModel leftBlock = BlockElementModel.build();
                BlockElementModel rightBlock = BlockElementModel.build();
                // The block title and order come from the project-role history configuration; the
                // index string is parsed to int, with 0 when it is not a number.
                HistoryEntityModel hisModel = getHistoryEntityModel(projectRoleInfoModel);
                String hisInfoName = hisModel.getHisInfoName();
                int order = NumberUtils.toInt(hisModel.getIndex());
                leftBlock.name(hisInfoName).order(order);
                rightBlock.name(hisInfoName).order(order);
                // For each common field, localized strings are reduced to their text, and empty
                // text to null, before comparing, so an empty name and a missing name count as
                // equal.
                intersectionSet.forEach(field -> {
                    Object after = handleILocaleString(Optional.ofNullable(changeAfter).map(changeAft -> changeAft.get(field))
                            .orElse(null));
                    Object before = handleILocaleString(
                            Optional.ofNullable(changeBefore).map(changeBef -> changeBef.get(field)).orElse(null));
                    if (!compareObjectInfo(after, before)) {
                        IDataEntityProperty pro = convertHelper.getProrertyByIdentity(field);
                        FieldElementModel leftFieldElment =
                                FieldElementFactory.create(pro).property(pro).value(before);
                        FieldElementModel rightFieldElment =
                                FieldElementFactory.create(pro).property(pro).value(after);
                        leftBlock.fieldElement(leftFieldElment);
                        rightBlock.fieldElement(rightFieldElment);
                        // A changed superior role also adds a row for its team, read from each
                        // side's projteam and labelled with the projroles property, when the two
                        // teams differ. Here before and after are cast to DynamicObject, so this
                        // field must hold objects or null.
                        if ("superroles".equals(field)) {
                            Object beforeProjTeam =
                                    handleILocaleString(Optional.ofNullable((DynamicObject) before).map(changeBef -> changeBef
                                            .get("projteam")).orElse(null));
                            Object afterProjTeam =
                                    handleILocaleString(Optional.ofNullable((DynamicObject) after).map(changeAft -> changeAft
                                            .get("projteam")).orElse(null));
                            if (!compareObjectInfo(afterProjTeam, beforeProjTeam)) {
                                IDataEntityProperty proTeam = convertHelper
                                        .getProrertyByIdentity("projroles");
                                FieldElementModel leftFieldElmentTeam = FieldElementFactory
                                        .create(proTeam).property(proTeam).value(beforeProjTeam);
                                FieldElementModel rightFieldElmentTeam = FieldElementFactory
                                        .create(proTeam).property(proTeam).value(afterProjTeam);
                                leftBlock.fieldElement(leftFieldElmentTeam);
                                rightBlock.fieldElement(rightFieldElmentTeam);
                            }
                        } else if ("projteam".equals(field)) {
                            Object beforeProject =
                                    handleILocaleString(Optional.ofNullable((DynamicObject) before).map(changeBef -> changeBef
                                            .get("project")).orElse(null));
                            Object afterProject =
                                    handleILocaleString(Optional.ofNullable((DynamicObject) after).map(changeAft -> changeAft
                                            .get("project")).orElse(null));
                            if (!compareObjectInfo(afterProject, beforeProject)) {
                                IDataEntityProperty proProject = convertHelper
                                        .getProrertyByIdentity("project");
                                FieldElementModel leftFieldElmentProject = FieldElementFactory
                                        .create(proProject).property(proProject).value(beforeProject);
                                FieldElementModel rightFieldElmentProject = FieldElementFactory
                                        .create(proProject).property(proProject).value(afterProject);
                                leftBlock.fieldElement(leftFieldElmentProject);
                                rightBlock.fieldElement(rightFieldElmentProject);
                            }
                        }
                    }
                });
                // A block is added only when at least one field differs. Left and right are always
                // added together, which keeps the two lists the same length.
                if (!CollectionUtils.isEmpty(leftBlock.getFieldElmentList())) {
                    view.getLeft().add(leftBlock);
                    view.getRight().add(rightBlock);
                }
            }
        }

        return view;
    }

    private static Object handleILocaleString(Object obj) {
        // Turns a localized string into its current-locale text, or null when that text is empty;
        // every other value passes through unchanged.
        if (Objects.nonNull(obj) && ILocaleString.class.isAssignableFrom(obj.getClass())) {
            String value = ((ILocaleString) obj).getLocaleValue();
            if (HRStringUtils.isEmpty(value)) {
                return null;
            }
            return value;
        } else {
            return obj;
        }
    }

    /**
     * 比较对象数据是否一致
     *
     * @param first
     * @param second
     * @return
     */
    private static boolean compareObjectInfo(Object first, Object second) {
        // Uses the same null and class rules as compareObject, but compareComplexObject gives
        // dynamic objects a second chance through equals.
        if (Objects.isNull(first) && Objects.isNull(second)) {
            return true;
        } else if (Objects.isNull(first) || Objects.isNull(second)) {
            return false;
        }
        boolean compareResult = first.getClass() == second.getClass();
        if (compareResult) {
            compareResult = compareComplexObject(first, second);
        }
        return compareResult;
    }

    private static boolean compareComplexObject(Object first, Object second) {
        if (ILocaleString.class.isAssignableFrom(first.getClass())) {
            return compareILocaleString((ILocaleString) first, (ILocaleString) second);
        } else if (Date.class.isAssignableFrom(first.getClass())) {
            return ((Date) first).getTime() == ((Date) second).getTime();
        } else {
            boolean compareResult = false;
            if (DynamicObject.class.isAssignableFrom(first.getClass())) {
                compareResult = HRDyObjectUtils.compareDyValue((DynamicObject) first,
                        (DynamicObject) second, null);
            }
            // A true result from compareDyValue is returned directly. A false result falls back to
            // equals, which also covers every type not matched above.
            return compareResult ? compareResult : first.equals(second);
        }
    }

    public static String getValueString(Object obj) {
        // Renders a value for the change view. A plain DynamicObject becomes its name when its
        // type has a name property, and stays as its toString otherwise. A Timestamp is truncated
        // to a date by HRDateTimeUtils. Null becomes the localized "none" text.
        if (Objects.nonNull(obj)) {
            if (BasedataProp.class == obj.getClass() || CityProp.class == obj.getClass()
                    || DynamicObject.class == obj.getClass()) {
                DynamicObject basedata = (DynamicObject) obj;
                boolean nameExist = basedata.getDataEntityType().getProperties().stream()
                        .anyMatch(pro -> HRStringUtils.equals(pro.getName(), "name"));// 控制部分基础资料无name失败
                if (nameExist) {
                    obj = basedata.getString("name");
                }
            } else if (DateProp.class == obj.getClass() || Timestamp.class == obj.getClass()) {
                obj = HRDateTimeUtils.getTrancateDateFromDate((Date) obj);
            }
        }
        return obj != null ? obj.toString()
                : ResManager.loadKDString("无", "FieldElementModel_1", "hrmp-hbos-business",
                        new Object[0]);
    }

    /**
     * 根据ceEventId获取历史数据对象
     *
     * @param eventId
     * @param hrBaseServiceHelper
     * @param projectRoleInfoModel
     * @return
     */
    public static Map<String, DynamicObject> getEntityHistoryDynamicObjectByCeEventId(Long eventId,
            HRBaseServiceHelper hrBaseServiceHelper, ProjectRoleInfoModel projectRoleInfoModel) {
        // Selects the history rows whose ce field holds this event.
        QFilter eventIdFilter = new QFilter("ce", "=", eventId);
        return getEntityHistoryDynamicObjectByEventId(eventIdFilter,
                hrBaseServiceHelper, projectRoleInfoModel);
    }

    /**
     * 根据lmeEventId获取历史记录数据对象
     *
     * @param eventId
     * @param hrBaseServiceHelper
     * @param projectRoleInfoModel
     * @return
     */
    public static Map<String, DynamicObject> getEntityHistoryDynamicObjectByLmeEventId(Long eventId,
            HRBaseServiceHelper hrBaseServiceHelper, ProjectRoleInfoModel projectRoleInfoModel) {
        // Same lookup, matched on the lme field instead.
        QFilter eventIdFilter = new QFilter("lme", "=", eventId);
        return getEntityHistoryDynamicObjectByEventId(eventIdFilter,
                hrBaseServiceHelper, projectRoleInfoModel);
    }

    /**
     * 经过历史记录获取历史对象
     *
     * @param eventIdFilter
     * @param hrBaseServiceHelper
     * @param projectRoleInfoModel
     * @return
     */
    private static Map<String, DynamicObject> getEntityHistoryDynamicObjectByEventId(QFilter eventIdFilter,
            HRBaseServiceHelper hrBaseServiceHelper, ProjectRoleInfoModel projectRoleInfoModel) {
        // Queries all history-entity fields matching the filter and keeps only the first non-null
        // row, keyed by the history entity number. No match gives an empty map, so the map holds
        // at most one entry.
        Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(12);
        String fieldsNamesString = HistoryEntityUtils.getFieldsNamesString(projectRoleInfoModel.getProjectRolesHisPageNumber());
        DynamicObject[] queryInfo =
                hrBaseServiceHelper.query(fieldsNamesString, new QFilter[] {eventIdFilter});
        Arrays.stream(queryInfo).filter(Objects::nonNull).findFirst().ifPresent(
                dy -> resultMap.put(projectRoleInfoModel.getProjectRolesHisPageNumber(), dy));
        return resultMap;
    }

    /**
     * 根据变更事件获取变更前后的字段信息
     *
     * @param dynamicObject
     * @param projTeamMap
     * @param historyEntityModels
     * @param convertHelper
     * @param projectRoleInfoModel
     */
    public static Map<String, Object> getProjectRoleChangeListData(DynamicObject dynamicObject,
            Map<Long, Map<String, List<DynamicObject>>> projTeamMap,
            List<HistoryEntityModel> historyEntityModels, OrgBillConvertHelper convertHelper,
            ProjectRoleInfoModel projectRoleInfoModel) {
        // Here the event id and source bo are read from the event row's id and sourcebo fields
        // rather than from a lookup map.
        Long eventId = dynamicObject.getLong("id");
        Long sourceBo = dynamicObject.getLong("sourcebo");
        return getChangeListDateProviderMap(eventId, sourceBo,
                projTeamMap, historyEntityModels, convertHelper, projectRoleInfoModel);
    }

    public static DynamicObject[] getProjectRolesInfoList(List<Long> roleIdList,
            ProjectRoleInfoModel projectRoleInfoModel) {
        DynamicObject[] projectRolesInfoList = null;
        // A null or empty id list returns null. Otherwise every field of the role entity is read
        // for those ids through the shared helper.
        if (roleIdList != null && roleIdList.size() != 0) {
            String fieldNames =
                    HistoryEntityUtils.getFieldsNamesString(projectRoleInfoModel.getProjectRolesPageNumber());
            projectRolesInfoList = getDefaultHelper(projectRoleInfoModel).query(fieldNames,
                    new QFilter[] {new QFilter("id", "in", roleIdList)});
        }
        return projectRolesInfoList;
    }
}
