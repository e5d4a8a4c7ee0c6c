/*
 * Static helpers that create, disable and re-parent project roles, each writing role history and
 * carrying the change over to work roles. createProjRolesPreset splits roles by isdutypers and
 * runs createProjRolesPresetNew once per group, then merges the two results. That method and
 * disableProjRolesByProjTeam each run inside a TX.required scope that is marked for rollback on
 * failure and closed in finally. changeSuperProjectRoles reloads the team's main role through
 * doProjectTeamLock and sets its superroles to the parent team's main role. It writes change
 * history and work-role history only when the superior role actually differs.
 */
package kd.hrmp.hbos.business.service.his.facade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.ProjectRolesEventServiceHelper;
import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;
import kd.hrmp.hbos.business.service.virtualteam.util.HRDyObjectUtils;

public class ProjectRolesServiceFacade {

    private static final Log logger = LogFactory.getLog(ProjectRolesServiceFacade.class);


    /**
     * Keys of the map returned by doProjectTeamLock: one flags that the reloaded role was absent,
     * the other holds the reloaded role.
     */
    private static final String IS_NULL = "isNull";
    private static final String PROJECT_ROLES = "projRoles";

    /**
     * Empty input returns an empty result without opening a transaction, which matters because
     * createProjRolesPreset can pass an empty group.
     */
    public static OperationResult createProjRolesPresetNew(DynamicObject[] projRoles, ProjectRoleInfoModel projectRoleInfoModel) {
        OperationResult saveWorkRole = new OperationResult();
        if (projRoles.length == 0) {
            return saveWorkRole;
        }
        TXHandle txHandle = TX.required();
        try {
            List<HistoryObjectInfoMdoel> newModelList = new ArrayList<>(projRoles.length);
            HistoryObjectInfoMdoel model = null;
            // Each role is marked with status "C", the UNCREATE enable code and the system-preset
            // flag, and is wrapped in a history model built from a "savenew" event model, with
            // startdate as its date field.
            for (DynamicObject dyc : projRoles) {
                dyc.set("status", "C");
                dyc.set("enable", BusinessStateEnum.UNCREATE.getCode());
                dyc.set("issyspreset", true);
                model = new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(dyc, ProjectRolesEventModel.getInstance("1"), projectRoleInfoModel, "savenew"), dyc, "startdate");
                newModelList.add(model);
            }
            // The same map object is handed to getHistoryMdoels and then to addNewDutyWorkRoles.
            Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>();
            ProjectRolesEventServiceHelper.getHistoryMdoels("doenable", projRoles, dynamicObjectMap, projectRoleInfoModel);
            //更新角色业务主表之前，更新人员任职角色业务表的任职有效
            DutyWorkRolesSynFacade.addNewDutyWorkRoles(ProjectRolesServiceHelper.getTeamType(), ProjectRolesServiceHelper.getOrgType(), dynamicObjectMap, "startdate");

            // 新增角色历史数据
            ProjectRolesEventServiceHelper.batchSaveAndEffectBoDataHis(newModelList, projectRoleInfoModel);
            // Work roles built from the project roles get the UNCREATE enable code, and their
            // adminorg and roletype are replaced by new objects of the referenced entity type that
            // carry only the id.
            DynamicObject[] oldDatas = ProjectRolesServiceHelper.createWorkRole(projRoles, projectRoleInfoModel);
            Arrays.stream(oldDatas).forEach(oldData -> {
                oldData.set("enable", BusinessStateEnum.UNCREATE.getCode());
                oldData.set("adminorg", getEntityTypeObj(oldData.getLong("adminorg"), "hbss_orgteam"));
                oldData.set("roletype", getEntityTypeObj(oldData.getLong("roletype"), "hbss_roletype"));

            });
            // An unsuccessful save only marks the transaction for rollback; nothing is thrown, so
            // the caller learns of the failure through the returned result.
            saveWorkRole = ProjectRolesServiceHelper.saveWorkRole(oldDatas, "doenable");
            if (!saveWorkRole.isSuccess()) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        return saveWorkRole;
    }

