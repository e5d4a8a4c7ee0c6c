/*
 * Moves the positions, work roles and reporting relations of a set of source administrative
 * organizations under their destination organizations. handPosAndRoleCrossCom is the cross-company
 * entry point. It copies the effective positions and roles into new rows under the destination,
 * re-points waiting rows in place, and cross-links the new positions and roles. It then saves
 * old-to-new link records, rebuilds the non-administrative reporting relations and disables the
 * old roles. Maps keyed by old id with the new copy as value carry state between these steps, so
 * positions and roles must be built before relations are touched. handleWorkRolesInCom covers the
 * in-company case by reparenting default system roles without copying them.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.WorkRolesHisService;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.business.service.position.PositionServiceHelper;
import kd.hrmp.hbos.business.service.reportrelation.ReportRelationServiceHelper;
import kd.hrmp.hbos.common.constants.WorkRolesConstants;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 岗位和工作角色跨公司、公司内部、公司内部复制划转 直接保存
 */
public class OrgMovePosAndRoleService {

    private static final Log LOGGER = LogFactory.getLog(OrgMovePosAndRoleService.class);

    /**
     * Keys of the map returned by groupRoles; handleWorkRolesCrossCom reads its three groups back
     * with the same constants.
     */
    private static final String MAIN_ROLES = "mainRoles";

    private static final String SYSPRE_ROLES = "sysPreRoles";

    private static final String NORMAL_ROLES = "normalRoles";

    /**
     * Keys of the map returned by getWorkRolesByAdminOrg; only ENABLED_ROLES and UNUSING_ROLES are
     * read back, disabled roles are grouped but never used.
     */
    private static final String ENABLED_ROLES = "enabledRoles";

    private static final String UNUSING_ROLES = "unusingRoles";

    private static final String DISABLED_ROLES = "disabledRoles";

    /**
     * 岗位和工作角色跨公司划转， 同时更改工作角色的parentrole和岗位的workrole
     * 
     * @param posModel 岗位数据模型
     * @param roleModel 工作角色数据模型
     * @param params 划转参数
     */
    public static void handPosAndRoleCrossCom(PositionPageInfoModel posModel,
        WorkRolesPageInfoModel roleModel, OrgMoveParamModel... params) {

        // Runs first so its old-to-new position map can be used to re-point roles and relations
        // below; it is null when the source organizations hold no effective or waiting position.
        Map<Long, DynamicObject> newPositionsMap = handlePositionCrossCom(posModel, params);

        Pair<List<DynamicObject>, Map<Long, DynamicObject>> workrolesResult =
            handleWorkRolesCrossCom(roleModel, params);
        // A null result means no role was loaded for the source organizations or none counted as
        // enabled, and the whole move is aborted with an exception at that point.
        if (workrolesResult == null) {
            throw new KDBizException(
                "OrgMovePositionsService.handleWorkRolesCrossCom() The enabled work role or system preset work role under the current moving organization is empty");
        }
        Map<Long, DynamicObject> newRolesMap = workrolesResult.getRight();
        if (newPositionsMap != null && newPositionsMap.size() > 0) {
            List<DynamicObject> positions = new ArrayList<>(newPositionsMap.values());
            if (!(newRolesMap == null || newRolesMap.size() == 0)) {
                positions.forEach(position -> {
                    // A position with no work role reads id 0 and is skipped; for example, a
                    // position whose role 101 was copied to new role 501 now points at 501.
                    long roleId = position.getLong("workrole.id");
                    if (roleId != 0 && newRolesMap.get(roleId) != null) {
                        position.set("workrole", newRolesMap.get(roleId));
                    }
                });
            }
            // Saved only after the role swap above so that the stored new positions already
            // reference the copied roles.
            PositionServiceHelper.savePositionHis(positions, "2", posModel);
            LOGGER.info("OrgMovePosAndRoleService.handlePositionCrossCom() number of new copied posts:"
                + positions.size());

            // Writes one link row per copied position, tying each old id to its new id and the
            // copy's effective date.
            savePositionRefRed(newPositionsMap);
        }
        if (newRolesMap != null && newRolesMap.size() > 0) {
            if (!(newPositionsMap == null || newPositionsMap.size() == 0)) {
                newRolesMap.forEach((k, role) -> {
                    // Mirror of the position step: each new role whose old position was copied is
                    // pointed at the new position before the roles are saved.
                    long positionId = role.getLong("position.id");
                    if (positionId != 0 && newPositionsMap.get(positionId) != null) {
                        role.set("position", newPositionsMap.get(positionId));
                    }
                });
            }

            // 处理工作角色历史事件
            saveWorkRoles(roleModel, newRolesMap, "2");
            LOGGER.info(
                "OrgMovePosAndRoleService.handleWorkRolesCrossCom() number of new copied workroles:"
                    + newRolesMap.size());

            // Link rows are written only after the roles are saved, keyed by the old role id and
            // holding the new role id.
            saveWorkRoleRefRed(newRolesMap);

        }
        // 更新汇报关系的角色和岗位
        handleReportRelation(roleModel, params, newPositionsMap, newRolesMap);

        // 处理存量角色， 置为禁用状态
        disableWorkrolesAndRelations(workrolesResult.getLeft(), params, roleModel);
    }

    /**
     * 岗位的跨公司划转
     * 
     * @param model 岗位数据模型
     * @param params 划转参数
     * @return Map<旧岗位Id, 新岗位动态对象>
     */
    public static Map<Long, DynamicObject> handlePositionCrossCom(PositionPageInfoModel model,
        OrgMoveParamModel... params) {
        // Each param is keyed by its source organization id; two params with the same source id
        // make Collectors.toMap throw.
        List<Long> orgIds = Arrays.asList(params).stream().map(OrgMoveParamModel::getSourceId)
            .collect(Collectors.toList());
        Map<Long, OrgMoveParamModel> changeOrgMap = Arrays.stream(params)
            .collect(Collectors.toMap(OrgMoveParamModel::getSourceId, v -> v));
        // Only effective ("1") and waiting ("2") positions are loaded, so every row lands in one
        // of the two lists below.
        DynamicObject[] positionDys = queryOldOrgPosition(orgIds, model.getBillEntityNumber());
        if (positionDys == null || positionDys.length == 0) {
            return null;
        }
        List<DynamicObject> enablePosDyList = Lists.newArrayListWithExpectedSize(16);

        List<DynamicObject> toEnablePosDyList = Lists.newArrayListWithExpectedSize(16);
        // 拆分已生效待生效队列
        for (DynamicObject dyObj : positionDys) {
            String enable = dyObj.getString("enable");
            if (HRStringUtils.equals("1", enable)) {
                enablePosDyList.add(dyObj);
            } else if (HRStringUtils.equals("2", enable)) {
                toEnablePosDyList.add(dyObj);
            }
        }
        Map<Long, DynamicObject> enableAlreadys =
            Maps.newHashMapWithExpectedSize(enablePosDyList.size());

        // 处理待生效队列
        buildWaitEnablePositions(toEnablePosDyList, changeOrgMap);

        // 批量复制已生效队列
        buildEnablePositionDy(enablePosDyList, changeOrgMap, enableAlreadys);

        // 处理上级岗位为新复制岗位的关系
        buildParentPosition(enableAlreadys);

        // 批量重置已生效队列旧岗位（失效这个岗位）
        buildOldPosition(enablePosDyList, changeOrgMap);

        // 批量保存
        savePosition(toEnablePosDyList, enablePosDyList, model);

        // Old position id to new position copy; empty, not null, when every loaded position was
        // waiting.
        return enableAlreadys;
    }

