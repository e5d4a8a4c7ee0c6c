/*
 * Builds the two default project roles for each project team (a main duty role and a cooperation
 * role), saves them as preset data, and records cooperation relations for teams that sit under a
 * parent team. generateProjTeamRolesAndPreset drives the flow: generateProjTeamRoles looks up each
 * team's direct parent in the team structure entity and finds that parent's duty role. It then
 * creates the role pairs, linking each main role to the parent's duty role and each cooperation
 * role to its own team's main role. A pageValue of "enable" makes every step read the team id from
 * projteam.id instead of the object's own id.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbos.business.service.his.facade.ProjTeamCptRelFacade;
import kd.hrmp.hbos.business.service.his.facade.ProjectRolesServiceFacade;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamGenerateRolesHelper {

    /**
     * Path to the team id on structure and role rows, and on the input objects when pageValue is
     * "enable".
     */
    private static final String PROJTEAM_ID = "projteam.id";


    /**
     * The preset result is the one returned; the relation result is merged into it, so outcomes of
     * both steps reach the caller in a single OperationResult.
     */
    public static OperationResult generateProjTeamRolesAndPreset(List<Long> projTeamIdList, DynamicObject[] projTeamDyObjs,
                                                                  String pageValue, ProjectTeamPageInfoModel projectTeamPageInfoModel) {

        // 生成项目角色
        DynamicObject[] projRoles = generateProjTeamRoles(projTeamDyObjs, pageValue, projectTeamPageInfoModel);
        // 创建项目角色预置数据
        OperationResult projRolesPreset = ProjectRolesServiceFacade.createProjRolesPreset(projRoles,
                projectTeamPageInfoModel.getProjectRoleInfoModel());

        // 项目小组预制数据
        DynamicObject[] projTeamStructDyObjs = generateProjectTeamStructDyObjs(projTeamIdList, projectTeamPageInfoModel);
        // The relation step runs only when the structure query returned rows, that is, only for
        // teams that have a parent.
        if (!HRArrayUtils.isEmpty(projTeamStructDyObjs)) {
            // 维护项目合作关系
            OperationResult addProjectTeamRelationOpResult = ProjTeamCptRelFacade.dealProjectTeamRelation(projTeamStructDyObjs,
                    projectTeamPageInfoModel.getProjectTeamBasePageNumber(), projectTeamPageInfoModel.getProjectTeamCoopRel(), "new");
            projRolesPreset.mergeOperateResult(addProjectTeamRelationOpResult);
        }
        return projRolesPreset;
    }

    /**
     * 构造项目小组团队关联数据
     * @param projTeamIdList
     * @return
     */
    private static DynamicObject[] generateProjectTeamStructDyObjs(List<Long> projTeamIdList, ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        // A null or empty id list yields null rather than an empty array; the caller's isEmpty
        // check handles that case.
        if (projTeamIdList != null && !projTeamIdList.isEmpty()) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
            QFilter filter = new QFilter(PROJTEAM_ID, "in", projTeamIdList);
            // Root teams, whose parent id is 0, are excluded, so only teams placed under another
            // team get a cooperation relation.
            filter.and("parent.id", "!=", 0L);
            String selectProperties = "projteam,parent";
            return serviceHelper.query(selectProperties, filter.toArray());
        }
        return null;
    }

    /**
     * 构造项目角色预置数据
     *
     * @param projTeamDyObjs
     * @return
     */
    public static DynamicObject[] generateProjTeamRoles(DynamicObject[] projTeamDyObjs, String pageValue, ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        // Empty or null input returns an empty array.
        if (HRArrayUtils.isEmpty(projTeamDyObjs)) {
            return new DynamicObject[0];
        }

        // The id source chosen here must match the one in generateMainRole and generateCooperRole,
        // or the parent lookup keys would not match the projteam values set on the roles.
        List<Long> projTeamIdList = new ArrayList<>();
        for (DynamicObject projTeamDyObj : projTeamDyObjs) {
            if ("enable".equals(pageValue)) {
                projTeamIdList.add(projTeamDyObj.getLong(PROJTEAM_ID));
            } else {
                projTeamIdList.add(projTeamDyObj.getLong("id"));
            }
        }
        // service helper对象初始化
        ProjectRoleInfoModel projectRoleInfoModel = projectTeamPageInfoModel.getProjectRoleInfoModel();
        // The same helper serves the parent duty-role query and the creation of every empty role
        // object, so both use the configured project roles entity.
        HRBaseServiceHelper projRolesHelper = new HRBaseServiceHelper(projectRoleInfoModel.getProjectRolesPageNumber());
        // 获取上级主责角色id
        Map<Long, Long> parentProjTeamMap = getParentProjectRolesMap(projTeamIdList, projRolesHelper, projectTeamPageInfoModel);
        // 构建项目角色集合 主责项目角色+协作项目角色
        return generateProjectRoles(projTeamDyObjs, pageValue, projRolesHelper, parentProjTeamMap, projectRoleInfoModel);
    }

    /**
     * 获取父级小组的主责项目角色（上级主责角色）
     *
     * @param projTeamIdList
     * @param projRolesHelper
     * @return
     */
    private static Map<Long, Long> getParentProjectRolesMap(List<Long> projTeamIdList, HRBaseServiceHelper projRolesHelper, ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        // 拿到小组的直接父级小组
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
        // No parent.id filter is applied here; rows without a parent are dropped by the emptiness
        // check below instead.
        DynamicObject[] structDyObjs = structServiceHelper.query("projteam,parent", new QFilter(PROJTEAM_ID, "in", projTeamIdList).toArray());
        // Maps each parent team id to its child team ids so the role query can filter by parent.
        // For example, teams 11 and 12 under parent 5 give {5: [11, 12]}.
        Map<Long, List<Long>> parentProjTeamMap = new HashMap<>();
        for (DynamicObject structDyObj : structDyObjs) {
            if (!HRObjectUtils.isEmpty(structDyObj.get("parent"))) {
                long parentId = structDyObj.getLong("parent.id");
                List<Long> parentProjTeamIdList = parentProjTeamMap.get(parentId);
                if (parentProjTeamIdList == null) {
                    parentProjTeamIdList = new ArrayList<>();
                }
                parentProjTeamIdList.add(structDyObj.getLong(PROJTEAM_ID));
                parentProjTeamMap.put(parentId, parentProjTeamIdList);
            }
        }
        // Maps child team id to the parent's duty role id. A team whose parent has no duty role
        // gets no entry, and its main role is left without superroles.
        Map<Long, Long> projTeamMap = new HashMap<>();
        if (!parentProjTeamMap.isEmpty()) {
            // 直接父级小组的主责角色
            QFilter projTeamFilter = new QFilter(PROJTEAM_ID, "in", parentProjTeamMap.keySet());
            // Only duty roles are wanted; a parent's cooperation roles must not become the
            // superior.
            projTeamFilter.and("isdutypers", "=", true);
            DynamicObject[] projectDyObjs = projRolesHelper.query(PROJTEAM_ID, projTeamFilter.toArray());
            for (DynamicObject projectDyObj : projectDyObjs) {
                long parentProjTeamId = projectDyObj.getLong(PROJTEAM_ID);
                List<Long> parentProjTeamIdList = parentProjTeamMap.get(parentProjTeamId);
                // Every child of the parent gets that parent's role id. Continuing the example,
                // duty role 900 of team 5 gives {11: 900, 12: 900}. If a parent has more than one
                // duty role, the last one read wins.
                for (Long projTeamId : parentProjTeamIdList) {
                    projTeamMap.put(projTeamId, projectDyObj.getLong("id"));
                }
            }
        }
        return projTeamMap;
    }

    private static DynamicObject[] generateProjectRoles(DynamicObject[] projTeamDyObjs, String pageValue,
                                                              HRBaseServiceHelper projRolesHelper, Map<Long, Long> parentProjTeamMap, ProjectRoleInfoModel projectRoleInfoModel) {
        // 构造主责、协作两个角色，所以数组长度为实际数据量*2
        DynamicObject[] projRoles = new DynamicObject[projTeamDyObjs.length * 2];
        for (int i = 0; i < projTeamDyObjs.length; i++) {
            DynamicObject projTeamDyObj = projTeamDyObjs[i];
            Date startDate = projTeamDyObj.getDate("startdate");
            // 项目角色ID生成
            long pkId = genPkId(projectRoleInfoModel.getProjectRolesPageNumber());

            // 主责角色对象构建
            DynamicObject mainRolesDyObj = generateMainRole(pageValue, projRolesHelper, projTeamDyObj, pkId, startDate, parentProjTeamMap, projectRoleInfoModel);
            // Main roles go in even slots and each cooperation role in the slot right after it;
            // team index 3 fills slots 6 and 7.
            projRoles[i * 2] = mainRolesDyObj;

            // 协作角色对象构建
            DynamicObject cooperRolesDyObj = generateCooperRole(pageValue, projRolesHelper, projTeamDyObj, pkId, startDate, projectRoleInfoModel);
            projRoles[i * 2 + 1] = cooperRolesDyObj;
        }
        return projRoles;
    }

    /**
     * 根据项目小组数据生成主责项目角色数据
     * @param pageValue
     * @param projRolesHelper
     * @param projTeamDyObj
     * @param pkId
     * @param startDate
     * @param parentProjTeamMap
     * @return
     */
    private static DynamicObject generateMainRole(String pageValue, HRBaseServiceHelper projRolesHelper,
                                                  DynamicObject projTeamDyObj, long pkId, Date startDate, Map<Long, Long> parentProjTeamMap, ProjectRoleInfoModel projectRoleInfoModel) {
        DynamicObject mainRolesDyObj = projRolesHelper.generateEmptyDynamicObject();
        mainRolesDyObj.set("id", pkId);
        // The id is set first because the code rule service receives the object when it builds the
        // number. The code rule entity is fixed to haos_projectroles, whatever
        // getProjectRolesPageNumber returns.
        String newNumber = CodeRuleServiceHelper.getNumber("haos_projectroles", mainRolesDyObj, null);
        mainRolesDyObj.set("number", newNumber);
        // The name gets one entry per enabled language, each text looked up in the prompt-word
        // cache under key ProjTeamGenerateRolesHelper_0.
        List<EnabledLang> enabledLangList = ServiceFactory.getService(IInteService.class).getEnabledLang();
        LocaleString mainLocale = new LocaleString();
        for( EnabledLang enabledLang : enabledLangList){
            String promptWord = PromptWordCacheNew.getPromptWord("项目经理", "ProjTeamGenerateRolesHelper_0",
                    Lang.from(enabledLang.getNumber()), "hrmp-hbos-business");
            mainLocale.setItem(enabledLang.getNumber(), promptWord);
        }
        mainRolesDyObj.set("name", mainLocale);

        // The team id is kept in a local because it is also the key for the parent duty-role
        // lookup below.
        long projTeamId = 0L;
        if ("enable".equals(pageValue)) {
            projTeamId = projTeamDyObj.getLong(PROJTEAM_ID);
            mainRolesDyObj.set("projteam", projTeamId);
        } else {
            projTeamId = projTeamDyObj.getLong("id");
            mainRolesDyObj.set("projteam", projTeamId);
        }
        mainRolesDyObj.set("rolestype", 1010L); // 角色类型，主责角色，为项目经理
        mainRolesDyObj.set("isdutypers", true); // 当前项目小组的主责项目角色
        mainRolesDyObj.set("startdate", startDate);
        mainRolesDyObj.set("index", 1);
        mainRolesDyObj.set("source", 1);
        // superroles is set only when the parent lookup found a non-zero role id; top-level teams
        // keep it unset.
        if (parentProjTeamMap != null && !parentProjTeamMap.isEmpty()) {
            Long superRolesId = parentProjTeamMap.get(projTeamId);
            if (superRolesId != null && superRolesId != 0) {
                mainRolesDyObj.set("superroles", superRolesId);
            }
        }
        return mainRolesDyObj;
    }

    /**
     * 根据项目小组数据生成协作项目角色数据
     * @param pageValue
     * @param projRolesHelper
     * @param projTeamDyObj
     * @param pkId
     * @param startDate
     * @return
     */
    private static DynamicObject generateCooperRole(String pageValue, HRBaseServiceHelper projRolesHelper,
                                                    DynamicObject projTeamDyObj, long pkId, Date startDate, ProjectRoleInfoModel projectRoleInfoModel) {
        DynamicObject cooperRolesDyObj = projRolesHelper.generateEmptyDynamicObject();
        // The cooperation role gets its own id; the pkId passed in is the main role's id and is
        // used only as the superior below.
        long cooperPKId = genPkId(projectRoleInfoModel.getProjectRolesPageNumber());
        cooperRolesDyObj.set("id", cooperPKId);
        String cooperNumber = CodeRuleServiceHelper.getNumber("haos_projectroles", cooperRolesDyObj, null);
        cooperRolesDyObj.set("number", cooperNumber);
        List<EnabledLang> enabledLangList = ServiceFactory.getService(IInteService.class).getEnabledLang();
        LocaleString cooperLocale = new LocaleString();
        for( EnabledLang enabledLang : enabledLangList){
            // Same per-language lookup as the main role, under key ProjTeamGenerateRolesHelper_1.
            String promptWord = PromptWordCacheNew.getPromptWord("项目成员", "ProjTeamGenerateRolesHelper_1",
                    Lang.from(enabledLang.getNumber()), "hrmp-hbos-business");
            cooperLocale.setItem(enabledLang.getNumber(), promptWord);
        }
        cooperRolesDyObj.set("name", cooperLocale);
        if ("enable".equals(pageValue)) {
            cooperRolesDyObj.set("projteam", projTeamDyObj.getLong(PROJTEAM_ID));
        } else {
            cooperRolesDyObj.set("projteam", projTeamDyObj.getLong("id"));
        }
        cooperRolesDyObj.set("rolestype", 1020L); // 协作角色
        cooperRolesDyObj.set("superroles", pkId); // 上级主责角色
        cooperRolesDyObj.set("isdutypers", false);
        cooperRolesDyObj.set("index", 1);
        cooperRolesDyObj.set("source", 1);
        cooperRolesDyObj.set("startdate", startDate);
        return cooperRolesDyObj;
    }

    /**
     * 获取主表主键的下一个值
     *
     * @param entityNumber
     * @return
     */
    private static long genPkId(String entityNumber) {
        // Ids come from the ORM long-id generator for the given entity, so roles can reference
        // each other before anything is saved.
        return ORM.create().genLongId(entityNumber);
    }
}
