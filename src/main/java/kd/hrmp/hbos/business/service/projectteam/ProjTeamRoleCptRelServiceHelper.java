/*
 * Reads and writes role collaboration relation records and their history, with entity and history
 * numbers taken from a ReportingRelationModel. saveRelations splits incoming objects into ones
 * already stored and new ones, and hands each group to the matching ReportRelationServiceHelper
 * history call. enableRelations and disableRelations load stored rows by id and rebuild them
 * through genRelations with a new status and dates. They then pass the result to the history
 * enable or disable call. The other methods are single-purpose lookups, a status-label mapping, a
 * current-time helper and the history configuration used for physical deletion; the only static
 * state is the logger, used by getDate.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.reportrelation.ReportRelationServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamRelateModel;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

public class ProjTeamRoleCptRelServiceHelper {
    private static final Log logger = LogFactory.getLog(ProjTeamRoleCptRelServiceHelper.class);
    /**
     * 保存
     * @param dys
     * @param model
     */
    public static void saveRelations(DynamicObject[] dys,ReportingRelationModel model) {
        // idList keeps input order while dyMap gives lookup by id; with duplicate ids the map
        // keeps only the last object for that id, but idList holds the id once per occurrence.
        List<Long> idList = new ArrayList<>(10);
        Map<Long, DynamicObject> dyMap = new HashMap<>(16);
        for (int i = 0; i < dys.length; i++) {
            idList.add(dys[i].getLong("id"));
            dyMap.put(dys[i].getLong("id"), dys[i]);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getEntityNumber());
        QFilter idFilter = new QFilter("id", "in", idList);
        // Only the id column is read, since the query serves just to learn which of the given ids
        // already exist in the business entity.
        DynamicObjectCollection queryOriginalCollection = serviceHelper.queryOriginalCollection("id", new QFilter[]{idFilter});
        List<DynamicObject> modifyList = new ArrayList<>(10);
        List<DynamicObject> saveList = new ArrayList<>(10);
        for (DynamicObject dyc : queryOriginalCollection) {
            long curId = dyc.getLong("id");
            DynamicObject dyn = dyMap.get(curId);
            if (dyn != null) {
                // Removing the stored object from the map is what keeps it out of saveList below.
                // Example: input ids 10, 11, 12 with only 11 stored gives modifyList [11] and
                // saveList [10, 12]; modifyList follows the query's row order, not the input
                // order.
                modifyList.add(dyMap.remove(curId));
            }
        }
        // Stored rows were taken out of the map, so saveList receives only the new objects, in
        // input order.
        for (Long curId : idList) {
            DynamicObject dyn = dyMap.get(curId);
            if (dyn != null) {
                saveList.add(dyn);
            }
        }
        // Each history call runs only when its list has entries, so an input where every id is new
        // makes no update call, and one where every id is stored makes no save call.
        if (modifyList.size() != 0) {
            ReportRelationServiceHelper.updateReportRelHis(modifyList, "3",
                    model.getEventNumber(), model.getHisEntityNumber(),
                    model.getHisService(), model.getSourceApp());
        }
        if (saveList.size() != 0) {
            ReportRelationServiceHelper.saveReportRelHis(saveList, "2",model.getEventNumber(), model.getHisEntityNumber(), model.getHisService(), model.getSourceApp());
        }
    }

    /**
     * Loads the current rows for the ids, copies them with status "1" and a cleared disabledate,
     * then passes the copies to the history enable call.
     */
    public static void enableRelations(List<Long> ids,ReportingRelationModel model) {
        ReportRelationServiceHelper.enableReportRelHis(genRelations(getRelationsById(ids, model), "enable",model), "3",model.getEventNumber(), model.getHisEntityNumber(), model.getHisService(), model.getSourceApp());
    }

    /**
     * 禁用
     * @param ids 主键ids
     * @param model 事件中心配置数据
     */
    public static void disableRelations(List<Long> ids,ReportingRelationModel model) {
        // Same flow as enableRelations, but the copies get status "0" and disabledate set to the
        // current time from getDate.
        ReportRelationServiceHelper.disableReportRelHis(genRelations(getRelationsById(ids, model), "disable",model), "3",model.getEventNumber(), model.getHisEntityNumber(), model.getHisService(), model.getSourceApp());
    }

    /**
     * Builds new hbos_reportingrelation objects, one per input and in input order, so the result
     * has the same length as dys. Any operateType other than "enable" or "disable" keeps both
     * stored dates and sets status "2". The reference fields are set to the same DynamicObject
     * instances read from the source rows.
     */
    public static DynamicObject[] genRelations(DynamicObject[] dys, String operateType,ReportingRelationModel model) {
        DynamicObject[] dycList = new DynamicObject[dys.length];
        int index = 0;
        for (DynamicObject dynamicObject : dys) {
            DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject("hbos_reportingrelation");
            // The id is read with getString and set as a string on the new object.
            dyc.set("id", dynamicObject.getString("id"));
            if ("enable".equals(operateType)) {
                dyc.set("enabledate", dynamicObject.getDate("enabledate"));
                dyc.set("disabledate", null);
                dyc.set("enable", "1");
            } else if ("disable".equals(operateType)) {
                dyc.set("enabledate", dynamicObject.getDate("enabledate"));
                // getDate returns null if its parse fails, in which case disabledate is left null
                // even though the status becomes "0".
                dyc.set("disabledate", getDate());
                dyc.set("enable", "0");
            } else {
                dyc.set("enabledate", dynamicObject.getDate("enabledate"));
                dyc.set("disabledate", dynamicObject.getDate("disabledate"));
                dyc.set("enable", "2");
            }
            dyc.set("role", dynamicObject.getDynamicObject("role"));
            dyc.set("adminorg", dynamicObject.getDynamicObject("adminorg"));
            dyc.set("position", dynamicObject.getDynamicObject("position"));
            dyc.set("reportingtype", dynamicObject.getDynamicObject("reportingtype"));
            dyc.set("parent", dynamicObject.getDynamicObject("parent"));
            dyc.set("parentadmin", dynamicObject.getDynamicObject("parentadmin"));
            dyc.set("parentposition", dynamicObject.getDynamicObject("parentposition"));
            dycList[index++] = dyc;
        }
        return dycList;
    }

    /**
     * 根据id判断特定数据的是否存在
     * @param id id 主键ID
     * @param model 事件中心配置数据
     * @return
     */
    public static boolean isExists(Long id, ReportingRelationModel model) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getEntityNumber());
        // An "in" filter with a single id matches the same row as "="; a null from
        // queryOriginalOne is read as not found.
        QFilter idFilter = new QFilter("id", "in", id);
        return serviceHelper.queryOriginalOne("id", idFilter) != null;
    }

    /**
     * 根据实体编号生成对应的ID
     * @param model 事件中心配置数据
     * @return 返回主键ID
     */
    public static long genRoleCptRelationId(ReportingRelationModel model) {
        // Only reserves a new long id for the entity number; no record is written.
        return ORM.create().genLongId(model.getEntityNumber());
    }

    /**
     * 删除历史数据
     * @param list 主键ids
     * @param model 事件中心配置数据
     */
    public static void deleteRelations(List<Long> list,ReportingRelationModel model) {
        // The facade is keyed on the "id" field and configured by getHistoryEntityModel, so
        // deletion uses the fixed field names set there.
        SingleEntityHistoryFacade facade =
                new SingleEntityHistoryFacade(getHistoryEntityModel(model), "id");
        facade.batchPhysicalDeletionDataHis(list);
    }

    /**
     * 根据汇报关系ID 和 业务实体编号获取动态对象
     * @param ids 主键ids
     * @param model 事件中心配置数据
     * @return DynamicObject[]
     */
    public static DynamicObject[] getRelationsById(List<Long> ids,ReportingRelationModel model) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getEntityNumber());
        QFilter idFilter = new QFilter("id", "in", ids);
        // Loads full objects rather than selected columns, because genRelations reads dates and
        // reference fields from them.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * 根据id和model加载对应的汇报关系数据
     * @param id id
     * @param model 事件中心配置数据
     * @return DynamicObject
     */
    public static DynamicObject getRelationsById(Long id,ReportingRelationModel model) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getEntityNumber());
        QFilter idFilter = new QFilter("id", "=", id);
        // Single-id counterpart of the array loader; it uses "=" and returns one full object.
        return serviceHelper.loadDynamicObject(new QFilter[]{idFilter});
    }

    /**
     * 根据项目团队角色ID和model配置参数获取对应数据
     * @param dutyWorkRoleId 项目团队角色ID
     * @param model 事件中心配置数据
     * @return DynamicObject
     */
    public static DynamicObject getProjTeamRoleInfo(Long dutyWorkRoleId,ReportingRelationModel model) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getRoleEntity());
        QFilter roleFilter = new QFilter("id", "=", dutyWorkRoleId);
        QFilter[] roleFilterArray = {roleFilter};
        String queryFields = "id,name,number,projteam.id,enable";
        // Returns name as well as number, projteam.id and enable for the one role.
        return serviceHelper.queryOriginalOne(queryFields, roleFilterArray);
    }

    /**
     * 根据项目角色集合查询所需数据集
     * @param dutyWorkRoleIds
     * @param model
     * @return
     */
    public static DynamicObjectCollection getProjTeamRoleInfo(List<Long> dutyWorkRoleIds,ReportingRelationModel model) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getRoleEntity());
        QFilter roleFilter = new QFilter("id", "in", dutyWorkRoleIds);
        QFilter[] roleFilterArray = {roleFilter};
        // The collection variant leaves out name, unlike the single-role lookups.
        String queryFields = "id,number,projteam.id,enable";
        return serviceHelper.queryOriginalCollection(queryFields, roleFilterArray);
    }

    /**
     * 根据岗位角色ID查询所需数据
     * @param workRoleId
     * @return
     */
    public static DynamicObject getWorkRoleInfo(Long workRoleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroleslist");
        QFilter roleFilter = new QFilter("id", "=", workRoleId);
        QFilter[] roleFilterArray = {roleFilter};
        String queryFields = "id,position.id,adminorg.id";
        // The single lookup includes adminorg.id; the list variant below returns only id and
        // position.id.
        return serviceHelper.queryOriginalOne(queryFields, roleFilterArray);
    }

    /**
     * 根据岗位角色ID集合查询所需数据
     * @param workRoleIds
     * @return
     */
    public static DynamicObjectCollection getWorkRoleInfo(List<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroleslist");
        QFilter roleFilter = new QFilter("id", "in", workRoleIds);
        QFilter[] roleFilterArray = {roleFilter};
        String queryFields = "id,position.id";
        return serviceHelper.queryOriginalCollection(queryFields, roleFilterArray);
    }

    /**
     * 根据角色ID获取动态对象
     * @param dutyWorkRoleId 项目团队角色ID
     * @param model 汇报关系模型
     * @return 动态对象
     */
    public static DynamicObject getProjTeamRoleInfo(long dutyWorkRoleId, ReportingRelationModel model){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getRoleEntity());
        QFilter roleFilter = new QFilter("id", "=", dutyWorkRoleId);
        QFilter[] roleFilterArray = {roleFilter};
        String queryFields = "id,name,number,projteam.id,enable";
        return serviceHelper.queryOriginalOne(queryFields, roleFilterArray);
    }

    /**
     * 根据项目团队岗位id查询所需数据
     * @param projTeamRoleId
     * @return
     */
    public static DynamicObject getProjTeamWorkRoleInfo(long projTeamRoleId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroleslist");
        // Filters on position.id rather than id, so the argument is matched against the work
        // role's position and one matching row is returned.
        QFilter roleFilter = new QFilter("position.id", "=", projTeamRoleId);
        QFilter[] roleFilterArray = {roleFilter};
        return serviceHelper.queryOriginalOne("id,adminorg.id,position.id",roleFilterArray);
    }

    /**
     * 根据项目团队岗位id集合查询所需数据
     * @param projTeamRoleIds
     * @return
     */
    public static DynamicObject[] getProjTeamWorkRoleInfo(List<Long> projTeamRoleIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroleslist");
        QFilter roleFilter = new QFilter("position.id", "in", projTeamRoleIds);
        QFilter[] roleFilterArray = {roleFilter};
        // Returns an array with adminorg.id, unlike getWorkRoleInfo(List), which returns a
        // collection without it.
        return serviceHelper.queryOriginalArray("id,position.id,adminorg.id",roleFilterArray);
    }

    /**
     * 根据类型编号获取动态对象
     * @param number 类型编号
     * @return 所需数据动态对象
     */
    public static DynamicObject getSubjectReportingType(String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportreltype");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter[] numberFilterArray = {numberFilter};
        // Only the id of the reporting type with this number is read.
        return serviceHelper.queryOriginalOne("id", numberFilterArray);
    }

    /**
     * 获取所需项目团队信息
     * @param projTeamId 项目团队ID
     * @param model 项目团队模型对象
     * @return 动态对象
     */
    public static DynamicObject getProjTeamById(String projTeamId,ProjectTeamRelateModel model){
        // The project entity number comes from ProjectTeamRelateModel rather than
        // ReportingRelationModel, and the id is passed as a String.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getProjEntity());
        QFilter idFilter = new QFilter("id", "=", projTeamId);
        QFilter[] idFilterArray = {idFilter};
        return serviceHelper.queryOriginalOne("name", idFilterArray);
    }

    /**
     * 获取组织团队类型
     * @param orgTeamId 组织团队ID
     * @return 动态对象
     */
    public static DynamicObject getOrgTeamById(String orgTeamId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_orgteam");
        QFilter idFilter = new QFilter("id", "=", orgTeamId);
        QFilter[] idFilterArray = {idFilter};
        // Only the org type number of the team is read.
        return serviceHelper.queryOriginalOne("orgtype.number", idFilterArray);
    }

    /**
     * 校验汇报关系
     * 1、角色状态；
     * 2、项目团队汇报关系状态
     * @param relationDyn 汇报关系动态对象
     * @param model 事件中心配置数据
     * @return true 存在冲突 false 无冲突
     */
    public static boolean checkRelationStatus(DynamicObject relationDyn,ReportingRelationModel model){
        // relationDyn.getLong returns a primitive, so the long overload of getProjTeamRoleInfo is
        // called, using the value at role.position.id as the role id.
        DynamicObject projTeamRoleInfo = getProjTeamRoleInfo(relationDyn.getLong("role.position.id"), model);
        String parentEnable = relationDyn.getString("parent.enable");
        // Returns false only when both the role and the parent relation have enable "1". For
        // example, role "1" with parent "0" or "2" returns true.
        if (HRStringUtils.equals(projTeamRoleInfo.getString("enable"), "1") && HRStringUtils.equals(parentEnable, "1")) {
            return false;
        }
        return true;
    }

    /**
     * 根据汇报关系状态编号获取状态名称
     * 0 禁用
     * 1 启用
     * 2 待启用
     * @param code 汇报关系状态编号
     * @return 状态名称
     */
    public static String getEnableNameByCode(String code){
        String enableName=null;
        //0 禁用
        //1 启用
        //2 待启用
        switch (code){
            case "1":
                enableName = ResManager.loadKDString("已启用","ProjTeamRoleCptRelServiceHelper_0","hrmp-hbos-business",new Object[0]);
                break;
            case "2":
                enableName = ResManager.loadKDString("待启用","ProjTeamRoleCptRelServiceHelper_1","hrmp-hbos-business",new Object[0]);
                break;
            case "0":
                enableName = ResManager.loadKDString("已禁用","ProjTeamRoleCptRelServiceHelper_2","hrmp-hbos-business",new Object[0]);
                break;
            default:break;
        }
        return enableName;
    }

    public static Date getDate() {
        // Formats the current time at second precision, so milliseconds are dropped, then parses
        // it back through HRDateTimeUtils.parseDate. On ParseException it logs and returns null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * 历史参数
     * @return
     * @param model
     */
    public static HistoryEntityModel getHistoryEntityModel(ReportingRelationModel model) {
        // The date, type and version field names are fixed here; only the history entity number
        // and the handler name come from the model.
        HistoryEntityModel historyEntityModel = new HistoryEntityModel();
        historyEntityModel.setBsedFieldName("startdate");
        historyEntityModel.setBsledFieldName("enddate");
        historyEntityModel.setEntityType("rolecptrel");
        historyEntityModel.setHisEntityNumber(model.getHisEntityNumber());
        historyEntityModel.setHisHandlerName(model.getHisService());
        historyEntityModel.setHisInfoName(ResManager.loadKDString("角色协作关系","ProjTeamRoleCptRelServiceHelper_3","hrmp-hbos-business",new Object[0]));
        historyEntityModel.setHistoryType("1");
        historyEntityModel.setHisVerFieldName("vid");
        historyEntityModel.setIndex("5");
        historyEntityModel.setModeType("1");
        return historyEntityModel;
    }

}