    /**
     * 抽象工作角色的划转事件， 提供给外部调用
     * 
     * @param model 工作角色数据模型
     * @param params 划转参数
     * @return Pair<已生效的旧工作角色, Map<旧工作角色Id, 新工作角色动态对象>>
     */
    public static Pair<List<DynamicObject>, Map<Long, DynamicObject>> handleWorkRolesCrossCom(
        WorkRolesPageInfoModel model, OrgMoveParamModel... params) {
        // sql数据准备
        List<Long> orgIds = Arrays.asList(params).stream().map(OrgMoveParamModel::getSourceId)
            .collect(Collectors.toList());

        // 计算层级关系
        List<OrgMoveParamModel> sortOrgs = sortAdminOrgs(orgIds, params);

        // 查询工作角色
        Map<String, List<DynamicObject>> workRolesByAdminOrg =
            getWorkRolesByAdminOrg(orgIds, model.getWorkRolesPageNumber(),
                model.getRelationPageNumber());

        // getWorkRolesByAdminOrg returns null only when the load itself yields no array; an empty
        // map is caught by the size check.
        if (workRolesByAdminOrg == null || workRolesByAdminOrg.size() == 0) {
            return null;
        }
        List<DynamicObject> enableRoles = workRolesByAdminOrg.get(ENABLED_ROLES);
        List<DynamicObject> unusingRoles = workRolesByAdminOrg.get(UNUSING_ROLES);

        if (CollectionUtils.isEmpty(enableRoles)) {
            return null;
        }
        // key值= 原架构id， value = 下面所有的已生效的工作角色
        Map<Long, List<DynamicObject>> rolesGroupByOrg = enableRoles.stream()
            .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        // key值= 原架构id， value = 下面所有的未启始化的工作角色
        Map<Long, List<DynamicObject>> rolesGroupByOrgUnusing = null;
        if (CollectionUtils.isNotEmpty(unusingRoles)) {
            rolesGroupByOrgUnusing = unusingRoles.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        }
        // 已经创建或修改的工作角色队列
        Map<Long, DynamicObject> enableAlreadys =
            Maps.newHashMapWithExpectedSize(enableRoles.size());

        // 未启始化的工作角色的队列
        List<DynamicObject> unusingAlreadys = Lists.newArrayListWithCapacity(16);

        // 主角色
        Map<Long, DynamicObject> mainRoles = Maps.newHashMapWithExpectedSize(params.length);
        // 生成id
        long[] ids = ORM.create().genLongIds("hbos_workroles", enableRoles.size());
        // An AtomicInteger is used because the handlers advance the counter from inside lambdas,
        // which cannot reassign a local int.
        AtomicInteger count = new AtomicInteger(0);
        for (OrgMoveParamModel param : sortOrgs) {
            List<DynamicObject> roles = rolesGroupByOrg.get(param.getSourceId());
            if (CollectionUtils.isEmpty(roles)) {
                continue;
            }
            // 分组
            Map<String, List<DynamicObject>> rolesGroupByType = groupRoles(roles);
            List<DynamicObject> mains = rolesGroupByType.get(MAIN_ROLES);
            List<DynamicObject> sysPres = rolesGroupByType.get(SYSPRE_ROLES);
            List<DynamicObject> normals = rolesGroupByType.get(NORMAL_ROLES);
            // Main roles go first, then system preset and normal roles, because the later two look
            // up their parent's copy in enableAlreadys.
            if (CollectionUtils.isNotEmpty(mains)) {
                handleMainsRoles(mains, param, mainRoles, enableAlreadys,
                    model.getWorkRolesPageNumber(), ids, count);
            }
            if (CollectionUtils.isNotEmpty(sysPres)) {
                handleSysPreRoles(sysPres, param, mainRoles, enableAlreadys, ids, count);
            }
            if (CollectionUtils.isNotEmpty(normals)) {
                handleNormalRoles(normals, param, enableAlreadys, ids, count);
            }
            if (rolesGroupByOrgUnusing != null && CollectionUtils
                .isNotEmpty(rolesGroupByOrgUnusing.get(param.getSourceId()))) {
                /* 处理存量未启用的工作角色 */
                handleUnusingRoles(rolesGroupByOrgUnusing.get(param.getSourceId()), param,
                    unusingAlreadys);
            }
        }
        // 已生效不是主角色或者系统预置角色时 修改parentrole
        handleParentRole(enableAlreadys);
        // 保存与未启用的工作角色更新到正式表
        saveWorkRoles(model, unusingAlreadys, "1");

        // The left list is all enabled roles loaded, including those of orgs that had no matching
        // param.
        return Pair.of(enableRoles, enableAlreadys);
    }

