/*
 * Reads and maintains work roles and the reporting relations that tie each role to a parent role,
 * using HRBaseServiceHelper queries on the role, position, admin-org and reporting-relation
 * entities. Relation writes go through ReportRelationServiceHelper timeline calls (save, change,
 * update, enable, disable, delete), mostly paired with a red-dot save keyed by a code string,
 * while role history goes through WorkRolesHisService. saveWorkRolesHisComm is the dispatcher: for
 * a role op code it records role history first and then adjusts relations, either through
 * genReportingRelation, which sorts each role into create, modify or clear lists, or through the
 * bulk enable, disable and delete paths. Entity and handler keys for these calls come from a
 * WorkRolesPageInfoModel, and getDefaultModel supplies one shared static instance holding fixed
 * keys.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.WorkRolesHisService;
import kd.hrmp.hbos.business.service.reportrelation.ReportRelationServiceHelper;
import kd.hrmp.hbos.common.constants.WorkRolesConstants;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import com.google.common.collect.Sets;

/**
 * @Description: 工作角色的工具类（使用静态方法）
 */
public class WorkRoleServiceHelper {

    /**
     * Shared instance handed out by getDefaultModel; it is created lazily and its properties are
     * written again on every getDefaultModel call.
     */
    private static WorkRolesPageInfoModel defaultModel;

    /**
     * Goes through the admin org in two steps, role to org and then org to main-charge role, so
     * the result can be a different role from roleId, namely the main person in charge of that
     * role's org.
     */
    public static DynamicObject getMainChargeRoleByRoleId(Long roleId, Long orgId, String pageNumber) {
        // If orgId is null or 0, the org is read from the role. If the role has no org, that lookup
        // yields 0 and the method returns null.
        if (orgId == null || orgId == 0) {
            orgId = getOrgIdByRoleId(roleId);
        }
        return getMainChargeRoleByOrgId(orgId, pageNumber);
    }

    /**
     * Same two-step lookup as the overload above, but the main-charge role is read from the fixed
     * hbos_workroles entity instead of a caller-given page number.
     */
    @Deprecated
    public static DynamicObject getMainChargeRoleByRoleId(Long roleId) {
        Long orgId = getOrgIdByRoleId(roleId);
        return getMainChargeRoleByOrgId(orgId);
    }