    /**
     * Makes a new object of the given entity type with only its id set, used as a by-id reference
     * value.
     */
    private static DynamicObject getEntityTypeObj(Long objID, String entityType) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(entityType);
        dynObj.set("id", objID);
        return dynObj;
    }

    /**
     * Roles with isdutypers true are created in a first call and all others in a second call, each
     * through createProjRolesPresetNew with its own transaction scope.
     */
    public static OperationResult createProjRolesPreset(DynamicObject[] projRoles, ProjectRoleInfoModel projectRoleInfoModel) {
        List<DynamicObject> superRolesRoleList = new ArrayList<>(projRoles.length);
        List<DynamicObject> roleList = new ArrayList<>(projRoles.length);
        for (int i = 0; i < projRoles.length; i++) {
            if (projRoles[i].getBoolean("isdutypers")) {
                superRolesRoleList.add(projRoles[i]);
            } else {
                roleList.add(projRoles[i]);
            }
        }
        DynamicObject[] superrolesRole = doListToArray(superRolesRoleList);
        DynamicObject[] role = doListToArray(roleList);
        OperationResult rolesPresetNew = createProjRolesPresetNew(superrolesRole, projectRoleInfoModel);
        OperationResult operationResult = createProjRolesPresetNew(role, projectRoleInfoModel);
        //两个操作结果进行合并
        operationResult.mergeOperateResult(rolesPresetNew);
        return operationResult;
    }

    /**
     * Copies the list into a new array of the same size in list order; an empty list gives an
     * empty array.
     */
    public static DynamicObject[] doListToArray(List<DynamicObject> datas) {
        DynamicObject[] result = new DynamicObject[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            result[i] = datas.get(i);
        }
        return result;
    }

    /**
     * Loads the teams' project roles with every field of the project roles page and keeps only the
     * "roles" group; if there is none, the method returns before any transaction is opened.
     */
    public static void disableProjRolesByProjTeam(DynamicObjectCollection projTeams, ProjectRoleInfoModel projectRoleInfoModel) {
        DynamicObject[] projRoles = ProjectRolesServiceHelper.getProjRolesByProjTeam(projTeams, HistoryEntityUtils.getFieldsNamesString(projectRoleInfoModel.getProjectRolesPageNumber()), projectRoleInfoModel);
        Map<String, DynamicObject[]> dynamicObjects = ProjectRolesServiceHelper.getProjectMainRoles(projRoles);
        DynamicObject[] roles = dynamicObjects.get("roles");
        if (null == roles) {
            return;
        }
        // The enable field is set to the DISABLE code before the history models are built, so the
        // history records already carry the disabled state.
        ProjectRolesServiceHelper.updateDynamicFieldValue(roles, "enable", BusinessStateEnum.DISABLE.getCode());
        //根据项目角色组装历史数据
        TXHandle txHandle = TX.required();

        try {
            Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>();
            List<HistoryObjectInfoMdoel> historyModels = ProjectRolesEventServiceHelper.getHistoryMdoels("dodisable", roles, dynamicObjectMap, projectRoleInfoModel);

            //保存角色历史
            ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(projectRoleInfoModel.getProjectRolesHisPageNumber(), historyModels, projectRoleInfoModel);
            //禁用工作角色失效
            ProjectRolesServiceHelper.saveWorkRoleDisable(roles, "dodisable", projectRoleInfoModel);
        } catch (Exception e) {
            // Only the message is logged; the transaction is marked for rollback and the exception
            // is rethrown.
            logger.error(e.getMessage());
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }


    }

    /**
     * Nothing is written when the team has no main role, when the reload finds none, or when its
     * current superroles already matches the parent team's main role.
     */
    public static void changeSuperProjectRoles(DynamicObject projTeam, DynamicObject parentProjTeam, ProjectRoleInfoModel projectRoleInfoModel) {
        // 取出团队主项目角色
        DynamicObject mainProjRoles = ProjectRolesServiceHelper.getMianProjRolesByProjectTean(projTeam, projectRoleInfoModel);
        if (null == mainProjRoles) {
            return;
        }
        Map<String, Object> doLockResult = doProjectTeamLock(projTeam, mainProjRoles, projectRoleInfoModel);
        if (null != doLockResult.get(IS_NULL) && (Boolean) doLockResult.get(IS_NULL)) {
            return;
        }
        DynamicObject mainProjRolesNew = (DynamicObject) doLockResult.get(PROJECT_ROLES);
        DynamicObject parentProjTeamMainRoles = ProjectRolesServiceHelper.getMianProjRolesByProjectTean(parentProjTeam, projectRoleInfoModel);
        // 更新父级关系, 如果没有变化不用处理
        DynamicObject oldSuperroles = mainProjRolesNew.getDynamicObject("superroles");
        if (HRDyObjectUtils.compareDyValue(oldSuperroles, parentProjTeamMainRoles, null)) {
            return;
        }
        //  如果没有父级关系，就设置一个null父级
        if (null == parentProjTeamMainRoles) {
            mainProjRolesNew.set("superroles", null);
        }
        // The parent team's main role, or null when the parent team has none, becomes the new
        // superior; a "savechange" history record is then saved and the work role is rebuilt and
        // saved with "3".
        mainProjRolesNew.set("superroles", parentProjTeamMainRoles);
        // 历史数据, 新增角色历史数据
        List<HistoryObjectInfoMdoel> result = new ArrayList<>();
        DynamicObject eventModel = ProjectRolesEventServiceHelper.getProjRolesEventModel(mainProjRolesNew, ProjectRolesEventModel.getInstance("3"), projectRoleInfoModel, "savechange");
        HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventModel, mainProjRolesNew, "startdate");
        result.add(model);
        ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(projectRoleInfoModel.getProjectRolesHisPageNumber(), result, projectRoleInfoModel);
        // 业务数据
        saveWorkRole(mainProjRolesNew, parentProjTeamMainRoles, projectRoleInfoModel);
    }

    // 保存工作角色
    private static void saveWorkRole(DynamicObject projRole, DynamicObject parentProjRole, ProjectRoleInfoModel projectRoleInfoModel) {
        // 转换工作角色对象
        DynamicObject[] workRoles = ProjectRolesServiceHelper.createWorkRole(new DynamicObject[]{projRole}, projectRoleInfoModel);
        WorkRoleServiceHelper.saveWorkRolesHis("3", workRoles);
    }

    /**
     * Reads the team's main role a second time and reports either the reloaded role or an IS_NULL
     * flag of true; the caller checks the flag before it casts.
     */
    private static Map<String, Object> doProjectTeamLock(DynamicObject projTeam, DynamicObject mainProjRoles, ProjectRoleInfoModel projectRoleInfoModel) {
        Map<String, Object> result = new HashMap<>(8);
        DynamicObject mainProjRolesNew = ProjectRolesServiceHelper.getMianProjRolesByProjectTean(projTeam, projectRoleInfoModel);
        if (null == mainProjRolesNew) {
            result.put(IS_NULL, true);
            return result;
        }
        result.put(PROJECT_ROLES, mainProjRolesNew);
        return result;
    }

}