    /**
     * 工作角色公司内划转
     * 
     * @param model 工作角色数据模型
     * @param params 划转参数
     */
    public static void handleWorkRolesInCom(WorkRolesPageInfoModel model,
        OrgMoveParamModel... params) {
        // Collects the default system roles of every source organization so they are saved in one
        // call.
        List<DynamicObject> result = Lists.newArrayListWithCapacity(params.length);
        // sql数据准备
        List<Long> orgIds = Arrays.asList(params).stream().map(OrgMoveParamModel::getSourceId)
            .collect(Collectors.toList());
        // Only roles with template 1010 and the system source type are touched by an in-company
        // move.
        DynamicObject[] defaults = getDefaultByAdminOrg(orgIds);
        LOGGER.info("OrgMovePosAndRoleService.handleWorkRolesInCom() number of default workroles:"
            + defaults.length);
        if (defaults == null || defaults.length == 0) {
            return;
        }
        Map<Long, List<DynamicObject>> rolesGroupByOrg = Arrays.stream(defaults)
            .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        for (OrgMoveParamModel param : params) {
            List<DynamicObject> roles = rolesGroupByOrg.get(param.getSourceId());
            if (CollectionUtils.isEmpty(roles)) {
                continue;
            }
            // Roles stay in their own organization; only the parent role becomes the main role of
            // the param's destination parent, looked up once per role, and the start date becomes
            // the effect date.
            roles.forEach(role -> {
                role.set("parentrole",
                    getMainRoleByOrgId(param.getDestParentId(), model.getWorkRolesPageNumber()));
                role.set("startdate", param.getEffectDate());
                result.add(role);
            });
        }
        // Saved as event type "3" through the shared history save.
        saveWorkRoles(model, result, "3");
    }

    /**
     * 处理汇报关系的角色和岗位
     * 
     * @param roleModel 工作角色数据模型
     * @param newPositionsMap 新岗位map
     * @param newRolesMap 新工作角色map
     */
    private static void handleReportRelation(WorkRolesPageInfoModel roleModel,
        OrgMoveParamModel[] params, Map<Long, DynamicObject> newPositionsMap,
        Map<Long, DynamicObject> newRolesMap) {
        // Same source-id keying as the position step; duplicate source ids make toMap throw.
        List<Long> orgIds = Arrays.asList(params).stream().map(OrgMoveParamModel::getSourceId)
            .collect(Collectors.toList());
        Map<Long, OrgMoveParamModel> changeOrgMap = Arrays.stream(params)
            .collect(Collectors.toMap(OrgMoveParamModel::getSourceId, v -> v));

        // Loads effective and waiting relations of the source orgs, leaving out relations of
        // reporting type 1010.
        DynamicObject[] relations = queryRelationsNotAdminOrg(orgIds, roleModel.getRelationPageNumber());

        if (relations == null || relations.length == 0) {
            return;
        }
        // 拆分已生效待生效队列
        List<DynamicObject> enableRelationList = Lists.newArrayListWithExpectedSize(16);
        List<DynamicObject> toEnableRelationList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dyObj : relations) {
            String enable = dyObj.getString("enable");
            if (HRStringUtils.equals("1", enable)) {
                enableRelationList.add(dyObj);
            } else if (HRStringUtils.equals("2", enable)) {
                toEnableRelationList.add(dyObj);

            }
        }
        Map<Long, DynamicObject> enableAlreadys =
            Maps.newHashMapWithExpectedSize(enableRelationList.size());