    /**
     * Loads full objects rather than selected fields, so every property of the entity named by
     * pageNumber is available on the result; ids with no match are simply absent.
     */
    public static DynamicObject[] getRolesById(List<Long> roleIds, String pageNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter roleFilter = new QFilter("id", "in", roleIds);
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {roleFilter});
    }

    /**
     * 
     * @Description 根据角色ID获取行政组织ID
     * @param roleId 角色ID
     * @return Long 角色所属的行政组织ID
     */
    public static Long getOrgIdByRoleId(Long roleId) {
        // Reads only the adminorg reference of one role; a role id with no row makes the method
        // return 0, which getMainChargeRoleByOrgId treats as "no org" and answers with null.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        String selectFields = "adminorg.id";
        QFilter idFilter = new QFilter("id", QCP.equals, roleId);
        DynamicObject adminOrg = serviceHelper.queryOne(selectFields, new QFilter[] {idFilter});
        if (adminOrg == null) {
            return 0L;
        }
        return adminOrg.getLong("adminorg.id");
    }

    /**
     * Single-row query with a fixed field list; a missing role gives null from queryOne.
     * getParentOrgId uses this to reload a parent role whose adminorg is absent or 0.
     */
    public static DynamicObject getRoleByRoleId(Long roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        String selectFields = "number, name, mainpeoincharge, roletype, createtype, adminorg, enable, position";
        QFilter idFilter = new QFilter("id", QCP.equals, roleId);
        return serviceHelper.queryOne(selectFields, new QFilter[] {idFilter});
    }

    /**
     * Batch form of getRoleByRoleId with the same field list; the array has one entry per found
     * role, and its order follows the query, not roleIds.
     */
    public static DynamicObject[] getRoleByRoleIds(List<Long> roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        String selectFields = "number, name, mainpeoincharge, roletype, createtype, adminorg, enable, position";
        QFilter idFilter = new QFilter("id", QCP.in, roleIds);
        return serviceHelper.query(selectFields, new QFilter[] {idFilter});
    }

    /**
     * 
     * @Description 根据岗位Id获取工作角色Id
     * @param positionId 岗位ID
     * @return
     */
    public static Long getRoleIdByPositionId(Long positionId) {
        // Reads the workrole reference from the position side; a position id that matches nothing
        // yields 0 instead of null, so callers test for 0.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_position");
        String selectFields = "workrole.id";
        QFilter idFilter = new QFilter("id", QCP.equals, positionId);
        DynamicObject position = serviceHelper.queryOne(selectFields, new QFilter[] {idFilter});
        if (Objects.isNull(position))
            return 0L;
        return position.getLong("workrole.id");
    }

    /**
     * 
     * @Description 根据岗位Id获取工作角色Id
     * @param positionIds 岗位ID
     * @return
     */
    public static List<Long> getRoleIdsByPositionIds(List<Long> positionIds) {
        // The list is sized to the query result, so positions that are not found are dropped and
        // the order follows the query rather than positionIds; duplicates among positionIds do not
        // produce extra entries.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_position");
        String selectFields = "workrole.id";
        QFilter idFilter = new QFilter("id", QCP.in, positionIds);
        DynamicObject[] dys = serviceHelper.query(selectFields, new QFilter[] {idFilter});
        List<Long> roleIds = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dyc : dys) {
           roleIds.add(dyc.getLong("workrole.id"));
        }
        return roleIds;
    }

    public static DynamicObject getMainChargeRoleByOrgId(Long orgId, String pageNumber) {
        // A null or 0 org means the role lookup in getOrgIdByRoleId failed, so no query is run.
        if (orgId == null || orgId.equals(0L))
            return null;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter typeFilter = new QFilter("roletype", QCP.equals, WorkRolesConstants.ROLETYPE_CHARGE);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, Boolean.TRUE);
        // All four filters must hold: same org, enable "1", mainpeoincharge true and the charge
        // role type. loadDynamicObject returns a single object, so if several rows match, only one
        // comes back.
        DynamicObject role = serviceHelper.loadDynamicObject(new QFilter[] {orgFilter, enableFilter, mainChargeFilter, typeFilter});
        if (ObjectUtils.isEmpty(role)) {
            return null;
        }
        // 设置负责人的汇报对象
        DynamicObject rel = getRepRelByRoleIdAndEnable(role.getLong("id"), role.getString("enable"), "hbos_reportingrelation");
        // The relation comes from getRepRelByRoleIdAndEnable with the role's enable, which is
        // always "1" here because of the filter; when no enabled relation exists, that helper
        // falls back to the newest relation by enabledate, so parentrole may come from an inactive
        // relation.
        if(rel != null) {
            role.set("parentrole", rel.get("parent"));
        }
        return role;
    }

    @Deprecated
    public static DynamicObject getMainChargeRoleByOrgId(Long orgId) {
        // Same flow as the overload above, with the role entity fixed to hbos_workroles.
        if (orgId == null || orgId.equals(0L))
            return null;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter typeFilter = new QFilter("roletype", QCP.equals, WorkRolesConstants.ROLETYPE_CHARGE);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, Boolean.TRUE);
        DynamicObject role = serviceHelper.loadDynamicObject(new QFilter[] {orgFilter, enableFilter, mainChargeFilter, typeFilter});
        if (ObjectUtils.isEmpty(role)) {
            return null;
        }
        // 设置负责人的汇报对象
        DynamicObject rel = getRepRelByRoleIdAndEnable(role.getLong("id"), role.getString("enable"), "hbos_reportingrelation");
        if(rel != null) {
            role.set("parentrole", rel.get("parent"));
        }
        return role;
    }

    /**
     * Unlike the single-org methods, this batch form does not fill in parentrole from the
     * reporting relation; callers get the main-charge roles exactly as stored.
     */
    public static DynamicObject[] getMainChargeRoleByOrgIds(List<Long> orgIds, String pageNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        QFilter typeFilter = new QFilter("roletype", QCP.equals, WorkRolesConstants.ROLETYPE_CHARGE);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, Boolean.TRUE);
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {orgFilter, enableFilter, mainChargeFilter, typeFilter});
    }

    /**
     * Returns every enabled role of the org whose mainpeoincharge is false, with no role-type
     * filter, so roles of any type are included.
     */
    public static DynamicObject[] getNotMainChargeRoleByOrgId(Long orgId, String pageNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        String selectFields = "name, mainpeoincharge, id, createtype, adminorg";
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, Boolean.FALSE);
        return serviceHelper.query(selectFields, new QFilter[] {orgFilter, enableFilter, mainChargeFilter});
    }

    /**
     * Looks up from the position side: the position whose workrole points at roleId.
     * getDutyPositionByRoleId instead reads the position reference stored on the role itself.
     */
    public static DynamicObject getPositionByRoleId(Long roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_position");
        QFilter roleFilter = new QFilter("workrole", QCP.equals, roleId);
        return serviceHelper.queryOne(new QFilter[] {roleFilter});
    }
    
    /**
     * 
     * @Description 根据角色id获取岗位id
     * @param roleId 角色id
     * @return 岗位id
     */
    public static DynamicObject getDutyPositionByRoleId(Long roleId) {
        // Returns the role row carrying only position.id, not a position object;
        // createNewReportingRelation and modifyReportingRelations read position.id from it to fill
        // parentposition.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        QFilter roleFilter = new QFilter("id", QCP.equals, roleId);
        return serviceHelper.queryOne("position.id", new QFilter[] {roleFilter});
    }
    /**
     * Batch form that returns role id to position id. Collectors.toMap would throw on a repeated
     * key, which cannot happen here because each role row has one id.
     */
    public static Map<Long,Long> getDutyPositionByRoleId(List<Long> roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        QFilter roleFilter = new QFilter("id", QCP.in, roleIds);
        DynamicObject[] positionInfo = serviceHelper.query("position.id", new QFilter[] {roleFilter});
        if(positionInfo != null&&positionInfo.length>0) {
            return Arrays.stream(positionInfo).collect(Collectors.toMap(dy->dy.getLong("id"),
                    dy->dy.getLong("position.id")));
        }
        // With no matching roles an empty, writable map is returned instead of null, so callers
        // can call get without a null check.
        return Maps.newHashMapWithExpectedSize(roleIds.size());
    }

    /**
     * 
     * @Description 为当前角色创建汇报关系
     * @param role 角色
     * @param adminorgId 行政组织id
     * @param enable 是否生效
     */
    public static void createNewReportingRelation(DynamicObject role, Long adminorgId, String enable, WorkRolesPageInfoModel info) {
        // A null role, or a role with no parentrole, ends the method without writing anything, so
        // roles without a parent never get a relation here.
        if (role == null) {
            return;
        }
        // The relation's org comes from adminorg.id, or from adminorg when that reads 0, which
        // covers roles carrying adminorg either as a loaded object or as a plain id.
        DynamicObject parentRole = role.getDynamicObject("parentrole");
        if (parentRole != null) {
            // 汇报关系中 下级组织和下级汇报对象所在的行政组织应与角色运维的一样，所以不需要动态加载行政组织
            long orgId = role.getLong("adminorg.id") == 0L ? role.getLong("adminorg")
                : role.getLong("adminorg.id");
            long parentOrgId = getParentOrgId(parentRole);
            // A new, unsaved relation object of the relation entity named by info; reportingtype
            // 1010 is the type the lookup methods in this class filter on.
            DynamicObject reportRel = new DynamicObject(MetadataServiceHelper.getDataEntityType(info.getRelationPageNumber()));
            reportRel.set("role", role.getLong("id"));
            reportRel.set("reportingtype", "1010");
            reportRel.set("adminorg", orgId);
            reportRel.set("enabledate", role.get("startdate") == null ? new Date() : role.get("startdate"));
            reportRel.set("parent", parentRole.getLong("id"));
            reportRel.set("parentadmin", parentOrgId);
            // Company ids are fetched for both orgs even when the org-type check below fails; they
            // are written only for roles whose orgtype.id is 1010.
            Map<Long,Long> companys = getCompany(Arrays.asList(orgId,parentOrgId));
            if("1010".equals(role.getString("orgtype.id"))) {
              reportRel.set("company", companys.get(orgId));
              reportRel.set("parentcompany", companys.get(parentOrgId));
            }
            reportRel.set("position", role.getLong("position.id"));
            // parentposition is set only for roles whose rolesourcetype.id is 1010 and whose
            // parent role has a duty position; otherwise the field stays as created.
            if ("1010".equals(role.getString("rolesourcetype.id"))) {
                // 当此角色为组织角色时，其汇报对象也应为角色运维上带出来的值
                DynamicObject parentPosition = getDutyPositionByRoleId(parentRole.getLong("id"));
                if(parentPosition!=null) {
                	reportRel.set("parentposition",parentPosition.getLong("position.id"));
                }   
            }
            reportRel.set("enable", enable);
            reportRel.set("createtype", "1");
            reportRel.set("creator", RequestContext.get().getUserId());
            reportRel.set("createtime", new Date());
            reportRel.set("modifier", RequestContext.get().getUserId());
            reportRel.set("modifytime", new Date());
            // The id must be assigned before the history save because the timeline and the red-dot
            // save identify the relation by it.
            reportRel.set("id", ORM.create().genLongId(info.getRelationPageNumber()));
            // 增加时间轴历史表数据
            ReportRelationServiceHelper.saveReportRelHis(Collections.singletonList(reportRel), "2", info.getRelationEventPageKey(),
                info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
            // 保存汇报关系新增时同步写入的红点
            ReportRelationServiceHelper.saveRelaitionRed("2", new DynamicObject[]{reportRel}, info.getRelationPageNumber());
        }
    }


    /**
     * @Description 为多个角色创建汇报关系
     * @param newList 角色列表
     */
    public static void createNewReportingRelations(List<DynamicObject> newList, WorkRolesPageInfoModel info) {
        // Two passes: the loop below builds one relation per role that has a parent and collects
        // the org and parent-role ids; the second pass then makes at most one company query and
        // one duty-position query for the whole batch.
        List<DynamicObject> relations = Lists.newArrayListWithCapacity(16);
        Map<Long,DynamicObject> roles = Maps.newHashMapWithExpectedSize(16);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> parentRoleIds = Sets.newHashSetWithExpectedSize(16);
        // Null roles and roles without parentrole are skipped, so relations can be shorter than
        // newList; the roles map keyed by id is how the second pass finds the role for each
        // relation.
        for (DynamicObject role : newList) {
            // 只处理有汇报对象的角色
            if (role != null && role.getDynamicObject("parentrole") != null) {
                DynamicObject parentRole = role.getDynamicObject("parentrole");
                long orgId = role.getLong("adminorg.id") == 0L ? role.getLong("adminorg")
                        : role.getLong("adminorg.id");
                long parentOrgId = getParentOrgId(parentRole);
                // Unlike the single-role form, enable is taken from each role, not passed in, and
                // company and parentposition are filled in the second pass.
                DynamicObject relation = new DynamicObject(MetadataServiceHelper.getDataEntityType(info.getRelationPageNumber()));
                relation.set("role", role.getLong("id"));
                relation.set("reportingtype", "1010");
                relation.set("adminorg", orgId);
                relation.set("enabledate", role.get("startdate") == null ? new Date() : role.get("startdate"));
                relation.set("parent", parentRole.getLong("id"));
                relation.set("parentadmin", parentOrgId);
                relation.set("position", role.getLong("position.id"));
                relation.set("enable", role.getString("enable"));
                relation.set("createtype", "1");
                relation.set("creator", RequestContext.get().getUserId());
                relation.set("createtime", new Date());
                relation.set("modifier", RequestContext.get().getUserId());
                relation.set("modifytime", new Date());
                relations.add(relation);
                orgIds.add(orgId);
                orgIds.add(parentOrgId);
                roles.put(role.getLong("id"), role);
                parentRoleIds.add(parentRole.getLong("id"));
            }
        }
        // 没有满足条件的角色信息，直接 return
        if(CollectionUtils.isEmpty(relations)) {
            return;
        }
        // Ids are generated for newList.size(), which is never less than relations.size(), so
        // indexing genLongIds by the relation index stays in range; for 5 roles of which 3 have
        // parents, 5 ids are generated and the first 3 are used.
        long[] genLongIds = ORM.create().genLongIds(info.getRelationPageNumber(), newList.size());
        Map<Long,Long> companys = null;
        Map<Long,Long> dutys = null;
        for (int i =0 ;i < relations.size() ; i++) {
        	DynamicObject reportRel = relations.get(i);
            reportRel.set("id", genLongIds[i]);
            // The role is found again through the relation's role id because relations and newList
            // are no longer aligned once roles have been skipped.
            DynamicObject role = roles.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRel, "role"));
            if(role!=null&&"1010".equals(role.getString("orgtype.id"))) {
                // The company map is built at most once and only when some role in the batch has
                // orgtype 1010; one query covers the orgs and parent orgs of all collected
                // relations.
                if(companys == null) {
                    companys = getCompany(new ArrayList<>(orgIds));
                }
                reportRel.set("company", companys.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRel, "adminorg")));
                reportRel.set("parentcompany", companys.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRel,"parentadmin")));
            }
            if(role!=null&& "1010".equals(role.getString("rolesourcetype.id"))) {
                if(dutys == null) {
                    // Duty positions of all collected parent roles come from one query, made only
                    // when the first role with rolesourcetype 1010 is reached.
                    dutys = getDutyPositionByRoleId(new ArrayList<>(parentRoleIds));
                }
                Long parentPosition = dutys.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRel, "parent"));
                // A parent role with no position, reported as null or 0, leaves parentposition
                // untouched instead of writing an empty reference.
                if(parentPosition != null&&!parentPosition.equals(0L)) {
                    reportRel.set("parentposition", parentPosition);
                }      
            }
        }
        // 增加时间轴历史表数据
        ReportRelationServiceHelper.saveReportRelHis(relations, "2", info.getRelationEventPageKey(),
            info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
        // 保存汇报关系新增时同步写入的红点
        ReportRelationServiceHelper.saveRelaitionRed("2", relations.stream().toArray(DynamicObject[]::new), info.getRelationPageNumber());
    }
    
    /**
     * 
     * @Description 获取上级组织id
     * @param parentRole 上级角色
     * @return 上级组织id
     */
    public static long getParentOrgId(DynamicObject parentRole) {
        // reloaded records that the parent role was already reloaded from hbos_workroles. This
        // limits the lookup to at most one extra query, whether the passed object lacks adminorg
        // properties or carries them with value 0.
        boolean reloaded = false;
        DataEntityPropertyCollection properties = parentRole.getDataEntityType().getProperties();
        if(!properties.containsKey("adminorg") && !properties.containsKey("adminorg_id")) {
            parentRole = getRoleByRoleId(parentRole.getLong("id"));
            reloaded = true;
        }
        // getDynamicObjectFieldId reads the adminorg reference id whether the object holds
        // adminorg as an object or as an id field.
        long parentOrgId = HistoryEntityUtils.getDynamicObjectFieldId(parentRole, "adminorg") ;
        if(parentOrgId == 0L&&!reloaded) {
            parentRole = getRoleByRoleId(parentRole.getLong("id"));
            parentOrgId = HistoryEntityUtils.getDynamicObjectFieldId(parentRole, "adminorg");
        }
        return parentOrgId;
    }

    /**
     * 
     * @Description 修改角色对应汇报关系
     * @param relation 角色对应的汇报关系
     * @param role 角色
     * @param enable 是否生效
     * @param opType 操作类型
     */
    public static void modifyReportingRelations(DynamicObject relation, DynamicObject role, String enable, String opType, WorkRolesPageInfoModel info) {
        // Updates an existing relation in place from the role's current org, parent, start date
        // and position, and leaves it untouched when the role has no parentrole.
        if (role == null) {
            return;
        }
        DynamicObject parentRole = role.getDynamicObject("parentrole");
        // The relation keeps its id; role, org, parent, enabledate, parentadmin, position, enable
        // and modifier fields are overwritten, and company fields are rewritten only for orgtype
        // 1010 roles.
        if (parentRole != null) {
            // 汇报关系中 下级组织和下级汇报对象所在的行政组织应与角色运维的一样，所以不需要动态加载行政组织
            long orgId = role.getLong("adminorg.id")==0L?role.getLong("adminorg"):role.getLong("adminorg.id");
            long parentOrgId = getParentOrgId(parentRole);
            relation.set("role", role.getLong("id"));
            relation.set("adminorg", orgId);
            relation.set("parent", parentRole.getLong("id"));
            relation.set("enabledate", role.get("startdate") == null ? new Date() : role.get("startdate"));
            relation.set("parentadmin", parentOrgId);
            Map<Long,Long> companys = getCompany(Arrays.asList(orgId,parentOrgId));
            if("1010".equals(role.getString("orgtype.id"))) {
                relation.set("company", companys.get(orgId));
                relation.set("parentcompany", companys.get(parentOrgId));
            }
            relation.set("position", role.getLong("position.id"));
            if ("1010".equals(role.getString("rolesourcetype.id"))) {
                // 当此角色为组织角色时，其汇报对象也应为角色运维上带出来的值
                DynamicObject parentPosition = getDutyPositionByRoleId(parentRole.getLong("id"));
                if(parentPosition!=null) {
                    relation.set("parentposition",parentPosition.getLong("position.id"));
                }   
            }
            relation.set("enable", enable);
            relation.set("modifier", RequestContext.get().getUserId());
            relation.set("modifytime", new Date());
            
            // 修改时间轴历史表数据
            if("3".equals(opType)) {
                // opType "3" goes to changeReportRelHis with red-dot code 5; any other opType uses
                // updateReportRelHis with red-dot code 3. Both pass history event code 3.
                ReportRelationServiceHelper.changeReportRelHis(new DynamicObject[] {relation}, "3", info.getRelationEventPageKey(),
                    info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
                // 汇报关系关系修改的红点
                ReportRelationServiceHelper.saveRelaitionRed("5", new DynamicObject[] {relation}, info.getRelationPageNumber());
            } else {
                ReportRelationServiceHelper.updateReportRelHis(Collections.singletonList(relation), "3", info.getRelationEventPageKey(),
                    info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
                // 汇报关系关系修改的红点
                ReportRelationServiceHelper.saveRelaitionRed("3", new DynamicObject[] {relation}, info.getRelationPageNumber());
            }
        }
    }
    
    /**
     * 
     * @Description 为多个角色修改汇报关系
     * @param modifyList 角色和其对象的汇报关系列表
     * @param opType 操作类型
     * @return void
     */
    public static void modifyReportingRelations(List<Pair<DynamicObject,DynamicObject>> modifyList, String opType, WorkRolesPageInfoModel info) {
        // Batch form of the method above: it fills relations in a first pass and makes the company
        // and duty-position queries once, lazily, in a second pass.
        List<DynamicObject> relations = Lists.newArrayListWithCapacity(16);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> parentRoleIds = Sets.newHashSetWithExpectedSize(16);
        Map<Long,DynamicObject> roles = Maps.newHashMapWithExpectedSize(16);
        for (Pair<DynamicObject,DynamicObject> pair  : modifyList) {
            DynamicObject role = pair.getLeft();
            DynamicObject relation = pair.getRight();
            // Pairs with a null role or a null relation are skipped, as are roles with no
            // parentrole further down; such relations are neither changed nor sent to the history
            // service.
            if (role == null||relation==null) {
                continue;
            }
            DynamicObject parentRole = role.getDynamicObject("parentrole");
            // enable here comes from each role rather than from a parameter, so a batch can hold
            // relations being enabled and disabled at the same time.
            if (parentRole != null) {
                // 汇报关系中 下级组织和下级汇报对象所在的行政组织应与角色运维的一样，所以不需要动态加载行政组织
                long orgId = role.getLong("adminorg.id")==0L?role.getLong("adminorg"):role.getLong("adminorg.id");
                long parentOrgId = getParentOrgId(parentRole);
                relation.set("role", role.getLong("id"));
                relation.set("adminorg", orgId);
                relation.set("parent", parentRole.getLong("id"));
                relation.set("enabledate", role.get("startdate") == null ? new Date() : role.get("startdate"));
                relation.set("parentadmin", parentOrgId);
                relation.set("position", role.getLong("position.id"));
                relation.set("enable", role.getString("enable"));
                relation.set("modifier", RequestContext.get().getUserId());
                relation.set("modifytime", new Date());
                relations.add(relation);
                orgIds.add(orgId);
                orgIds.add(parentOrgId);
                parentRoleIds.add(parentRole.getLong("id"));
                roles.put(role.getLong("id"), role);
            }
        }
        
        // Nothing left to modify means no queries and no history or red-dot calls.
        if(CollectionUtils.isEmpty(relations)) {
            return;
        }
        Map<Long,Long> dutys = null;
        Map<Long,Long> companys = null;
        // The role is looked up by the relation's role id; if two pairs carried the same role id,
        // the map holds the last role seen, and both relations get that role's source and org
        // type.
        for (DynamicObject reportRelation : relations) {
            DynamicObject role = roles.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRelation, "role"));
            if(role!=null&& "1010".equals(role.getString("rolesourcetype.id"))) {
                if(dutys == null) {
                    dutys = getDutyPositionByRoleId(new ArrayList<>(parentRoleIds));
                }
                Long parentPosition = dutys.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRelation, "parent"));
                if(parentPosition != null&&!parentPosition.equals(0L)) {
                    reportRelation.set("parentposition", parentPosition);
                }      
            }
            if(role!=null&&"1010".equals(role.getString("orgtype.id"))) {
                if(companys == null) {
                    companys = getCompany(new ArrayList<>(orgIds));
                }
                reportRelation.set("company", companys.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRelation, "adminorg")));
                reportRelation.set("parentcompany", companys.get(HistoryEntityUtils.getDynamicObjectFieldId(reportRelation,"parentadmin")));
            }
        }
        // The array and the list hold the same objects; changeReportRelHis and saveRelaitionRed
        // take an array while updateReportRelHis takes a list.
        DynamicObject[] relationsArr = list2Array(relations);
        // 修改时间轴历史表数据
        if("3".equals(opType)) {
            // Same branch as the single form: opType "3" uses change history and red-dot 5,
            // anything else uses update history and red-dot 3.
            ReportRelationServiceHelper.changeReportRelHis(relationsArr, "3", info.getRelationEventPageKey(),
                info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
            // 保存汇报关系修改时生成的红点
            ReportRelationServiceHelper.saveRelaitionRed("5", relationsArr, info.getRelationPageNumber());
        } else {
            ReportRelationServiceHelper.updateReportRelHis(relations, "3", info.getRelationEventPageKey(),
                info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
            // 保存汇报关系修改时生成的红点
            ReportRelationServiceHelper.saveRelaitionRed("3", relationsArr, info.getRelationPageNumber());
        }
    }
    
    /**
     * 
     * @Description 清理角色的汇报关系
     * @param enable 是否有效
     * @param reportingRelation 待删除的汇报关系
     */
    public static void clearReportRelation(String enable, DynamicObject reportingRelation, WorkRolesPageInfoModel info) {
        // enable "1" marks the relation inactive and records the disable in the timeline with
        // red-dot code 7; enable "2" removes its history; any other value, such as "0", does
        // nothing.
        if ("1".equals(enable)) {
            reportingRelation.set("enable", "0");
            // 更新时间轴历史表数据
            DynamicObject[] params= new DynamicObject[] { reportingRelation };
            ReportRelationServiceHelper.disableReportRelHis(params, "3", info.getRelationEventPageKey(),
                info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
            // 汇报关系失效时生成的红点
            ReportRelationServiceHelper.saveRelaitionRed("7", params, info.getRelationPageNumber());

        }
        // The delete path writes no red dot, unlike the disable path above.
        if ("2".equals(enable)) {
            // 从时间轴表中删除历史关系
            ReportRelationServiceHelper.deleteReportRelHis(new DynamicObject[] {reportingRelation}, info.getRelationHisPageKey(), info.getRelationHandlderName());
        }
    }
    
    /**
     * 
     * @Description 清理多个角色的汇报关系
     * @param clearList 待删除的角色汇报关系
     * @return void
     */
    public static void clearReportRelations(List<Pair<String,DynamicObject>> clearList, WorkRolesPageInfoModel info) {
        // Splits the pairs by their left value the same way as clearReportRelation: "1" goes to
        // disables with enable set to "0" now, "2" goes to deletes, and other values are dropped.
        List<DynamicObject> disables = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> deletes = Lists.newArrayListWithCapacity(16);
        for (Pair<String,DynamicObject> pair : clearList) {
            DynamicObject reportingRelation = pair.getRight();
            if ("1".equals(pair.getLeft())) {
                reportingRelation.set("enable", "0");
                disables.add(reportingRelation);
            }
            if ("2".equals(pair.getLeft())) {
                deletes.add(reportingRelation);
            }
        }
        // Each non-empty group gets one batched call, so a mixed list costs at most one disable
        // call, one red-dot save and one delete call.
        if (CollectionUtils.isNotEmpty(disables)) {
            // 更新时间轴历史表数据
            ReportRelationServiceHelper.disableReportRelHis(list2Array(disables), "3", info.getRelationEventPageKey(),
                info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
            
            // 汇报关系失效时生成的红点
            ReportRelationServiceHelper.saveRelaitionRed("7", list2Array(disables), info.getRelationPageNumber());
        }
        // Deleted relations produce no red dot.
        if(CollectionUtils.isNotEmpty(deletes)) {
            // 从时间轴表中删除历史关系
            ReportRelationServiceHelper.deleteReportRelHis(list2Array(deletes), info.getRelationHisPageKey(), info.getRelationHandlderName());
        }
    }

    
    /**
     * 
     * @Description 通过行政组织id获取其所属公司
     * @param adminorgIds 行政组织id
     * @return Map<Long,Long> key：行政组织id value：行政组织所属公司id
     */
    private static Map<Long,Long> getCompany(List<Long> adminorgIds){
        // Maps each found org id to its company id in one query; orgs that are not found are
        // absent from the map, so company lookups for them give null.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        String selectFields = "id, company";
        DynamicObject[] orgInfos = serviceHelper.query(selectFields,new QFilter[] {new QFilter("id", QCP.in, adminorgIds) });
        // Keys come from unique org ids, so toMap cannot see a duplicate key.
        if(orgInfos != null&&orgInfos.length>0) {
            return Arrays.stream(orgInfos).collect(Collectors.toMap(dy->dy.getLong("id"), dy->HistoryEntityUtils.getDynamicObjectFieldId(dy, "company")));
        }
        return Maps.newHashMapWithExpectedSize(adminorgIds.size());
    }
    
    /**
     * 
     * @Description 使角色对应的汇报关系生效
     * @param roleId 工作角色id
     */
    public static void enableReportingRelation(Long roleId, WorkRolesPageInfoModel info) {
        // Re-enables only the latest disabled relation of type 1010 for the role; older disabled
        // relations keep their state.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(info.getRelationPageNumber());
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, "1010");
        String selectFields = "id, enable, adminorg.id, disabledate,enabledate,reportingtype.id,role.id,parentadmin.id,parent,position.id";
        // Sorted by disabledate descending, so element 0 is the most recently disabled relation.
        // Only that one is changed and passed to the history service.
        DynamicObject[] reportRels = serviceHelper.query(selectFields, new QFilter[] { roleFilter, reportTypeFilter }, "disabledate desc");
        if (reportRels.length < 1) {
            return;
        }
        // enabledate becomes the current time and disabledate is cleared, so the re-enabled
        // relation starts a new validity period from now.
        reportRels[0].set("enable", "1");
        reportRels[0].set("disabledate", null);
        reportRels[0].set("enabledate", new Date());
        // 更新时间轴历史表数据
        ReportRelationServiceHelper.enableReportRelHis(new DynamicObject[] {reportRels[0]}, "3", info.getRelationEventPageKey(),
            info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
    }
    
    @Deprecated
    public static void enableReportingRelation(Long roleId) {
    	// Same steps as the overload above with fixed entity and handler keys; these are the same
    	// keys getDefaultModel sets.
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
    	QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
    	QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, "1010");
    	String selectFields = "id, enable, adminorg.id, disabledate,enabledate,reportingtype.id,role.id,parentadmin.id,parent,position.id";
    	DynamicObject[] reportRels = serviceHelper.query(selectFields, new QFilter[] { roleFilter, reportTypeFilter }, "disabledate desc");
    	if (reportRels.length < 1) {
    		return;
    	}
    	reportRels[0].set("enable", "1");
    	reportRels[0].set("disabledate", null);
    	reportRels[0].set("enabledate", new Date());
    	// 更新时间轴历史表数据
    	ReportRelationServiceHelper.enableReportRelHis(new DynamicObject[] {reportRels[0]}, "3", "hbos_reportrelopevent",
    			"hbos_reportrelhis","kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService", "hbos");
    }
    /**
     * 
     * @Description 根据角色id获取有效的汇报关系
     * @param roleId 工作角色id
     * @return 工作角色对应的汇报关系
     */
    public static DynamicObject getReportingRelationByRoleId(Long roleId) {
        // Returns one enabled relation of type 1010 for the role, or null; if more than one
        // matches, loadDynamicObject still returns a single one.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, Long.valueOf("1010"));
        return serviceHelper.loadDynamicObject(new QFilter[] {roleFilter,enableFilter,reportTypeFilter});
    }

    /**
     * 
     * @Description 根据角色id获取汇报关系
     * @param roleId 工作角色id
     * @return 工作角色对应的汇报关系
     */
    public static DynamicObject getReportingRelationByRoleId(Long roleId, String enable) {
        // Same lookup as above with the enable value chosen by the caller instead of fixed to "1".
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, enable);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, Long.valueOf("1010"));
        return serviceHelper.loadDynamicObject(new QFilter[] {roleFilter,enableFilter,reportTypeFilter});
    }
    
    /**
     * 
     * @Description 获取角色生效的汇报关系
     * @param roleId 角色 id
     * @param enable 角色是否生效
     * @return DynamicObject 汇报关系的动态对象
     */
    public static DynamicObject getRepRelByRoleIdAndEnable(Long roleId,String enable, String pageNumber){
        // First tries the relation whose enable equals the given value; this full load is what
        // getMainChargeRoleByOrgId reads parent from.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, enable);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, "1010");
        DynamicObject enableObj = serviceHelper.loadDynamicObject(new QFilter[] {roleFilter,enableFilter,reportTypeFilter});
        if(enableObj != null) {
            return enableObj;
        }
        // Fallback: any relation of type 1010 for the role, newest enabledate first, with fields
        // listed by HistoryEntityUtils for the entity; for example, asking for enable "1" when the
        // role only has relations with enable "0" and "2" returns whichever of those started last.
        String selectFields = HistoryEntityUtils.getFieldsNamesString(pageNumber);
        DynamicObject[] oldObj = serviceHelper.query(selectFields,new QFilter[] {roleFilter,reportTypeFilter}," enabledate desc");
        if(oldObj!=null&&oldObj.length>0) {
            return oldObj[0];
        }
        return null;
    }
    
    /**
     * 
     * @Description 获取多个角色的汇报关系
     * @param roleIds 角色 id
     * @param pageNumber 汇报关系实体编码
     * @return key：角色id value：该角色的汇报关系列表
     */
    public static Map<Long,List<DynamicObject>> getRepRelsByRoleIdAndEnable(List<Long> roleIds, String pageNumber){
        // Returns every type 1010 relation of the given roles, grouped by role id;
        // genReportingRelation relies on each group keeping the enabledate-descending order of the
        // query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter roleFilter = new QFilter("role", QCP.in, roleIds);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, "1010");
        String selectFields = HistoryEntityUtils.getFieldsNamesString(pageNumber);
        DynamicObject[] relations = serviceHelper.query(selectFields,new QFilter[] {roleFilter,reportTypeFilter}," enabledate desc");
        if(relations!=null&&relations.length>0) {
            // groupingBy collects each group into a list in encounter order, so the first element
            // of each list is that role's newest relation.
            return Arrays.stream(relations).collect(Collectors.groupingBy(dy->dy.getLong("role.id")));
        }
        return Maps.newHashMapWithExpectedSize(roleIds.size());
    }

    /**
     * 
     * @Description 根据角色Id，使角色对应的汇报关系失效
     * @param roleId 工作角色id
     */
    public static void disableReportingRelation(Long roleId, WorkRolesPageInfoModel info) {
        // Unlike the batch versions, this reads the fixed hbos_reportingrelation entity, does not
        // filter on reportingtype and writes no red dot.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] reportingRelations = serviceHelper.loadDynamicObjectArray(new QFilter[] {roleFilter, enableFilter});
        // disabledate and enabledate are both set to the current time, so the closed period starts
        // and ends at the disable moment.
        for (DynamicObject reportingRelation : reportingRelations) {
            reportingRelation.set("enable", "0");
            reportingRelation.set("disabledate", new Date());
        	reportingRelation.set("enabledate", new Date());
        }
        // 更新时间轴历史表数据
        ReportRelationServiceHelper.disableReportRelHis(reportingRelations, "3", info.getRelationEventPageKey(),
            info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
    }
    
    /**
     * 
     * @Description 根据角色Id列表，使对应的汇报关系及其上下级汇报关系都失效
     * @param roleIds 角色
     * @return void
     */
    public static void batchDdisableReportingRelation(List<Long> roleIds, WorkRolesPageInfoModel info) {
        // Disables relations on both sides of the given roles: first those where a role is the
        // subordinate, then those where it is the parent, all with the same disabledate.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(info.getRelationPageNumber());
        Date nowDate = new Date();
        // 处理下级为被失效的角色的汇报关系，修改生效日期 、启用状态 为 未生效
        QFilter roleFilter = new QFilter("role", QCP.in, roleIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] reportingRelations = serviceHelper.loadDynamicObjectArray(new QFilter[] {roleFilter, enableFilter});
        for (DynamicObject reportingRelation : reportingRelations) {
            reportingRelation.set("enable", "0");
            reportingRelation.set("disabledate", nowDate);
            reportingRelation.set("enabledate", new Date());
        }
        // 处理上级为被失效的角色的汇报关系，修改启用状态 为 无效
        QFilter parentRoleFilter = new QFilter("parent.id", QCP.in, roleIds);
        // A relation whose role and parent are both in roleIds is loaded by both queries as two
        // separate objects with the same id.
        DynamicObject[] subReportRelations = serviceHelper.loadDynamicObjectArray(new QFilter[] {parentRoleFilter, enableFilter});
        for (DynamicObject subReportRelation : subReportRelations) {
            subReportRelation.set("enable", "0");
            // 使下级汇报关系的生效结束日期等于当前上级角色的生效结束日期
            subReportRelation.set("disabledate", nowDate);
            subReportRelation.set("enabledate", new Date());
        }
        // getUnique keeps one object per id, so a relation loaded by both queries reaches the
        // history service once.
        DynamicObject[] reportRelations = ObjectArrays.concat(reportingRelations, subReportRelations, DynamicObject.class);
        // 更新时间轴历史表数据
        ReportRelationServiceHelper.disableReportRelHis(getUnique(reportRelations), "3", info.getRelationEventPageKey(),
            info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
    }
    
    /**
     * 
     * @Description 批量禁用角色
     * @param roleIds 角色id列表
     */
    public static void batchDisableWorlRoles(List<Long> roleIds, String pageNumber) {
        // Only roles still enabled are changed; they get enable 0, the same disabledate, and
        // startdate set to the start of today.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        Date nowDate = new Date();
        QFilter roleFilter = new QFilter("id", QCP.in, roleIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] workRoles = serviceHelper.loadDynamicObjectArray(new QFilter[] {roleFilter, enableFilter});
        for (DynamicObject workRole : workRoles) {
            workRole.set("enable", "0");
            workRole.set("disabledate", nowDate);
            // startdate is reset to the start of today along with the disable.
            workRole.set("startdate", getNowOneDate());
        }
        // Inside op 6, setStatus finds enable already "0" and leaves startdate as set above; the
        // dispatcher then disables the roles' relations in both directions.
        saveWorkRolesHisComm("6", getDefaultModel(), workRoles);
    }
    
    /**
     * @Description 批量删除工作角色，同时删除工作角色对应的汇报关系
     * @param roleIds 工作角色Id
     */
    public static void deleteWorkRoles(List<Long> roleIds) {
        // Loads the roles whatever their enable state and hands them to op 4, which records the
        // delete in role history and then removes timeline history of those roles' relations that
        // have enable 2.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        QFilter idFilter = new QFilter("id", QCP.in, roleIds);
        DynamicObject[] roles = serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});
        saveWorkRolesHisComm("4", getDefaultModel(), roles);
    }

    
    /**
     * 
     * @Description 根据角色id获取角色信息
     * @param roleIds 角色id列表
     * @return 工作角色动态对象列表
     */
    public static DynamicObject[] getInfoByRoleId(List<Long> roleIds) {
        // Field list used by callers that need org, main-charge flag and org type per role; order
        // follows the query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        String selectFields = "id, adminorg.id, mainpeoincharge, orgtype.id";
        QFilter idFilter = new QFilter("id", QCP.in, roleIds);
        return serviceHelper.query(selectFields, new QFilter[] {idFilter});
    }

    /**
     * 
     * @Description 获取行政组织的生效中工作角色
     * @param orgId 行政组织
     * @return 行政组织的工作角色动态对象列表
     */
    public static DynamicObject[] getRoleByOrgId(Long orgId) {
        // Enabled roles of one org only; compare getAllRoleByOrgId, which applies no enable
        // filter.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        String selectFields = "name, mainpeoincharge, id";
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return serviceHelper.query(selectFields, new QFilter[] {orgFilter, enableFilter});
    }
    
    /**
     * 
     * @Description 获取行政组织的所有工作角色
     * @param orgId 行政组织
     * @return 行政组织的工作角色动态对象列表
     */
    public static DynamicObject[] getAllRoleByOrgId(Long orgId) {
        // All roles of the org, whatever their enable state.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        String selectFields = "name, mainpeoincharge, id";
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        return serviceHelper.query(selectFields, new QFilter[] {orgFilter});
    }
    
    /**
     * 
     * @Description 根据行政组织Id列表获取组织的所有工作角色
     * @param orgIds 管理组织Id
     * @return 管理组织的工作角色 
     */
    public static DynamicObject[] getAllRoleByOrgIds(List<Long> orgIds) {
        // Batch form that also selects adminorg so callers can group the result by org.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        String selectFields = "name, mainpeoincharge, id,adminorg";
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        return serviceHelper.query(selectFields, new QFilter[] {orgFilter});
    }
    
    /**
     * 
     * @Description 创建一个汇报关系
     * @param role 角色
     * @param parentRole 上级角色
     * @param adminorgId 角色的行政组织id
     * @param enable 是否有效
     */
    public static void createNewReportRelation(DynamicObject role, Long adminorgId, DynamicObject parentRole, String enable, WorkRolesPageInfoModel info) {
        // Both the role and the parent role must be given; unlike createNewReportingRelation the
        // parent is a parameter, not read from the role.
        if (role == null || parentRole == null) {
            return;
        }
        // A non-null, non-zero adminorgId overrides the role's own org; otherwise the role's
        // adminorg.id is used.
        Long orgId = role.getLong("adminorg.id");
        if (adminorgId != null && adminorgId != 0L) {
            orgId = adminorgId;
        }
        // The parent org is read directly from adminorg.id with no reload, unlike getParentOrgId.
        Long parentOrgId = parentRole.getLong("adminorg.id");
        Long companyId = 0L, parentCompanyId;
        DynamicObject company = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(orgId);
        if (company != null) {
            companyId = company.getLong("id");
        }
        // The parent company is queried only when the orgs differ; the same org reuses companyId,
        // and a missing company gives 0.
        if (!orgId.equals(parentOrgId)) {
            DynamicObject parentCompany = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(parentOrgId);
            if (parentCompany != null) {
                parentCompanyId = parentCompany.getLong("id");
            } else {
                parentCompanyId = 0L;
            }
        } else {
            parentCompanyId = companyId;
        }

        DynamicObject reportRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_reportingrelation"));
        reportRel.set("role", role.getLong("id"));
        reportRel.set("company", companyId);
        reportRel.set("reportingtype", "1010");
        reportRel.set("adminorg", orgId);
        reportRel.set("parent", parentRole.getLong("id"));
        reportRel.set("parentadmin", parentOrgId);
        reportRel.set("parentcompany", parentCompanyId);
        reportRel.set("position", role.getLong("position.id"));
        // parentposition is filled whenever the parent role has a duty position, with no check on
        // rolesourcetype, unlike createNewReportingRelation.
        DynamicObject parentPosition = getDutyPositionByRoleId(parentRole.getLong("id"));
        if(parentPosition!=null) {
            reportRel.set("parentposition",parentPosition.getLong("position.id"));
        }       
        reportRel.set("enable", enable);
        // enable "1" sets enabledate from startdate or now, and enable "0" additionally sets
        // disabledate to now.
        if(HRStringUtils.equals("1", enable)) {
            reportRel.set("enabledate", role.get("startdate")==null?new Date():role.get("startdate"));
        } else if(HRStringUtils.equals("0", enable)) {
            reportRel.set("disabledate", new Date());
        }
        reportRel.set("createtype", "1");
        // This runs for every enable value, so enabledate always ends as the role's startdate, or
        // now when startdate is null, whatever the branch above did.
        reportRel.set("enabledate", role.get("startdate")==null?new Date():role.get("startdate"));
        // No red dot is saved here, and no creator or modify fields are set, unlike
        // createNewReportingRelation.
        reportRel.set("id", ORM.create().genLongId(info.getRelationPageNumber()));
        // 增加时间轴历史表数据
        ReportRelationServiceHelper.saveReportRelHis(Collections.singletonList(reportRel), "2", info.getRelationEventPageKey(),
            info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
    }


    /**
     * 
     * @Description 批量生效角色对应的汇报关系
     * @param roleIds 角色ID
     */
    public static void batchEnableReportingRelation(List<Long> roleIds, WorkRolesPageInfoModel info) {
        // Candidates are type 1010 relations of the given roles whose enable is "0" or "2".
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(info.getRelationPageNumber());
        QFilter reportRelFilter = new QFilter("role", QCP.in, roleIds);
        QFilter enableStatusFilter = new QFilter("enable", QCP.in, Arrays.asList("0","2"));
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, "1010");
        Date nowDate = new Date();
        DynamicObject[] relations = serviceHelper.loadDynamicObjectArray(new QFilter[] {reportRelFilter,enableStatusFilter,reportTypeFilter});
        // Relations whose parent role is not enabled keep their status of 0 or 2 and are left out
        // of the history service and the red-dot save.
        List<DynamicObject> enables = Lists.newArrayListWithCapacity(relations.length);
        for (DynamicObject reportRel : relations) {
            // parent.enable is the enable state of the parent role read through the loaded
            // reference; example: a relation whose parent role has enable "0" keeps its status and
            // is not sent on.
            String roleStatus = reportRel.getString("parent.enable");
            if (HRStringUtils.equals("1", roleStatus)) {
                // 生效汇报关系前判断所汇报至的角色是否也生效
                reportRel.set("enable", "1");
                reportRel.set("enabledate", nowDate);
                enables.add(reportRel);
            }
        }
        // An empty enables list still produces the two service calls, with an empty array.
        DynamicObject[] dys = list2Array(enables);
        ReportRelationServiceHelper.enableReportRelHis(dys, "3", info.getRelationEventPageKey(),
            info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
        // 生成红点
        ReportRelationServiceHelper.saveRelaitionRed("6", dys, info.getRelationPageNumber());
    }
    
    /**
     * 
     * @Description 批量失效角色对应的汇报关系及其上下级汇报关系
     * @param roleIds 角色Id
     */
    public static void batchDisableReportingRelation(List<Long> roleIds, WorkRolesPageInfoModel info) {
        // One OR filter loads enabled relations where a given role is either the subordinate or
        // the parent, so each matching row is loaded once.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(info.getRelationPageNumber());
        QFilter curRoleFilter = new QFilter("role", QCP.in, roleIds);
        QFilter parentRoleFilter = new QFilter("parent.id", QCP.in, roleIds);
        // The or call extends curRoleFilter itself, and roleFilter refers to that combined filter.
        QFilter roleFilter = curRoleFilter.or(parentRoleFilter);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        Date nowDate = new Date();
        DynamicObject[] reportingRelations = serviceHelper.loadDynamicObjectArray(new QFilter[] {roleFilter, enableFilter});
        for (DynamicObject reportingRelation : reportingRelations) {
            reportingRelation.set("enable", "0");
            reportingRelation.set("disabledate", nowDate);
            reportingRelation.set("enabledate", nowDate);
        }
        // Dedup by id before both the history call and the red-dot save with code 7.
        DynamicObject[] unique = getUnique(reportingRelations);
        // 更新时间轴历史表数据
        ReportRelationServiceHelper.disableReportRelHis(unique, "3", info.getRelationEventPageKey(),
            info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
        // 失效汇报关系时生成的红点
        ReportRelationServiceHelper.saveRelaitionRed("7", unique, info.getRelationPageNumber());
    }
    
    /**
     * 
     * @Description 根据输入的角色Id列表，获取向这些角色汇报的下级角色名称，返回角色名称和下级角色名称（逗号分隔）的映射
     * @param roleIds 角色Id列表
     * @return 角色名称和下级角色名称的映射
     */
    public static HashMap<String, String> getSubRoleOfNowWorkRole(List<Long> roleIds) {
        // Builds, per given role, a comma-joined list of the names of roles that currently report
        // to it.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
        QFilter parentRoleFilter = new QFilter("parent.id", QCP.in, roleIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] subRoles = serviceHelper.query("role,parent", new QFilter[] {parentRoleFilter, enableFilter});
        // The outer loop walks the given roles and the inner loop scans all subordinate relations,
        // so cost grows with their product.
        DynamicObject[] nowRoles = getRoleByRoleIds(roleIds);
        HashMap<String, String> roleNameMap = new HashMap<>(); 
        // Every name is followed by a comma, including the last: a role X with subordinates A and
        // B maps to "A,B,". Roles with no subordinates are left out, and two roles with the same
        // name share one key, the later one winning.
        for (DynamicObject nowRole : nowRoles) {
            StringBuilder subRoleNames = new StringBuilder();
            String nowRoleName = nowRole.getString("name");
            Long nowRoleId = nowRole.getLong("id");
            for (DynamicObject subRole : subRoles) {
                Long parentRoleId = subRole.getLong("parent.id");
                if (nowRoleId.equals(parentRoleId)) {
                    subRoleNames.append(subRole.get("role.name"));
                    subRoleNames.append(',');
                }
            }
            if (subRoleNames.length() > 0) {
                roleNameMap.put(nowRoleName, subRoleNames.toString());
            }
        }
        return roleNameMap;
    }
    
    /**
     * 
     * @Description 删除工作角色对应的汇报关系
     * @param roleId 工作角色Id
     */
    public static void deleteReportingRelation(Long roleId) {
        // Only relations with enable "2" are removed from the timeline; relations that are enabled
        // or disabled stay.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "2");
        DynamicObject[] relations = serviceHelper.loadDynamicObjectArray(new QFilter[] {roleFilter, enableFilter});
        WorkRolesPageInfoModel defaultModel = getDefaultModel();
        // 从时间轴表中删除历史关系
        ReportRelationServiceHelper.deleteReportRelHis(relations, defaultModel.getRelationHisPageKey(), defaultModel.getRelationHandlderName());
    }
    
    /**
     * 
     * @Description 删除工作角色对应的汇报关系
     * @param roleIds 工作角色Id
     */
    public static void deleteReportingRelations(List<Long> roleIds) {
        // Batch form of the method above, also limited to enable "2" and using the default model's
        // history keys.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.in, roleIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "2");
        DynamicObject[] relations = serviceHelper.loadDynamicObjectArray(new QFilter[] {roleFilter, enableFilter});
        WorkRolesPageInfoModel defaultModel = getDefaultModel();
        // 从时间轴表中删除历史关系
        ReportRelationServiceHelper.deleteReportRelHis(relations, defaultModel.getRelationHisPageKey(), defaultModel.getRelationHandlderName());
    }
    
    /**
     * 
     * @Description 根据角色Id(数组)和汇报关系类型获取所有有效的汇报关系
     * @param roleIds 角色Id数组
     * @param reportType 汇报关系类型
     * @return 包含角色Id和上级角色Id的汇报关系数组
     */
    public static DynamicObject[] getReportRelByRoleIdsAndReportType(Long[] roleIds, String reportType) {
        // Only enabled relations of the given type are returned, with just the role and parent
        // ids.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
        QFilter roleIdFilter = new QFilter("role", QCP.in, roleIds);
        QFilter typeFilter = new QFilter("reportingtype", QCP.equals, reportType);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return serviceHelper.query("role.id, parent.id", new QFilter[] {roleIdFilter, typeFilter, enableFilter});
    }
    
    /**
     * 通过操作服务执行工作角色的操作
     * @param opType 操作类型
     * @return
     */ 
    public static OperationResult saveWorkRolesHis(String opType, DynamicObject... dynamicObjects){
        // Runs the role operation in-process through the platform operation service and returns
        // its result for the caller to check.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // externalCall is set for every op type; isUpdate is added only for op type "1", which
        // also maps to save.
        operateOption.setVariableValue("externalCall", "1");
        if("1".equals(opType)) {
            operateOption.setVariableValue("isUpdate", "1");
        }
        // 增加操作和修改操作，用的是save
        String opKey = switchOpType(opType);
        // switchOpType turns the numeric op code into an operation key; an unknown code falls back
        // to savechange.
        return opImpl.localInvokeOperation(opKey, dynamicObjects, operateOption);
    }
    
    /**
     * 
     * @Description 工作角色变化、工作角色生成汇报关系、工作角色变化时，汇报关系变化时生成时间轴历史数据
     * @param opType 操作类型
     * @param info 工作角色运维的实体配置信息
     * @param dynamicObjects 操作的工作角色
     */
    public static void saveWorkRolesHisComm(String opType, WorkRolesPageInfoModel info, DynamicObject... dynamicObjects) {
        // Op codes: 1, 2 and 3 record role history and then sync relations with
        // genReportingRelation; 4 deletes; 5 enables; 6 disables; any other code does nothing.
        WorkRolesHisService hisService = new WorkRolesHisService();
        // Role ids are taken once up front and reused by the relation calls below for the delete,
        // enable and disable cases.
        List<Long> roleIds = Arrays.asList(dynamicObjects).stream().map(dy->dy.getLong("id")).collect(Collectors.toList());
        // 生成时间轴数据
        switch (opType) {
        // Codes 1 to 3 differ only in the code handed to saveChange and genReportingRelation; that
        // code decides later between change and update history.
        case "1":
            hisService.saveChange("1", info, dynamicObjects);
            genReportingRelation(dynamicObjects, "1", info);
            break;
        case "2":
            hisService.saveChange("2", info, dynamicObjects);
            genReportingRelation(dynamicObjects, "2", info);
            break;
        case "3":
            hisService.saveChange("3", info, dynamicObjects);
            genReportingRelation(dynamicObjects, "3", info);
            break;
        // History is written before relations are removed; only relations with enable 2 lose their
        // timeline history.
        case "4":
            hisService.saveChange("4", info, dynamicObjects);
            deleteReportingRelations(roleIds);
            break;
        // Status is set before saveChange so the history record shows the new enable value and,
        // for roles that changed, a startdate of today.
        case "5":
            setStatus("1", dynamicObjects);
            hisService.saveChange("5", info, dynamicObjects);
            batchEnableReportingRelation(roleIds, info);
            break;
        // Mirrors case 5 with status "0"; relations on both sides of the roles are then disabled.
        case "6":
            setStatus("0", dynamicObjects);
            hisService.saveChange("6", info, dynamicObjects);
            batchDisableReportingRelation(roleIds, info);
            break;
        // Unknown codes skip both role history and relation work.
        default:
            break;
        }
    }
    
    
    /**
     * 为没有汇报对象的角色设置汇报对象：主负责人汇报至上级组织的主负责人，其他角色汇报至本组织的主负责人
     * @param roles 角色
     */
    public static void setParentRoleForAdminOrg(List<DynamicObject> roles) {
        // Parents are resolved only against roles in the same list; a main-charge role whose
        // parent org's main role is not in the list gets null.
        if(CollectionUtils.isEmpty(roles)) {
            return ;
        }
        // One main-charge role per org; if two main roles in the list share an org, the later one
        // wins.
        Map<Long,DynamicObject> mainRoles = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject role : roles) {
            Long orgId = role.getLong("adminorg.id");
            if(role.getBoolean("mainpeoincharge")) {
                mainRoles.put(orgId, role);
            }
        }
        // Roles that already have a parentrole are left alone; for example, a main role of org 20
        // with parentorg 10 gets the main role of org 10, and a non-main role of org 20 gets the
        // main role of org 20.
        roles.forEach(role -> {
            if(role.get("parentrole") == null) {
                if(role.getBoolean("mainpeoincharge")) {
                    role.set("parentrole", mainRoles.get(role.getLong("parentorg.id")));
                } else {
                    role.set("parentrole", mainRoles.get(role.getLong("adminorg.id")));
                }
            }
            
        });
    }

    /**
     * Only roles whose enable differs from status are changed, and only those get startdate reset,
     * so repeating the call keeps the earlier startdate.
     */
    private static void setStatus(String status, DynamicObject... dys) {
        Date now = getNowOneDate();
        for(DynamicObject dy : dys) {
            // Comparing from status means a role with a null enable is still updated.
            if(!status.equals(dy.getString("enable"))) {
                dy.set("enable", status);
                dy.set("startdate", now);
            }
        }
    }

    /**
     * @Description 返回当前日期的Date
     */
    public static Date getNowOneDate() {
        // Midnight at the start of today in the JVM's default time zone, so the stored instant
        // depends on that zone.
        ZonedDateTime zonedDateTime = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        return Date.from(zonedDateTime.toInstant());
    }
    
    /**
     * @Description 工作角色保存或变更时生成汇报关系
     * @param dys 操作的角色
     */
    private static void genReportingRelation(DynamicObject[] dys, String opType, WorkRolesPageInfoModel info) {
        // Sorts each role into new, modify or clear by comparing it with its current relation,
        // then runs the three batches in that order.
        List<Long> roleIds = Arrays.stream(dys).map(dy->dy.getLong("id")).collect(Collectors.toList());
        // One query fetches all type 1010 relations of the roles, newest first within each role.
        Map<Long,List<DynamicObject>> relationsByRole = getRepRelsByRoleIdAndEnable(roleIds,info.getRelationPageNumber());
        List<DynamicObject> newList = Lists.newArrayListWithCapacity(16);
        List<Pair<String,DynamicObject>> clearList = Lists.newArrayListWithCapacity(16);
        List<Pair<DynamicObject,DynamicObject>> modifyList = Lists.newArrayListWithCapacity(16);
        // Each role is handled independently; the lists are only processed after the loop.
        for (DynamicObject role : dys) {
            String enable = role.getString("enable");
            Long roleId = role.getLong("id");
            Long parentRoleId = role.getLong("parentrole.id");
            Long orgId = role.getLong("adminorg.id");
            // A role holding adminorg as a plain id reads 0 through adminorg.id, so the plain
            // field is used instead.
            if(orgId == 0L) {
                orgId = role.getLong("adminorg");
            }
            List<DynamicObject> relations = relationsByRole.get(roleId);
            DynamicObject reportingRelation = null;
            // Prefers the relation whose enable matches the role's; otherwise takes the first,
            // which is the newest by enabledate. Example: role enable "1" with relations [A "0", B
            // "1"] picks B; role enable "2" with only [A "0"] picks A.
            if(relations != null) {
                for (DynamicObject dy : relations) {
                    if(HRStringUtils.equals(enable, dy.getString("enable"))) {
                        reportingRelation = dy;
                        break;
                    }
                }
                if(reportingRelation == null) {
                    reportingRelation = relations.get(0);
                }
            }
            // With a relation in hand, the role is skipped when nothing relevant changed, sent to
            // clearList when it lost its parent, or sent to modifyList otherwise; without one it
            // goes to newList.
            if(reportingRelation != null) {
                // 工作角色当前启用 并且 行政组织已变时 不修改汇报关系
                if("1".equals(enable)&&!orgId.equals(reportingRelation.getLong("adminorg.id"))){
                    continue;
                }
                Long parent =  reportingRelation.getLong("parent.id");
                if(parent.equals(parentRoleId) && Objects.equals(enable, reportingRelation.getString("enable")) && orgId.equals(reportingRelation.getLong("adminorg.id"))) {
                    // 工作角色上级未变、启用状态未变且行政组织未变 不用修改汇报关系 
                    continue;
                }
                // Clearing happens only when the role now has no parent and the relation had one;
                // the role's enable decides the clear: "1" disables, "2" deletes and "0" does
                // nothing.
                if(parentRoleId.longValue() == 0L&&parent.longValue() != 0L) {
                    // 角色已没有上级角色，清理其汇报关系
                    clearList.add(Pair.of(enable, reportingRelation));
                } else {
                    modifyList.add(Pair.of(role, reportingRelation));
                }
            } else {
                // newList may include roles without a parentrole; createNewReportingRelations
                // skips those.
                newList.add(role);
            }
        }
        // The three batches run in this order, each only when its list is non-empty.
        if(CollectionUtils.isNotEmpty(newList)) createNewReportingRelations(newList, info);
        if(CollectionUtils.isNotEmpty(clearList)) clearReportRelations(clearList, info);
        if(CollectionUtils.isNotEmpty(modifyList)) modifyReportingRelations(modifyList, opType, info);
    }
    
    /**
     * @Description 切换操作的格式 
     * @param opType 旧的“操作代码” 如 "3"
     * @return 如 “savechange”
     */
    private static String switchOpType(String opType) {
        // Codes 1 and 2 share the save operation; 7 maps to dovalidate, which saveWorkRolesHisComm
        // does not handle.
        String result = "";
        switch (opType) {
        case "1":
        case "2":
            result = "save";
            break;
        case "3":
            result = "savechange";
            break;
        case "4":
            result = "delete";
            break;
        case "5":
            result = "enable";
            break;
        case "6":
            result = "disable";
            break;
        case "7":
            result = "dovalidate";
            break;
        // Unknown or unmapped codes fall back to savechange rather than failing.
        default:
            result = "savechange";
            break;
        }
        return result;
    }

    /**
     * 
     * @Description 为时间轴服务的入参数据做去重判断
     * @param dys 时间轴实体数据入参数组
     * @return 去重后的时间轴实体数据入参数组
     */
    private static DynamicObject[] getUnique(DynamicObject[] dys) {
        // Null or empty input is returned as is.
        if(dys == null || dys.length == 0) {
            return dys;
        }
        // The TreeSet compares by id, so a later object with an id already seen is dropped and the
        // first is kept; output is sorted by id ascending, e.g. ids 5, 3, 5 give [3, 5].
        List<DynamicObject> unique = Arrays.stream(dys)
            .collect(Collectors.collectingAndThen(
                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(t -> t.getLong("id")))), ArrayList::new));
        return unique.stream().toArray(DynamicObject[]::new);
    }
    
    /**
     * 
     * @Description 根据权限， 获取管理组织列表
     * @param userId 用户id
     * @param appId HR应用ID
     * @param entityNumber 业务实体编码
     * @param permItemId 权限项id
     * @param isAdminOrgEnabled 是否启用行政组织管控
     * @return 权限下的组织Id列表
     */
    public static Set<Long> getPermAdminOrg(Long userId, String appId, String entityNumber, String permItemId, Boolean isAdminOrgEnabled) {
        // Calls the hbss permission service remotely and casts its untyped return to a set of org
        // ids.
        return (Set<Long>) HRMServiceHelper.invokeHRMPService(
                "hbss", "IHBSSPermService", "getAdminOrgSetByPermItem",
                new Object[]{userId, appId, entityNumber, permItemId, isAdminOrgEnabled});
    }
    
    /**
     * @Description 根据工作角色ID获取人员
     */
    public static Map<Long,List<DynamicObject>> getPersonIdsByRoleId(List<Long> roleIds) {
        // Returns role id to the effective person-role rows; with no rows the empty map is
        // returned.
        Map<Long,List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
        QFilter roleFilter = new QFilter("role", QCP.in, roleIds);
        QFilter effectiveFilter = new QFilter("iseffective", QCP.equals, Boolean.TRUE);
        // Rows carry only person.id and role.id and are grouped by role id.
        DynamicObjectCollection personColl = serviceHelper.queryOriginalCollection("person.id,role.id",new QFilter[] { roleFilter, effectiveFilter});
        if(personColl!=null&&personColl.size()>0) {
            result = personColl.stream().collect(Collectors.groupingBy(dy->dy.getLong("role.id")));
        }
        return result;
    }

    
    /**
     * Creates the shared model at most once under the class lock; the property writes after the
     * block run on every call, outside the lock.
     */
    public static WorkRolesPageInfoModel getDefaultModel() {
        synchronized (WorkRoleServiceHelper.class) {
            if(defaultModel == null) {
                defaultModel = new WorkRolesPageInfoModel();
            }
        }
        // Every call writes the same fixed keys, so a value a caller changed on the shared model
        // is reset, for these properties, by the next call.
        HashMap<String, String> sidebarPageNumber = Maps.newHashMapWithExpectedSize(4);
        sidebarPageNumber.put("11070_S", "11070_S");
        sidebarPageNumber.put("10050_S", "10050_S");
        sidebarPageNumber.put("11050_S", "11050_S");
        sidebarPageNumber.put("1060_S", "1060_S");
        defaultModel.setSidebarPageNumber(sidebarPageNumber);
        defaultModel.setHisEntityTypeId("hbos_workroleshis");
        defaultModel.setWorkRolesPageNumber("hbos_workroles");
        defaultModel.setPositionPageNumber("hbos_position");
        defaultModel.setOrgTreeFilterdlg("hbos_orgtreefilterdialog");
        defaultModel.setProjectTeamQueryPageNumber("hbos_projteambase");
        defaultModel.setPersonRolerelPageNumber("hbos_personrolerellist");
        defaultModel.setRelationPageNumber("hbos_reportingrelation");
        defaultModel.setRelationSaveSourceApp("hbos");
        defaultModel.setRelationEventPageKey("hbos_reportrelopevent");
        defaultModel.setRelationHisPageKey("hbos_reportrelhis");
        defaultModel.setRelationHandlderName("kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService");
        defaultModel.setVirtualTeamRoleBillFormId("hbos_virtteamrolestpl");
        defaultModel.setVirtualTeamRoleFormId("hbos_virtteamrolef7");
        defaultModel.setProjectTeamRoleBillFormId("hbos_projteamrole");
        defaultModel.setProjectTeamRoleFormId("hbos_projteamworkrolef7");
        defaultModel.setAdminOrgRoleBillFormId("hbos_workroleslist");
        defaultModel.setAdminOrgRoleFormId("hbos_workroleslistf7");
        defaultModel.setVirtualTeamBillFormId("hbos_virtteambase");
        defaultModel.setVirtualTeamFormId("hbos_virtteamf7");
        defaultModel.setProjectTeamBillFormId("hbos_projectteam");
        defaultModel.setProjectTeamFormId("hbos_projteamf7");
        defaultModel.setAdminOrgBillFormId("hbos_adminorg");
        defaultModel.setAdminOrgFormId("hbos_adminorgtreelistf7");
        return defaultModel;
    }
    
    /**
     * 
     * @Description list集合转动态对象数组
     * @param list 集合
     * @return 动态对象数组
     */
    public static DynamicObject[] list2Array(List<DynamicObject> list) {
        // Keeps list order; an empty list gives an empty array.
        return list.stream().toArray(DynamicObject[]::new);
    }
}