        // 待生效：直接修改
        buildWaitEnableRelations(toEnableRelationList, changeOrgMap, newPositionsMap, newRolesMap);
        // 已生效：复制新汇报关系
        copyEnableRelations(enableRelationList, changeOrgMap, newPositionsMap, newRolesMap,
            enableAlreadys);
        // Saves new copies and edited waiting rows with different event types, then writes
        // old-to-new links for the copies only.
        saveRelations(enableAlreadys, toEnableRelationList, roleModel);
        saveRelationRefRed(enableAlreadys);

    }

    private static void copyEnableRelations(List<DynamicObject> enableRelationList,
        Map<Long, OrgMoveParamModel> changeOrgMap, Map<Long, DynamicObject> newPositionsMap,
        Map<Long, DynamicObject> newRolesMap, Map<Long, DynamicObject> enableAlreadys) {
        // Reserves exactly one id per effective relation, consumed in list order by count.
        long[] genLongIds = ORM.create().genLongIds("hbos_reportingrelation", enableRelationList.size());
        int count = 0;
        for (DynamicObject oldDyn : enableRelationList) {
            DynamicObject newDyn = serializeCopy(oldDyn, oldDyn.getDynamicObjectType());
            // The old row's organization is still the source id, so the param lookup succeeds; the
            // copy then moves to the destination.
            OrgMoveParamModel orgMoveParam = changeOrgMap.get(oldDyn.getLong("adminorg.id"));
            // 使用批量生成id
            Long newRelationId = genLongIds[count++];
            newDyn.set("id", newRelationId);
            newDyn.set("adminorg", orgMoveParam.getDestId());
            newDyn.set("enabledate", orgMoveParam.getEffectDate());
            setRelationProp(newDyn, newPositionsMap, newRolesMap);
            // Keyed by the old relation id so saveRelationRefRed can write the old-to-new link.
            enableAlreadys.put(oldDyn.getLong("id"), newDyn);
        }
    }

    private static void setRelationProp(DynamicObject relation,
        Map<Long, DynamicObject> newPositionsMap, Map<Long, DynamicObject> newRolesMap) {
        // Each reference reads 0 when empty; every reference whose target was copied in this move
        // is swapped for the copy, and the rest keep pointing at the old rows.
        long roleId = relation.getLong("role.id");
        long parentRoleId = relation.getLong("parent.id");
        long positionId = relation.getLong("position.id");
        long parentPositionId = relation.getLong("parentposition.id");
        if (roleId != 0 && newRolesMap.get(roleId) != null) {
            relation.set("role", newRolesMap.get(roleId));
        }
        if (parentRoleId != 0 && newRolesMap.get(parentRoleId) != null) {
            relation.set("parent", newRolesMap.get(parentRoleId));
        }
        // newPositionsMap is null when no position was found, hence the extra null checks that the
        // role map does not need.
        if (positionId != 0 && newPositionsMap != null && newPositionsMap.get(positionId) != null) {
            relation.set("position", newPositionsMap.get(positionId));
        }
        if (parentPositionId != 0 && newPositionsMap != null && newPositionsMap.get(parentPositionId) != null) {
            relation.set("parentposition", newPositionsMap.get(parentPositionId));
        }

    }

    private static void buildWaitEnableRelations(List<DynamicObject> toEnableRelationList,
        Map<Long, OrgMoveParamModel> changeOrgMap, Map<Long, DynamicObject> newPositionsMap,
        Map<Long, DynamicObject> newRolesMap) {

        for (DynamicObject dyn : toEnableRelationList) {
            Long orgId = dyn.getLong("adminorg.id");
            // Every loaded relation's organization is one of the source ids, so the param is found
            // for each row.
            OrgMoveParamModel param = changeOrgMap.get(orgId);

            dyn.set("adminorg", param.getDestId());
            dyn.set("enabledate", param.getEffectDate());
            setRelationProp(dyn, newPositionsMap, newRolesMap);
        }
    }

    private static DynamicObject[] queryRelationsNotAdminOrg(List<Long> orgIds,
                                                             String pageNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter orgFilter = new QFilter("adminorg", "in", orgIds);

        // Only effective ("1") and waiting ("2") relations are moved.
        QFilter enableFilter = new QFilter("enable", "in", new String[] {"1", "2"});
        // 汇报关系的汇报关系类型不是行政的关系
        QFilter reportTypeFilter = new QFilter("reportingtype",
            "!=", "1010");

        return serviceHelper.loadDynamicObjectArray(orgFilter, enableFilter, reportTypeFilter);
    }

    private static void saveRelations(Map<Long, DynamicObject> enableAlreadys,
        List<DynamicObject> toEnableRelationList, WorkRolesPageInfoModel roleModel) {
        // Values of the old-to-new map are the new relation rows to insert.
        ArrayList<DynamicObject> newRelations = new ArrayList<>(enableAlreadys.values());
        if (CollectionUtils.isNotEmpty(newRelations)) {
            // New copies go through history and red-flush saves with type "2".
            ReportRelationServiceHelper.saveReportRelHis(newRelations, "2",
                    roleModel.getRelationEventPageKey(), roleModel.getRelationHisPageKey(),
                    roleModel.getRelationHandlderName(), roleModel.getRelationSaveSourceApp());
            ReportRelationServiceHelper.saveRelaitionRed("2",
                list2Array(newRelations), roleModel.getRelationPageNumber());
        }
        if (CollectionUtils.isNotEmpty(toEnableRelationList)) {
            // Waiting relations already exist and are updated with type "3".
            ReportRelationServiceHelper.updateReportRelHis(toEnableRelationList,
                "3", roleModel.getRelationEventPageKey(),
                roleModel.getRelationHisPageKey(), roleModel.getRelationHandlderName(),
                roleModel.getRelationSaveSourceApp());
            ReportRelationServiceHelper.saveRelaitionRed("3",
                list2Array(toEnableRelationList), roleModel.getRelationPageNumber());
        }
    }

    /**
     * 保存新旧汇报关系关联关系红冲
     * 
     * @param enableAlreadys 新旧汇报关系Map
     */
    private static void saveRelationRefRed(Map<Long, DynamicObject> enableAlreadys) {
        if (enableAlreadys != null && enableAlreadys.size() > 0) {
            List<DynamicObject> relationRefredList =
                Lists.newArrayListWithCapacity(enableAlreadys.size());
            HRBaseServiceHelper relationRefredHelper =
                new HRBaseServiceHelper("hbos_reportrelrefred");
            DynamicObject refredDy = relationRefredHelper.generateEmptyDynamicObject();
            // The user id is read once and reused for every link row.
            String userId = RequestContext.get().getUserId();
            enableAlreadys.forEach((oldId, newPo) -> {
                // A fresh row of the link entity's type is built per entry; the empty object only
                // supplies that type.
                DynamicObject relationRefredDy = new DynamicObject(refredDy.getDynamicObjectType());
                relationRefredDy.set("creator", userId);
                relationRefredDy.set("createtime", new Date());
                relationRefredDy.set("modifier", userId);
                relationRefredDy.set("modifytime", new Date());
                relationRefredDy.set("newrelation", newPo.getLong("id"));
                relationRefredDy.set("oldrelation", oldId);
                // The link starts on the new relation's enable date, which is the move's effect
                // date.
                relationRefredDy.set("startdate", newPo.get("enabledate"));

                relationRefredList.add(relationRefredDy);
            });
            relationRefredHelper.save(list2Array(relationRefredList));

        }
    }

    private static void savePosition(List<DynamicObject> toEnablePosDyList,
        List<DynamicObject> enablePosDyList, PositionPageInfoModel model) {

        // Callers may pass no page model; a default one is then loaded.
        if (model == null) {
            model = PositionModelService.getPositionPageInfo();
        }

        if (!CollectionUtils.isEmpty(toEnablePosDyList)) {
            // Waiting positions already carry the destination organization and effect date.
            PositionServiceHelper.updatePositionHis(toEnablePosDyList, "3",
                model);
            LOGGER.info(
                "OrgMovePositionsService.handlePositionCrossCom() modify the number of posts to be activated:"
                    + toEnablePosDyList.size());
        }

        if (!CollectionUtils.isEmpty(enablePosDyList)) {

            // 校验是否有分配人员
            Map<Long, List<DynamicObject>> persons =
                getPersonByPosition(enablePosDyList.stream().map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList()));
            // Old effective positions already have enable "0" from buildOldPosition; only those
            // with no assignee in business status "1" are passed to the disable save.
            DynamicObject[] disables = enablePosDyList.stream().filter(dy -> {
                boolean positionExistPerson = isExistPerson(dy, persons);
                return !positionExistPerson;
            }).toArray(DynamicObject[]::new);

            // 无人员的岗位置为禁用
            PositionServiceHelper.disablePositionHis(disables, "7",
                model);

            LOGGER.info(
                "OrgMovePositionsService.handlePositionCrossCom() disable the number of enabled positions:"
                    + disables.length);
        }

    }

    /**
     * 保存新旧岗位关联关系红冲
     * 
     * @param enableAlreadys 新旧岗位Map
     */
    private static void savePositionRefRed(Map<Long, DynamicObject> enableAlreadys) {
        // Skipped when there are no copied positions, including the null map from an empty query.
        if (enableAlreadys != null && enableAlreadys.size() > 0) {
            List<DynamicObject> positionRefredList =
                Lists.newArrayListWithCapacity(enableAlreadys.size());
            HRBaseServiceHelper positionRefredHelper =
                new HRBaseServiceHelper("hbos_positionrefred");
            DynamicObject refredDy = positionRefredHelper.generateEmptyDynamicObject();
            enableAlreadys.forEach((oldId, newPo) -> {
                DynamicObject positionRefredDy =
                    new DynamicObject(refredDy.getDynamicObjectType());
                positionRefredDy.set("creator", RequestContext.get().getUserId());
                positionRefredDy.set("createtime", new Date());
                positionRefredDy.set("modifier", RequestContext.get().getUserId());
                positionRefredDy.set("modifytime", new Date());
                positionRefredDy.set("newposition", newPo.getLong("id"));
                positionRefredDy.set("oldposition", oldId);
                // The link's start date is the copy's effdt, the move's effect date.
                positionRefredDy.set("startdate", newPo.get("effdt"));

                positionRefredList.add(positionRefredDy);
            });
            positionRefredHelper.save(list2Array(positionRefredList));

        }
    }

    private static void buildWaitEnablePositions(List<DynamicObject> toEnablePosDyList,
        Map<Long, OrgMoveParamModel> changeOrgMap) {

        for (DynamicObject dyn : toEnablePosDyList) {
            Long posOrgId = dyn.getLong("adminorg.id");
            OrgMoveParamModel param = changeOrgMap.get(posOrgId);
            // The destination organization object supplies the company, so positions take the
            // destination's company when crossing companies.
            DynamicObject dest = param.getDest();

            dyn.set("adminorg", param.getDestId());
            dyn.set("effdt", param.getEffectDate());
            dyn.set("company", dest.get("company"));
        }
    }

    private static void buildEnablePositionDy(List<DynamicObject> enablePosDyList,
        Map<Long, OrgMoveParamModel> changeOrgMap, Map<Long, DynamicObject> enableAlreadys) {

        // One id per effective position, consumed in list order.
        long[] genLongIds = ORM.create().genLongIds("hbos_position", enablePosDyList.size());
        int count = 0;

        for (DynamicObject oldDyn : enablePosDyList) {
            DynamicObject newDyn = serializeCopy(oldDyn, oldDyn.getDynamicObjectType());

            OrgMoveParamModel orgMoveParam = changeOrgMap.get(oldDyn.getLong("adminorg.id"));
            // 使用批量生成id
            Long newPositionId = genLongIds[count++];
            newDyn.set("id", newPositionId);
            newDyn.set("adminorg", orgMoveParam.getDestId());
            // The copy's number is the old number followed by the formatted effect date, so old
            // and new numbers differ.
            newDyn.set("number",
                oldDyn.getString("number") + HRDateTimeUtils.formatDate(orgMoveParam.getEffectDate()));
            newDyn.set("effdt", orgMoveParam.getEffectDate());
            newDyn.set("company", orgMoveParam.getDest().get("company"));

            enableAlreadys.put(oldDyn.getLong("id"), newDyn);

        }
    }

    private static void buildParentPosition(Map<Long, DynamicObject> enableAlreadys) {
        if (enableAlreadys.size() > 0) {
            enableAlreadys.forEach((k, newPo) -> {
                long parentId = newPo.getLong("parent.id");
                // A parent that was also copied in this move is swapped for its copy; a parent
                // outside the move, or id 0, finds nothing and is kept.
                DynamicObject newParent = enableAlreadys.get(parentId);
                if (newParent != null) {
                    newPo.set("parent", newParent);
                }
            });
        }
    }

    private static void buildOldPosition(List<DynamicObject> oldPositionList,
        Map<Long, OrgMoveParamModel> changeOrgMap) {
        for (DynamicObject dyn : oldPositionList) {
            // Old effective positions become enable "0" with the effect date as their effdt; rows
            // with assignees keep these in-memory changes but are not saved by savePosition.
            dyn.set("enable", "0");
            dyn.set("effdt", changeOrgMap.get(dyn.getLong("adminorg.id")).getEffectDate());
        }
    }

    private static DynamicObject[] queryOldOrgPosition(List<Long> adminOrgIdList,
        String pageNumber) {
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper(pageNumber);
        QFilter adminOrgFilter = new QFilter("adminorg.id", "in", adminOrgIdList);
        QFilter enableFilter = new QFilter("enable", "in", new String[] {"1", "2"});
        return positionHelper.loadDynamicObjectArray(adminOrgFilter, enableFilter);
    }

    /**
     * Result is empty rather than null when no position has an assignee, so isExistPerson can call
     * get safely.
     */
    private static Map<Long, List<DynamicObject>> getPersonByPosition(List<Long> positionIds) {
        Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_positionemplist");
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter positionFilter = new QFilter("position.id", "in", positionIds);
        // Only assignments with business status "1" count as having a person.
        DynamicObjectCollection personColl = serviceHelper.queryOriginalCollection("person.id,position.id",
            statusFilter, positionFilter);
        if (personColl != null && personColl.size() > 0) {
            result = personColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("position.id")));
        }
        return result;

    }

    private static boolean isExistPerson(DynamicObject dy, Map<Long, List<DynamicObject>> persons) {
        long id = dy.getLong("id");
        // True only when the position id has at least one assignment row.
        if (persons.get(id) != null && persons.get(id).size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void handleMainsRoles(List<DynamicObject> roles, OrgMoveParamModel param,
        Map<Long, DynamicObject> mainRoles, Map<Long, DynamicObject> enableAlreadys,
        String pageNumber, long[] ids, AtomicInteger count) {
        roles.forEach(role -> {
            DynamicObject newRole =
                getNewRole(role, param.getEffectDate(), param.getDestId(), ids[count.getAndAdd(1)]);
            DynamicObject parentMainRole = null;
            // A top move looks up the stored main role of the destination parent; otherwise the
            // parent's main role must have been copied earlier in this loop, and the result is
            // null if it was not.
            if (param.isTopChange()) {
                parentMainRole = getMainRoleByOrgId(param.getDestParentId(), pageNumber);
            } else {
                parentMainRole = mainRoles.get(param.getDestParentId());
            }
            newRole.set("parentrole", parentMainRole);
            if (role.getBoolean("mainpeoincharge")) {
                // 原是否主层级角色 <A公司集团， B公司集团> ---> <B公司集团>
                // 目标是否主层级角色 <A公司下游， B公司集团> <A公司下游， B公司集团> ---> <A公司集团， B公司集团>
                // 两种情况
                // '非往上划转' <新公司id，新公司集团主角色> 覆盖 <B公司id，B公司集团主角色>
                // '往上划转' <新公司id，新公司集团主角色> 创建 <B公司id，B公司集团主角色>
                mainRoles.put(param.getDestId(), newRole);
            }
            enableAlreadys.put(role.getLong("id"), newRole);
        });
    }

    /**
     * System preset roles take the copy of their parent role, or null when that parent has no copy
     * yet.
     */
    private static void handleSysPreRoles(List<DynamicObject> roles, OrgMoveParamModel param,
        Map<Long, DynamicObject> mainRoles, Map<Long, DynamicObject> enableAlreadys, long[] ids,
        AtomicInteger count) {
        roles.forEach(role -> {
            DynamicObject newRole =
                getNewRole(role, param.getEffectDate(), param.getDestId(), ids[count.getAndAdd(1)]);
            newRole.set("parentrole", enableAlreadys.get(role.get("parentrole.id")));
            enableAlreadys.put(role.getLong("id"), newRole);
        });

    }

    private static void handleNormalRoles(List<DynamicObject> roles, OrgMoveParamModel param,
        Map<Long, DynamicObject> enableAlreadys, long[] ids, AtomicInteger count) {
        roles.forEach(role -> {
            DynamicObject newRole =
                getNewRole(role, param.getEffectDate(), param.getDestId(), ids[count.getAndAdd(1)]);
            // parentrole here is the relation's parent set in getWorkRolesByAdminOrg; it is
            // replaced only when that parent already has a copy, otherwise the old parent is kept
            // until handleParentRole.
            DynamicObject parentRole = role.getDynamicObject("parentrole");
            if (parentRole != null && enableAlreadys.get(parentRole.get("id")) != null) {
                newRole.set("parentrole", enableAlreadys.get(parentRole.get("id")));
            }
            enableAlreadys.put(role.getLong("id"), newRole);
        });

    }

    /**
     * 直接更改未启用的工作角色的 组织 和生效日期
     *
     * @param roles 未启用的工作角色
     * @param param 移动组织对象
     */
    private static void handleUnusingRoles(List<DynamicObject> roles, OrgMoveParamModel param,
        List<DynamicObject> unusingAlreadys) {
        // Waiting roles are moved in place: new organization and start date, with no copy and no
        // new id.
        roles.forEach(role -> {
            role.set("adminorg", param.getDestId());
            role.set("startdate", param.getEffectDate());
            unusingAlreadys.add(role);
        });
    }

    /**
     * 获取需要移动的管理组织的相关工作角色 ，并将已生效的正常工作和系统预置角色 ，未启用的工作角色 ，其他工作角色分组返回
     * 
     * @param orgIds 管理组织id队列
     * @return Map<工作角色分组， 工作角色集合>
     */
    private static Map<String, List<DynamicObject>> getWorkRolesByAdminOrg(List<Long> orgIds,
        String pageNumber, String relationPageNumber) {
        QFilter adminOrgFilter = new QFilter("adminorg", "in", orgIds);
        HRBaseServiceHelper relationHelper = new HRBaseServiceHelper(relationPageNumber);
        // Reporting relations of the source orgs supply each role's parent role.
        DynamicObject[] relations = relationHelper.query("id,role,parent", adminOrgFilter);
        Map<Long, DynamicObject> relationsMap = Maps.newHashMapWithExpectedSize(16);
        if (relations != null && relations.length > 0) {
            // When a role has several relations, the first one returned wins. The merge function
            // keeps it so that toMap does not throw on duplicate keys. Relations without a parent
            // (a top role) are left out, since toMap takes no null value; such roles get none.
            relationsMap = Arrays.stream(relations).filter(re -> re.getDynamicObject("parent") != null).collect(Collectors.toMap(
                re -> re.getLong("role.id"), re -> re.getDynamicObject("parent"), (re1, re2) -> {
                    return re1;
                }));
        }

        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(pageNumber);
        // Loads every role of the source orgs regardless of state; the grouping below sorts them.
        DynamicObject[] dys = roleHelper.loadDynamicObjectArray(adminOrgFilter);
        if (dys != null) {
            for (int i = 0; i < dys.length; i++) {
                DynamicObject role = dys[i];
                // 以汇报关系的上级角色作为父角色
                role.set("parentrole", relationsMap.get(role.getLong("id")));
            }
            // Enabled wins over the other groups, so a system-sourced role counts as enabled
            // whatever its enable value; only non-system roles with enable "2" are treated as
            // waiting.
            return Arrays.stream(dys).collect(Collectors.groupingBy(role -> {
                if (filterWorkRoles(role)) {
                    return ENABLED_ROLES;
                } else if ("2".equals(role.getString("enable"))) {
                    return UNUSING_ROLES;
                } else {
                    return DISABLED_ROLES;
                }
            }));

        }
        // Null only when the load returned no array; an empty array yields an empty map.
        return null;
    }

    /**
     * 查询存量数据 默认，管理组织在orgIds内的工作角色队列
     * 
     * @param orgIds 管理组织id队列
     * @return 默认，管理组织在orgIds内的工作角色队列
     */
    private static DynamicObject[] getDefaultByAdminOrg(List<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        QFilter adminOrgFilter = new QFilter("adminorg", "in", orgIds);
        // Restricted to template 1010 and the system source type, the roles handleWorkRolesInCom
        // reparents.
        QFilter roleFilter = new QFilter("roletemple", "=", 1010L);
        QFilter typeFilter = new QFilter("rolesourcetype", "=", WorkRolesConstants.ROLES_SOURCE_TYPE_SYS);

        return serviceHelper.loadDynamicObjectArray(adminOrgFilter, roleFilter, typeFilter);

    }

    private static DynamicObject[] getAdminStruct(List<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        QFilter adminOrgFilter = new QFilter("adminorg", "in", orgIds);
        // Results are ordered by long number, which sortAdminOrgs relies on when keeping the first
        // row per organization.
        return serviceHelper.query("adminorg.id,longnumber", adminOrgFilter,
            "longnumber");
    }

    /**
     * 将入参工作角色分组 正常工作角色队列、系统预置工作角色队列、主角色
     * 
     * @param roles 工作角色队列
     * @return Map<工作角色分组，工作角色队列>
     */
    private static Map<String, List<DynamicObject>> groupRoles(List<DynamicObject> roles) {
        return roles.stream().collect(Collectors.groupingBy((role) -> {
            // A role that is both main and system preset goes to MAIN_ROLES, since the main test
            // is checked first.
            if (("1010".equals(role.getString("roletemple.id"))
                && "1010".equals(role.getString("roletype.id"))) || role.getBoolean("mainpeoincharge")) {
                return MAIN_ROLES;
            } else if (WorkRolesConstants.ROLES_SOURCE_TYPE_SYS.equals(role.getString("rolesourcetype.id"))) {
                return SYSPRE_ROLES;
            } else {
                return NORMAL_ROLES;
            }
        }));
    }

    /**
     *
     * @param orgId 管理组织id
     * @return 查询管理组织为orgId的主角色
     */
    private static DynamicObject getMainRoleByOrgId(long orgId, String pageNumber) {
        return WorkRoleServiceHelper.getMainChargeRoleByOrgId(orgId, pageNumber);
    }

    /**
     * 主角色和预置角色不改动 将新角色的父角色更改为上级角色的对应的新角色
     * 
     * @param alreadys 新旧角色map
     */
    private static void handleParentRole(Map<Long, DynamicObject> alreadys) {

        // Main and system preset roles keep the parent set when they were copied; any other new
        // role whose parent was also copied is pointed at that copy.
        alreadys.forEach((k, newRole) -> {
            DynamicObject parentRole = newRole.getDynamicObject("parentrole");
            if (parentRole != null && alreadys.get(parentRole.get("id")) != null
                && !isMainOrSys(newRole)) {
                newRole.set("parentrole", alreadys.get(parentRole.get("id")));
            }
        });

    }

    /**
     * 旧角色转换为新角色
     * 
     * @param role 旧角色
     * @param effectDate 生效日期
     * @param destId 目标管理组织id
     * @return 新角色动态对象
     */
    private static DynamicObject getNewRole(DynamicObject role, Date effectDate, long destId,
        long newRoleId) {

        // Copies the role wholesale, then overrides id, number, organization and start date; the
        // number gets the formatted effect date appended, as positions do.
        String dateStr = HRDateTimeUtils.formatDate(effectDate);
        DynamicObject newRole = serializeCopy(role, role.getDynamicObjectType());
        newRole.set("id", newRoleId);
        newRole.set("number", role.getString("number") + dateStr);
        newRole.set("adminorg", destId);
        newRole.set("startdate", effectDate);

        return newRole;
    }

    private static List<OrgMoveParamModel> sortAdminOrgs(List<Long> orgIds,
        OrgMoveParamModel... params) {
        // The rows come back sorted by longnumber. If an organization has several rows the
        // first one wins, and an organization with no row gets a null long number.
        DynamicObject[] adminStruct = getAdminStruct(orgIds);
        Map<Long, String> adminStructMap =
            Arrays.stream(adminStruct).collect(Collectors.toMap(
                struct -> struct.getLong("adminorg.id"),
                struct -> struct.getString("longnumber"), (k1, k2) -> {
                    return k1;
                }));
        // Stores the long number on each caller-supplied param, so calLevel can use it during the
        // sort below.
        Arrays.stream(params).forEach(
            param -> param.setSourceLongNumber(adminStructMap.get(param.getSourceId())));
        // Returns a new list sorted ascending by calLevel; the params array itself keeps its
        // order.
        return Arrays.asList(params).stream().sorted(Comparator.comparing(OrgMoveParamModel::calLevel))
            .collect(Collectors.toList());
    }

    private static boolean isMainOrSys(DynamicObject newRole) {
        // Unlike groupRoles, this test does not treat template and type 1010 as main, so such a
        // role without mainpeoincharge can still be reparented by handleParentRole.
        return newRole.getBoolean("mainpeoincharge")
            || WorkRolesConstants.ROLES_SOURCE_TYPE_SYS.equals(newRole.getString("rolesourcetype.id"));
    }

    private static boolean filterWorkRoles(DynamicObject role) {
        // Enabled means enable "1", or any system-sourced role regardless of enable.
        return "1".equals(role.getString("enable"))
            || WorkRolesConstants.ROLES_SOURCE_TYPE_SYS.equals(role.getString("rolesourcetype.id"));
    }

    /**
     * 处理存量角色， 将其置为离任状态， 处理存量汇报关系，将对应角色置为离任
     * 
     * @param oldRoles 存量角色数组
     * @param model 工作角色实体数据模型
     */
    private static void disableWorkrolesAndRelations(List<DynamicObject> oldRoles,
        OrgMoveParamModel[] params, WorkRolesPageInfoModel model) {

        if (CollectionUtils.isNotEmpty(oldRoles)) {
            Map<Long, OrgMoveParamModel> orgParams = Arrays.stream(params)
                .collect(Collectors.toMap(OrgMoveParamModel::getSourceId, v -> v));
            List<DynamicObject> tempRoles = Lists.newArrayListWithCapacity(oldRoles.size());
            oldRoles.stream().forEach(role -> {
                // Roles already at enable "0" are skipped; the rest get the effect date of their
                // source organization and enable "0".
                if (!"0".equals(role.getString("enable"))) {
                    role.set("startdate",
                        orgParams.get(role.getLong("adminorg.id")).getEffectDate());
                    role.set("enable", "0");
                    tempRoles.add(role);
                }
            });
            // Saved with event type "6"; the call is made even when every role was skipped.
            WorkRoleServiceHelper.saveWorkRolesHisComm("6", model,
                list2Array(tempRoles));
            LOGGER.info(
                "OrgMovePositionsService.handleWorkRolesCrossCom() disable the number of enabled workroles:"
                    + tempRoles.size());
        }
    }

    /**
     * 保存更改的工作角色到工作角色正式表中、工作角色调整事件单及其历史表中
     * 
     * @param model 工作角色数据模型
     * @param roles 新工作角色队列
     * @param opType 操作类型
     */
    private static void saveWorkRoles(WorkRolesPageInfoModel model, List<DynamicObject> roles,
        String opType) {
        // Nothing is saved for an empty list.
        if (CollectionUtils.isNotEmpty(roles)) {
            WorkRoleServiceHelper.saveWorkRolesHisComm(opType, model, list2Array(roles));
        }
    }

    /**
     * 保存需要新增的角色到正式表、历史表和单据表中， 然后据此新增新岗位对应的汇报关系，汇报关系分割逻辑在此完成
     * 
     * @param roleModel 工作角色数据模型
     * @param newRolesMap 新角色map
     * @param opTypeAdd 历史表的记录类型
     */
    private static void saveWorkRoles(WorkRolesPageInfoModel roleModel,
        Map<Long, DynamicObject> newRolesMap, String opTypeAdd) {
        if (newRolesMap != null && newRolesMap.size() > 0) {
            WorkRolesHisService hisService = new WorkRolesHisService();
            // Stores the copied roles with change type "2" before any relation is created for
            // them.
            hisService.saveChange("2", roleModel,
                list2Array(new ArrayList<>(newRolesMap.values())));
            Map<Long, DynamicObject> enableAlreadys =
                Maps.newHashMapWithExpectedSize(newRolesMap.size());
            // Builds and saves new relations for the copied roles, filling enableAlreadys with old
            // relation id to new relation.
            createNewReportingRelations(roleModel, newRolesMap, enableAlreadys);
            saveRelationRefRed(enableAlreadys);
        }

    }

    /**
     * 创建新角色对应的新汇报关系
     * 
     * @param roleModel 工作角色实体数据模型
     * @param newRolesMap 新角色队列
     */
    private static void createNewReportingRelations(WorkRolesPageInfoModel roleModel,
        Map<Long, DynamicObject> newRolesMap, Map<Long, DynamicObject> enableAlreadys) {

        // Relations are fetched by old role id, so each copy inherits its old role's relation.
        Map<Long, List<DynamicObject>> repRelsByRoleIds = WorkRoleServiceHelper.getRepRelsByRoleIdAndEnable(
            new ArrayList<>(newRolesMap.keySet()), roleModel.getRelationPageNumber());
        List<Pair<DynamicObject, DynamicObject>> modifyList = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> newList = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<Long, DynamicObject> entry : newRolesMap.entrySet()) {
            Long oldRoleId = entry.getKey();
            DynamicObject newRole = entry.getValue();
            DynamicObject parentRole = newRole.getDynamicObject("parentrole");
            // A new role without a parent gets no relation at all.
            if (parentRole == null) {
                continue;
            }

            List<DynamicObject> relations = repRelsByRoleIds.get(oldRoleId);

            // 查找同样生效失效的汇报关系，作为旧汇报关系， 不存在时取集合中第一个
            DynamicObject oldReportRelation = null;
            // Prefers a relation whose enable matches the new role's; for example, a new role with
            // enable "1" and relations in states "2" and "1" picks the "1" one, and if none
            // matches, the first is used.
            if (relations != null) {
                for (DynamicObject dy : relations) {
                    if (HRStringUtils.equals(newRole.getString("enable"),
                        dy.getString("enable"))) {
                        oldReportRelation = dy;
                        break;
                    }
                }
                if (oldReportRelation == null) {
                    oldReportRelation = relations.get(0);
                }
            }

            // 新角色已生效而旧汇报关系待生效时修改旧汇报关系，否则复制新汇报关系
            if (oldReportRelation != null) {
                // An effective new role whose old relation is still waiting gets that waiting
                // relation edited instead of copied, via a copy of the role marked enable "2".
                if ("1".equals(newRole.getString("enable"))
                    && "2".equals(oldReportRelation.getString("enable"))) {
                    DynamicObject roleCopy = serializeCopy(newRole, newRole.getDynamicObjectType());
                    roleCopy.set("enable", "2");
                    modifyList.add(Pair.of(roleCopy, oldReportRelation));
                } else {
                    // Otherwise a new relation is cloned from the old one and re-pointed at the
                    // new role, its organization and its parent role's organization.
                    long orgId = HistoryEntityUtils.getDynamicObjectFieldId(newRole, "adminorg");
                    long parentOrgId = WorkRoleServiceHelper.getParentOrgId(parentRole);
                    DynamicObject reportRel = new DynamicObject(MetadataServiceHelper
                        .getDataEntityType(roleModel.getRelationPageNumber()));
                    HRDynamicObjectUtils.copy(oldReportRelation, reportRel);
                    reportRel.set("role", newRole.getLong("id"));
                    reportRel.set("adminorg", orgId);
                    // Falls back to the current time when the role has no start date.
                    reportRel.set("enabledate", newRole.get("startdate") == null ? new Date()
                        : newRole.get("startdate"));
                    reportRel.set("parent", parentRole.getLong("id"));
                    reportRel.set("parentadmin", parentOrgId);
                    reportRel.set("position", newRole.getLong("position.id")); // 岗位

                    // 生成id
                    reportRel.set("id", getRelationId(roleModel.getRelationPageNumber()));
                    newList.add(reportRel);
                    // Only cloned relations get link rows; edited waiting relations do not.
                    enableAlreadys.put(oldReportRelation.getLong("id"), reportRel);
                }
            }
        }
        // 修改汇报关系
        WorkRoleServiceHelper.modifyReportingRelations(modifyList, "1",
            roleModel);
        // 保存新复制的汇报关系
        ReportRelationServiceHelper.saveReportRelHis(newList, "2",
            roleModel.getRelationEventPageKey(), roleModel.getRelationHisPageKey(),
            roleModel.getRelationHandlderName(), roleModel.getRelationSaveSourceApp());
        ReportRelationServiceHelper.saveRelaitionRed("2",
            list2Array(newList), roleModel.getRelationPageNumber());

    }

    /**
     * 生成汇报关系id
     * 
     * @param pageId 页面编码
     * @return 汇报关系id
     */
    private static long getRelationId(String pageId) {
        // Generates one id for the entity named by the relation page number.
        return ORM.create().genLongId(pageId);
    }

    /**
     * 新旧工作角色的关联关系的记录的保存
     * 
     * @param enableAlreadys 新旧工作角色
     */
    private static void saveWorkRoleRefRed(Map<Long, DynamicObject> enableAlreadys) {
        if (enableAlreadys != null && enableAlreadys.size() > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workrolesrefred");
            List<DynamicObject> records = Lists.newArrayListWithCapacity(enableAlreadys.size());
            DynamicObject empty = serviceHelper.generateEmptyDynamicObject();
            enableAlreadys.forEach((oldRole, newRole) -> {
                DynamicObject red = new DynamicObject(empty.getDynamicObjectType());
                red.set("creator", RequestContext.get().getUserId());
                red.set("createtime", new Date());
                red.set("modifier", RequestContext.get().getUserId());
                red.set("modifytime", new Date());
                // The link row starts on the new role's start date, the move's effect date.
                red.set("startdate", newRole.getDate("startdate"));
                red.set("newrole", newRole.get("id"));
                red.set("oldrole", oldRole);
                records.add(red);
            });

            serviceHelper.save(list2Array(records));

        }
    }

    public static DynamicObject serializeCopy(DynamicObject from, DynamicObjectType type) {
        // A JSON round trip through the entity type gives a detached copy, so later set calls on
        // the copy leave the source row unchanged; the id is copied too, which is why every caller
        // assigns a new one.
        String json = DynamicObjectSerializeUtil.serialize(new Object[] {from}, type);
        Object[] result = DynamicObjectSerializeUtil.deserialize(json, type);
        return (DynamicObject) result[0];
    }

    public static DynamicObject[] list2Array(List<DynamicObject> list) {
        // Returns a new array in list order.
        return list.stream().toArray(DynamicObject[]::new);
    }
}
