/*
 * Handles save, enable, disable and delete of administrative organizations in two phases through
 * one shared instance that keeps no per-call fields. The before phase pushes save, enable and
 * disable to the base organization service. It returns a result model holding success ids, failed
 * ids, error messages keyed by org id (0L for a batch-wide error) and, for save, the ids of the
 * sync records it wrote. The begin phase writes local data: structure rows and leaf flags, work
 * roles, enable status and management strategies. Save and delete end by marking the passed sync
 * record ids SUCCESS.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.HRSyncBOSStatus;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.constants.WorkRolesConstants;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;
import kd.hrmp.hbos.common.util.HBOSAdminOrgUtils;

/**
 * 行政组织操作服务：处理行政组织的保存、启用、停用、删除操作及其与[基础服务-行政组织]的同步
 */
public class AdminorgOperateService
{
    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(AdminorgOperateService.class);
        
    /**
     * 单例实例
     */
    private final static AdminorgOperateService adminOrgOpService = new AdminorgOperateService();
    
    /**
     * 不允许外部实例化
     */
    private AdminorgOperateService() 
    {
        
    }
    
    /**
     * 提供单例模式
     * 
     * @return AdminorgOperateService
     */
    public static AdminorgOperateService getInstance()
    {
        return adminOrgOpService;
    }
    
    /**
     * 执行将行政组织在[基础服务-行政组织]中进行保存、启用、停用操作 其他模块调用统一入口
     * 
     * @param adminOrgObjs
     *            行政组织动态实体
     * @param operate
     *            操作码
     * @return AdminOrgOperationResultModel
     */
    public AdminOrgOperationResultModel beforeExecuteOperationTransaction(DynamicObject[] adminOrgObjs, String operate)
    {
        return doBeforeExecuteOperationTransaction(adminOrgObjs, operate);
    }
    
    /**
     * 执行行政组织保存、启用、停用、删除操作的数据处理 其他模块调用统一入口
     * 
     * @param adminOrgObjs
     *            行政组织动态实体
     * @param operate
     *            操作码
     * @param recLogIdList
     *            记录表id
     */
    public void beginOperationTransaction(DynamicObject[] adminOrgObjs, String operate, List<Long> recLogIdList)
    {
        doBeginOperationTransaction(adminOrgObjs, operate, recLogIdList);
    }
    
    /**
     * 执行将行政组织在[基础服务-行政组织]中进行保存、启用、停用操作
     * 
     * @param adminOrgObjs
     *            行政组织动态实体
     * @param operate
     *            操作码
     */
    private AdminOrgOperationResultModel doBeforeExecuteOperationTransaction(DynamicObject[] adminOrgObjs, String operate)
    {
        // The model created here is returned unchanged for "delete" or any unrecognized code, so
        // callers get empty lists rather than null. A null operate throws NullPointerException at
        // the switch, as Java string switches do.
        AdminOrgOperationResultModel resultModel = new AdminOrgOperationResultModel();
        switch (operate)
        {
            case "save":
                // 保存操作的前置同步组织数据表，会在接口内部自行区分是新增操作还是修改操作
                resultModel = beforeSaveOperationTransaction(adminOrgObjs);
                break;
            
            case "enable":
                // Enable and disable send every given org to the remote service with no change
                // check, unlike save, which sends existing orgs only when a synced property
                // changed.
                resultModel = beforeEnableOperationTransaction(adminOrgObjs);
                break;
            
            case "disable":
                resultModel = beforeDisableOperationTransaction(adminOrgObjs);
                break;
            
            default:
                break;
        }
        
        return resultModel;
    }
    
    /**
     * 执行行政组织保存、启用、停用、删除操作的数据处理
     * 
     * @param adminOrgObjs
     *            行政组织动态实体
     * @param operate
     *            操作码
     * @param recLogIdList
     *            记录表id
     */
    private void doBeginOperationTransaction(DynamicObject[] adminOrgObjs, String operate, List<Long> recLogIdList)
    {
        // Unlike the before phase, "delete" is handled here. Save and delete end by marking the
        // passed sync record ids SUCCESS, while enable and disable write only org and role data.
        switch (operate)
        {
            case "save":
                beginSaveTransaction(adminOrgObjs, recLogIdList);
                break;
            
            case "enable":
                beginEnableTransaction(adminOrgObjs, recLogIdList);
                break;
            
            case "disable":
                beginDisableTransaction(adminOrgObjs, recLogIdList);
                break;
            
            case "delete":
                beginDeleteTransaction(adminOrgObjs, recLogIdList);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * 执行保存操作[新增或者修改]前的业务处理
     *
     * 业务处理逻辑是 : 先同步部分数据到[基础服务-行政组织]中
     * 
     * @param adminOrgObjs
     */
    private AdminOrgOperationResultModel beforeSaveOperationTransaction(DynamicObject[] adminOrgObjs)
    {
        // Both arrays are sized to the whole batch and filled from index 0, so every slot after
        // the last filled one stays null. Later steps rely on slot 0 to tell whether a group is
        // empty.
        int length = adminOrgObjs.length;
        DynamicObject[] isNewOrgs = new DynamicObject[length];
        DynamicObject[] isUpdateOrgs = new DynamicObject[length];
        
        int newCount = 0;
        int updateCount = 0;
        
        // 所有行政组织id
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(adminOrgObjs.length);
        
        // 保存行政组织DynamicObject
        Map<Long, DynamicObject> orgMap = Maps.newHashMapWithExpectedSize(adminOrgObjs.length);
        
        for (DynamicObject orgObj : adminOrgObjs)
        {
            // orgMap lets structure rows, which carry only the org id, be mapped back to the
            // incoming object. A duplicated id keeps the last object given for it.
            Long orgId = orgObj.getLong("id");
            orgIds.add(orgId);
            orgMap.put(orgId, orgObj);
        }
        
        // 查询已存在组织结构的行政组织
        DynamicObject[] updateStructs = AdminOrgBusinesServiceHelper.getAdminOrgStructureDynamicObject(orgIds);
        
        // 把存在的行政组织，赋值给存在集合
        for (DynamicObject struct : updateStructs)
        {
            // An org that already has a structure row is an update, and the rest stay new. Because
            // orgId is a Long, remove binds to remove(Object) and drops the first equal value, not
            // an index. Example: input ids 11, 12, 13 with a structure only for 12 gives
            // isUpdateOrgs [org12, null, null] and leaves orgIds [11, 13], so the next loop gives
            // isNewOrgs [org11, org13, null].
            Long orgId = struct.getLong("adminorg.id");
            orgIds.remove(orgId);
            isUpdateOrgs[updateCount++] = orgMap.get(orgId);
        }
        
        // 把orgIds剩余的行政组织，都取出，赋值给新集合
        if (orgIds.size() > 0)
        {
            for (Long orgId : orgIds)
            {
                isNewOrgs[newCount++] = orgMap.get(orgId);
            }
        }
        
        // 作为后续同步到[基础服务-行政组织]的同步记录表的状态变成功的依据
        List<Long> recLogIdList = Lists.newArrayListWithExpectedSize(16);
        
        // The remote save below runs even when no org is new. saveBosOrgInfo returns early only
        // for a one-slot array holding null, and otherwise hands the array with its null slots to
        // the sync helper.
        AdminOrgOperationResultModel newResultModel = null;
        
        // Slot 0 is null only when no org in the batch was new, since the array is filled from the
        // front. In that case no sync records are inserted and recLogIdList stays the empty list
        // created above.
        if (isNewOrgs[0] != null)
        {
            // 先插入同步组织数据表记录行
            recLogIdList = AdminOrgSyncBusinessHelper.insertNewSyncBosOrgRec(isNewOrgs, "new");
        }
        
        // 同步新数据到[基础服务-行政组织]
        newResultModel = saveBosOrgInfo(isNewOrgs, true);
        
        // 将插入记录表的结果回写
        batchUpdateSyncBosOrgRecStatus(recLogIdList, newResultModel);
        
        // 判断已存在的行政组织需要同步的属性是否发生变化
        Map<Long, Boolean> isPropChangeMap = AdminOrgSyncBusinessHelper.isBosOrgPropChange(isUpdateOrgs);
        
        // isBosOrgPropChange receives the update array with its null tail and returns, per org id,
        // whether a synced property changed. Only changed orgs are copied into updateOrgs, again
        // from the front, so unchanged existing orgs cause no sync record.
        DynamicObject[] updateOrgs = new DynamicObject[isUpdateOrgs.length];
        
        int count = 0;
        // 判断是否需要更新行政组织
        for (Map.Entry<Long, Boolean> changeEntry : isPropChangeMap.entrySet())
        {
            if (changeEntry.getValue())
            {
                // 属性发生变化的才需要同步
                updateOrgs[count++] = orgMap.get(changeEntry.getKey());
            }
        }
        
        // 作为后续同步到[基础服务-行政组织]的同步记录表的状态变成功的依据
        List<Long> recLogIdListUpdate = Lists.newArrayListWithExpectedSize(16);
        
        AdminOrgOperationResultModel updateResultModel = null;
        
        // This is the same slot-0 test as for new orgs: sync records of type "save" are written
        // only when at least one existing org changed.
        if (updateOrgs[0] != null)
        {
            // 先插入同步组织数据表记录行
            recLogIdListUpdate = AdminOrgSyncBusinessHelper.insertNewSyncBosOrgRec(updateOrgs, "save");
        }
        
        // 更新行政组织同步到[基础服务-行政组织]
        updateResultModel = saveBosOrgInfo(updateOrgs, false);
        
        // 将更新记录表的结果回写
        batchUpdateSyncBosOrgRecStatus(recLogIdListUpdate, updateResultModel);
        
        // 将插入和更新记录表id放入同一个集合回写状态
        recLogIdList.addAll(recLogIdListUpdate);
        
        // The new-org model becomes the combined result. It receives the merged record ids (new
        // first, then updates) plus the update batch's errors, failed ids and success ids. Status
        // write-back already happened per batch above, so a failure in one batch does not change
        // the status written for the other batch's records.
        newResultModel.setRecLogIdList(recLogIdList);
        newResultModel.addAllErrorMessage(updateResultModel.getErrorMessageMap());
        newResultModel.addAllFaildOrgIdList(updateResultModel.getFaildOrgIdList());
        newResultModel.addAllSuccessIdList(updateResultModel.getSuccessOrgIdList());
        
        return newResultModel;
    }

    /**
     * Chooses between BOS_COMPLETE and the discard path for one batch's records. Example: failed
     * list [] with no 0L key gives complete, while failed list [5], or an error stored under 0L,
     * takes the discard path.
     */
    private void batchUpdateSyncBosOrgRecStatus(List<Long> recLogIdList, AdminOrgOperationResultModel updateResultModel) {
        // A batch-wide error (key 0L) fails the batch as well, though it names no failed org.
        if (updateResultModel.getFaildOrgIdList().size() == 0 && !updateResultModel.getErrorMessageMap().containsKey(0L))
        {
            updateSyncBosOrgRecStatus(recLogIdList, true, updateResultModel);
        }
        else
        {
            updateSyncBosOrgRecStatus(recLogIdList, false, updateResultModel);
        }
    }
    
    /**
     * 执行启用操作的前置业务处理
     *
     * 业务处理逻辑是 : 先同步部分数据到[基础服务-行政组织]中
     * 
     * @param adminOrgObjs
     */
    private AdminOrgOperationResultModel beforeEnableOperationTransaction(DynamicObject[] adminOrgObjs)
    {
        // 批量修改远程服务
        AdminOrgOperationResultModel resultModel = enableBosOrgInfo(adminOrgObjs);
        // 启用操作不产生同步记录，返回空集合
        resultModel.setRecLogIdList(Lists.newArrayListWithExpectedSize(16));
        
        return resultModel;
    }

    /**
     * 执行停用操作的前置业务处理
     *
     * 业务处理逻辑是 : 先同步部分数据到[基础服务-行政组织]中
     * 
     * @param adminOrgObjs
     */
    private AdminOrgOperationResultModel beforeDisableOperationTransaction(DynamicObject[] adminOrgObjs)
    {
        // 批量修改远程服务
        AdminOrgOperationResultModel resultModel = disableBosOrgInfo(adminOrgObjs);
        // 停用操作不产生同步记录，返回空集合
        resultModel.setRecLogIdList(Lists.newArrayListWithExpectedSize(16));
        return resultModel;
    }

    /**
     * 开启事务执行启用操作
     * 
     * 业务处理逻辑是 : 判断当前行政组织是否有默认角色，没有就新增 就修改为启用状态
     * 
     * @param adminOrgObjs
     * @param recLogIdList
     */
    private void beginEnableTransaction(DynamicObject[] adminOrgObjs, List<Long> recLogIdList)
    {
        
        // 先获取启用的行政组织id
        List<Long> orgIds = getAdminOrgIds(adminOrgObjs);
        
        // 判断这些组织是否存在于行政组织角色表，通过orgId
        manageWorkRoles(orgIds);
    }
    
    /**
     * 开启事务执行停用操作
     * 
     * 业务处理逻辑是 : 行政组织停用、行政组织角色全部停用并记录修改历史数据
     * 
     * @param adminOrgObjs
     * @param recLogIdList
     */
    private void beginDisableTransaction(DynamicObject[] adminOrgObjs, List<Long> recLogIdList)
    {
        
        // 先获取停用的行政组织id
        List<Long> orgIds = getAdminOrgIds(adminOrgObjs);
        
        // 将行政组织表的状态由启用-->停用
        disableAdminOrgInfo(orgIds);
        
        // 将停用的行政组织对应的行政组织角色表记录由启用-->停用
        disableWorkRoles(orgIds);
    }

    /**
     * 删除操作，事务中进行数据操作
     * 
     * @param adminOrgObjs
     * @param recLogIdList
     */
    private void beginDeleteTransaction(DynamicObject[] adminOrgObjs, List<Long> recLogIdList)
    {
        
        // Structure rows are removed and parent leaf flags fixed first, then the strategies for
        // the same ids are deleted, and the sync records are marked SUCCESS last. An exception
        // thrown in either delete step propagates, so the status write is skipped.
        deleteAdminOrgInfo(adminOrgObjs);
        
        // 管控策略存在行政组织，也需要删除对应策略
        deleteDefManageStratgy(adminOrgObjs);
        
        // 更新同步记录表
        updateSyncBosOrgRecSuccess(recLogIdList);
    }
    
    /**
     * 新增和修改操作 需要进行对数据表进行保存操作
     * 
     * @param adminOrgObjs
     * @param recLogIdList
     */
    private void beginSaveTransaction(DynamicObject[] adminOrgObjs, List<Long> recLogIdList)
    {
        // 保存行政组织关联组织关系信息
        saveAdminOrgInfo(adminOrgObjs);
        
        // 更新同步记录表状态为成功
        updateSyncBosOrgRecSuccess(recLogIdList);
    }

    /**
     * 判断这些行政组织对应的角色表是否存在
     *
     * 存在就将状态修改为启用即可，
     *
     * 不存在就新增此组织的默认角色
     */
    private void manageWorkRoles(List<Long> orgIds)
    {
        
        // 判断是否存在行政组织角色信息
        Map<Long, Boolean> hasWorkRoles = hasWorkRoles(orgIds);
        
        // 新增的行政组织id
        List<Long> newOrgIds = new ArrayList<>();
        
        // 已存在的旧行政组织id
        List<Long> oldOrgIds = new ArrayList<>();
        
        // Each distinct org id falls into exactly one list. Orgs with any role row get their
        // system-created roles re-enabled, and orgs with none get a fresh set built from
        // templates. Enabling runs before creation.
        for (Map.Entry<Long, Boolean> workRolesEntry : hasWorkRoles.entrySet())
        {
            if (workRolesEntry.getValue())
            {
                oldOrgIds.add(workRolesEntry.getKey());
            }
            else
            {
                newOrgIds.add(workRolesEntry.getKey());
            }
        }
        
        enableWorkRoles(oldOrgIds);
        
        addNewWorkRoles(newOrgIds);
    }
    
    /**
     * 批量查询每一个行政组织是否存在行政组织角色
     * 
     * 每一个行政组织存在1到多个行政组织角色
     * 
     * @param orgIds
     * @return "每一个行政组织是否存在行政组织角色"的集合
     */
    private Map<Long, Boolean> hasWorkRoles(List<Long> orgIds)
    {
        
        // 这个集合就是存放返回值，默认都不存在角色
        Map<Long, Boolean> hasWorkRoles = Maps.newHashMapWithExpectedSize(orgIds.size());
        
        for (Long orgId : orgIds)
        {
            // Every requested id is seeded with FALSE so orgs without roles still appear in the
            // map. Duplicate ids collapse into one key.
            hasWorkRoles.put(orgId, Boolean.FALSE);
        }
        
        // An empty id list skips the query and yields an empty map.
        if (orgIds.size() > 0)
        {
            QFilter orgIdFilter = new QFilter("adminorg", "in", orgIds);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
            
            String workRolesFields = "id, adminorg.id";
            DynamicObject[] workRoles = serviceHelper.query(workRolesFields, new QFilter[] {orgIdFilter});
            
            // Any role row flips its org to TRUE. Several roles for one org just write the same
            // TRUE again.
            for (DynamicObject workRole : workRoles)
            {
                Long orgId = (Long)workRole.get("adminorg.id");
                hasWorkRoles.put(orgId, Boolean.TRUE);
            }
        }
        
        return hasWorkRoles;
    }
    
    /**
     * 批量查询每一个行政组织所属的系统创建的行政组织角色，让其启用
     * 
     * 每一个行政组织存在1到多个行政组织角色
     * 
     * @param orgIds
     */
    private void enableWorkRoles(List<Long> orgIds)
    {
        // 如果里面没有已存在的行政组织则无需修改其状态
        if (orgIds.size() == 0)
        {
            return;
        }
        
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        
        // 这里通过行政组织和角色来源类型确定需要启用的行政组织角色
        QFilter orgFilter = new QFilter("adminorg", "in", orgIds);
        // Only roles whose source type is system-created are loaded, so roles from other sources
        // keep their current state. The loaded roles are passed with the code "5" and the default
        // model.
        QFilter createFilter = new QFilter("rolesourcetype", "=", WorkRolesConstants.ROLES_SOURCE_TYPE_SYS);
        
        DynamicObject[] workRoles = serviceHelper.loadDynamicObjectArray(new QFilter[] {orgFilter, createFilter});
        
        // 批量启用行政组织角色并记录历史
        WorkRoleServiceHelper.saveWorkRolesHisComm("5", WorkRoleServiceHelper.getDefaultModel(), workRoles);
    }
    
    /**
     * 为没有角色的行政组织按角色模板新增行政组织角色
     * 
     * @param orgIds
     */
    private void addNewWorkRoles(List<Long> orgIds)
    {
        // 先获取启用且可适用于行政组织的角色模板
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroletemp");
        
        // Templates must have enable "1" and rangeofuse "0", and the sort on mainpeoincharge desc
        // puts the main-charge template first. With zero matching templates no role is built for
        // any org.
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter rangeFilter = new QFilter("rangeofuse", "=", "0");
        
        String selectFields = "name, description, roletype, mainpeoincharge";
        // 这里主岗排在最前面，其他岗位的parentrole指向当前主岗
        DynamicObject[] temps =
            serviceHelper.query(selectFields, new QFilter[] {statusFilter, rangeFilter}, "mainpeoincharge desc");
        
        // 用于存储保存的行政组织角色数据
        DynamicObjectCollection workRoles = new DynamicObjectCollection();
        
        // 生效时间和创建时间
        Date date = new Date();
        
        // Role objects are built from the hbos_workroles entity type. serviceHelper is switched to
        // hbss_orgteam only to create empty objects that carry an org id as a reference.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hbos_workroles");
        
        // 用于组装团队数据
        serviceHelper = new HRBaseServiceHelper("hbss_orgteam");
        
        // 设置上级行政组织
        Map<Long, Long> parentIdMap = Maps.newHashMapWithExpectedSize(orgIds.size());
        // getParentRoleByOrgId fills both maps: parentIdMap from org id to parent org id, and
        // parentRoleMap from parent org id to that parent's main-charge role.
        Map<Long, DynamicObject> parentRoleMap = Maps.newHashMapWithExpectedSize(orgIds.size());
        
        // 获取父级的主岗
        getParentRoleByOrgId(orgIds, parentIdMap, parentRoleMap);
        
        // Each org gets one role per template. mainChargeRole, parentOrg and the orgteam reference
        // are created fresh for every org, so roles never link to another org of the same batch.
        for (Long orgId : orgIds)
        {
            // 主岗
            DynamicObject mainChargeRole = null;
            DynamicObject parentOrg = null;
            // 在遍历模板前，组装好
            DynamicObject orgteam = serviceHelper.generateEmptyDynamicObject();
            
            // Templates arrive with the main-charge one first because they are sorted by
            // mainpeoincharge desc. mainChargeRole is therefore already set when the other
            // templates are processed. If no enabled main-charge template exists, the other roles
            // get null for parentrole and parentorg.
            for (DynamicObject temp : temps)
            {
                // Each role gets a generated number and a fresh id. The id is set before the
                // object is kept as mainChargeRole, so later sibling roles can reference the main
                // role object in parentrole.
                DynamicObject workRoleObj = new DynamicObject(mainEntityType);
                
                // 名称
                workRoleObj.set("name", temp.get("name"));
                // 描述
                workRoleObj.set("description", temp.get("description"));
                
                // 角色类型
                workRoleObj.set("roletype", temp.get("roletype"));
                // 是否主岗
                workRoleObj.set("mainpeoincharge", temp.get("mainpeoincharge"));
                // 角色模板
                workRoleObj.set("roletemple", temp.get("id"));
                // 生效时间
                workRoleObj.set("startdate", date);
                // 行政组织id
                orgteam.set("id", orgId);
                // The same orgteam object is set as adminorg on every role of this org, and each
                // pass writes the same orgId into it.
                workRoleObj.set("adminorg", orgteam);
                // 生成时间
                workRoleObj.set("createtime", date);
                // 启用状态
                workRoleObj.set("enable", "1");
                // 数据状态
                workRoleObj.set("status", "C");
                // 编码
                String number = NumberGenerater.getInstance().generaterNextNumber(date, "ROLES");
                workRoleObj.set("number", number);
                // 组织类型
                workRoleObj.set("teamtype", HBOSAdminOrgConstants.ORGTEAM_TEAMTYPE_ADMINORG);
                // 机构类型
                workRoleObj.set("orgtype", HBOSAdminOrgConstants.ORGTEAM_ORGTYPE_NORMAL);
                // 角色来源 - 系统创建
                workRoleObj.set("rolesourcetype", WorkRolesConstants.ROLES_SOURCE_TYPE_SYS);
                
                // 是否主岗，用于给其他岗位的父角色赋值
                workRoleObj.set("mainpeoincharge", temp.get("mainpeoincharge"));
                
                // 生成角色id
                Long roleId = genWorkRoleId();
                // 为role主表id赋值
                workRoleObj.set("id", roleId);
                
                // The main-charge role links upward: its parentrole is the parent org's
                // main-charge role and its parentorg is the parent org. A parent id of null or 0
                // is treated as a root and leaves both unset. A parent without a main-charge role
                // gives a null parentrole from the map. Example: org 7 under org 3, whose main
                // role is R, with templates M (main) and A, yields M7 with parentrole R and
                // parentorg 3, and A7 with parentrole M7 and parentorg 7.
                if (temp.getBoolean("mainpeoincharge"))
                {
                    mainChargeRole = workRoleObj;
                    
                    parentOrg = orgteam;
                    
                    
                    Long parentId = parentIdMap.get(orgId);
                    
                    // 如果存在上级组织，父角色指向上级组织的主岗
                    
                    if (parentId != null && !parentId.equals(0L))
                    {
                        workRoleObj.set("parentrole", parentRoleMap.get(parentId));
                        
                        // 将父级id封装到父级
                        DynamicObject parentOrgteam = serviceHelper.generateEmptyDynamicObject();
                        
                        parentOrgteam.set("id", parentId);
                        
                        // 父级组织id
                        workRoleObj.set("parentorg", parentOrgteam);
                    }
                }
                else
                {
                    // 其他岗位的父角色指向当前组织的主岗，需要的是DynamicObject
                    workRoleObj.set("parentrole", mainChargeRole);
                    // Non-main roles take parentorg from parentOrg, which is this org's own
                    // orgteam, not its parent org.
                    workRoleObj.set("parentorg", parentOrg);
                }
                
                workRoles.add(workRoleObj);
            }
            
        }
        
        // 给新增角色设置父角色属性
        WorkRoleServiceHelper.setParentRoleForAdminOrg(workRoles);
        
        // 通过服务批量保存新增的管理角色
        OperationResult result = WorkRoleServiceHelper.saveWorkRolesHis("2", workRoles.toArray(new DynamicObject[] {}));
        
        // 读取操作错误信息: a failed save is raised, so enable does not report success without the roles.
        if (!result.isSuccess())
        {
            // Roles for all orgs in the batch are saved in one call with code "2", so a single
            // failure message is raised for the whole batch.
            throw new KDBizException(result.getMessage());
        }
        
    }
    
    /**
     * Fills the two caller-supplied maps as output and returns nothing. A parent id is collected
     * once per org, so siblings repeat their parent id, and the raw list goes to the main-charge
     * lookup. Parents with no main-charge role get no entry in parentRoleMap.
     */
    private void getParentRoleByOrgId(List<Long> orgIds, Map<Long, Long> parentIdMap,
        Map<Long, DynamicObject> parentRoleMap)
    {
        DynamicObject[] orgs = AdminOrgBusinesServiceHelper.getAdminOrgByIds(orgIds);
        
        List<Long> parentOrgIds = Lists.newArrayListWithExpectedSize(orgs.length);
        for (DynamicObject org : orgs)
        {
            Long orgId = org.getLong("id");
            Long parentOrgId = org.getLong("parent.id");
            
            parentOrgIds.add(parentOrgId);
            
            parentIdMap.put(orgId, parentOrgId);
        }
        
        // 查找父级的主岗角色
        DynamicObject[] parentRoles =
            WorkRoleServiceHelper.getMainChargeRoleByOrgIds(parentOrgIds, "hbos_workroles");
        
        for (DynamicObject parentRole : parentRoles)
        {
            Long parentOrgId = parentRole.getLong("adminorg.id");
            parentRoleMap.put(parentOrgId, parentRole);
        }
    }

    // ***********************************************************************************************
    // ************************************** 以下停用操作方法 ********************************************
    // ***********************************************************************************************
    
    /**
     * 停用对应的行政组织，
     * 
     * 多个行政组织停用都可以放入集合中进行执行
     * 
     * @param orgIds
     *            需要停用的组织id
     */
    private void disableAdminOrgInfo(List<Long> orgIds)
    {
        
        // Only the enable field is selected. Each loaded row is set to "0" and all are saved in
        // one batch. Ids with no hbos_adminorg row yield nothing to save.
        QFilter orgIdFilter = new QFilter("id", "in", orgIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        
        // 只查询enable字段即可
        DynamicObject[] adminOrgDyc = serviceHelper.query("enable", new QFilter[] {orgIdFilter});
        
        DynamicObjectCollection newAdminOrgDyc = new DynamicObjectCollection();
        
        for (DynamicObject adminOrgDynObj : adminOrgDyc)
        {
            adminOrgDynObj.set("enable", "0");
            newAdminOrgDyc.add(adminOrgDynObj);
        }
        serviceHelper.save(newAdminOrgDyc);
    }
    
    /**
     * 将停用的行政组织关联的启用角色状态修改为停用 --1改为0
     * 
     * @param orgIds
     *            需要停用的组织id
     */
    private void disableWorkRoles(List<Long> orgIds)
    {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        
        // Only roles still enabled ("1") under the given orgs are loaded, so roles already
        // disabled are not passed on. The loaded roles go with code "6" and the default model.
        QFilter orgFilter = new QFilter("adminorg", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        
        // 这里存在多个行政组织，更新行政组织角色状态
        DynamicObject[] workRoles = serviceHelper.loadDynamicObjectArray(new QFilter[] {orgFilter, enableFilter});
        
        // 停用状态及当天的生效日期由 saveWorkRolesHisComm 设置
        WorkRoleServiceHelper.saveWorkRolesHisComm("6", WorkRoleServiceHelper.getDefaultModel(), workRoles);
    }
    
    // ***********************************************************************************************
    // ************************************** 以下删除操作方法 ********************************************
    // ***********************************************************************************************
    
    /**
     * 将被删除的行政组织直接从行政结构表中剔除，并把不再有下级的上级组织更新为叶子节点
     * 
     * @param adminOrgObjs
     *            待删除的行政组织实体数据
     */
    private void deleteAdminOrgInfo(DynamicObject[] adminOrgObjs)
    {
        // 1. 拼接orgId过滤条件并获取删除的行政组织本身id数组
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(adminOrgObjs.length);
        for (DynamicObject adminOrgObj : adminOrgObjs)
        {
            orgIds.add(adminOrgObj.getLong("id"));
        }

        // 2. 通过orgIds获取上级组织id集合parentIds
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        QFilter idFilter = new QFilter("adminorg", "in", orgIds);
        QFilter[] orgIdFilterArray = {idFilter,};
        // Structure rows are read with queryOriginalArray. A parent id is collected once per
        // deleted org, so a parent with two deleted children appears twice in parentIds.
        DynamicObject[] adminOrgStructDynObjs = structServiceHelper.queryOriginalArray("adminorg.id,parent.id,longnumber", orgIdFilterArray);
        List<Long> parentIds = Lists.newArrayListWithExpectedSize(adminOrgStructDynObjs.length);
        for (DynamicObject adminOrgStructDynObj : adminOrgStructDynObjs)
        {
            Long parentId = adminOrgStructDynObj.getLong("parent.id");
            parentIds.add(parentId);
        }

        // 3. 如果上级组织除被删除的组织外没有其他下级，则修改该上级为【叶子】，否则不修改

        // 查出这些上级下未被删除的子组织结构
        QFilter parentIdFilter = new QFilter("parent.id", "in", parentIds);
        // Reassigning idFilter does not affect orgIdFilterArray, which still holds the first
        // adminorg filter and is reused for the final delete. The children found here are the
        // siblings that survive the delete.
        idFilter = new QFilter("adminorg.id", "not in", orgIds);
        QFilter[] orgFilterArray = {parentIdFilter,idFilter};
        DynamicObject[] childOrgDys = structServiceHelper.query("parent.id", orgFilterArray);

        //初始 先假定所有上级都为【叶子】节点
        List<Long> leafOrgIds = new ArrayList<>(parentIds); //这里的父级，要求是直属父级
        
        //仍有下级的上级不是叶子节点，应当从叶子节点剔除
        for (DynamicObject childOrgDy : childOrgDys) 
        {
            // Example: parent P has children A and B. Deleting A finds B under P, so P is dropped
            // from the list and stays a non-leaf. Deleting both A and B finds no child of P, so P
            // stays in the list and is set to leaf.
            Long parentId = childOrgDy.getLong("parent.id");
            // A parent appears once per deleted child, so every occurrence is dropped.
            leafOrgIds.removeIf(parentId::equals);
        }

        // 将叶子的上级组织更新为【叶子】
        idFilter = new QFilter("adminorg.id", "in", leafOrgIds);
        // Only the isleaf field is selected. The leaf update is saved before the deleted orgs' own
        // rows are removed.
        DynamicObject[] leafOrgDys = structServiceHelper.query("isleaf", new QFilter[] {idFilter});
        for (DynamicObject leafOrgDy : leafOrgDys)
        {
            leafOrgDy.set("isleaf", "1");
        }
        structServiceHelper.save(leafOrgDys);

        // 4. 删除结构表中被删除组织的数据
        structServiceHelper.deleteByFilter(orgIdFilterArray);
    }
    
    /**
     * 删除行政组织相关的管控策略及其历史数据
     * 
     * @param adminOrgObjs
     *            待删除的行政组织实体数据
     */
    private void deleteDefManageStratgy(DynamicObject[] adminOrgObjs)
    {
        // 1. 拼接orgId过滤条件
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(adminOrgObjs.length);
        for (DynamicObject adminOrgObj : adminOrgObjs)
        {
            orgIds.add(adminOrgObj.getLong("id"));
        }
        
        // 2. 删除管控策略表及其历史表
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_defmanagestratgy");
        // One filter array on adminorg is used for both the strategy table and its history table,
        // so both lose every row for the deleted orgs.
        QFilter idFilter = new QFilter("adminorg", "in", orgIds);
        QFilter[] filters = {idFilter,};
        serviceHelper.deleteByFilter(filters);
        serviceHelper = new HRBaseServiceHelper("haos_defmanagestratgy_his"); // 这是他的历史表名
        serviceHelper.deleteByFilter(filters);
        
    }
    
    /**
     * 操作成功之后返写同步记录表的状态为成功
     * 
     * @param recLogIdList
     *            同步记录表id集合
     */
    private void updateSyncBosOrgRecSuccess(List<Long> recLogIdList)
    {
        // A null list skips the update, while an empty list is still passed to the helper.
        if (recLogIdList != null)
        {
            AdminOrgSyncBusinessHelper.updateSyncBosOrgRecStatus(recLogIdList, HRSyncBOSStatus.SUCCESS);
        }
        
    }
    
    /**
     * 获取行政组织的id集合
     * 
     * @param adminOrg
     *            行政组织实体数据
     * @return 行政组织id集合
     */
    private List<Long> getAdminOrgIds(DynamicObject[] adminOrg)
    {
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(adminOrg.length);
        for (DynamicObject org : adminOrg)
        {
            Long orgId = org.getLong("id");
            orgIds.add(orgId);
        }
        return orgIds;
    }
    
    /**
     * 生成行政组织角色id
     * 
     * @return 角色id
     */
    private long genWorkRoleId()
    {
        // Ids are drawn through ORM.genLongId for the hbss_workroles entity.
        return ORM.create().genLongId("hbss_workroles");
    }
    
    /**
     * 批量保存行政组织同步到[基础服务-行政组织]
     * 
     * @param dys
     *            要保存的行政组织实体数据
     * @param isAddNewOrg
     *            是否是新增行政组织，true 是；false 否
     * 
     * @return AdminOrgOperationResultModel
     */
    private AdminOrgOperationResultModel saveBosOrgInfo(DynamicObject[] dys, boolean isAddNewOrg)
    {
        AdminOrgOperationResultModel resultModel = new AdminOrgOperationResultModel();
        
        try
        {
            // The early return covers only a batch of one whose slot is null, such as a save with
            // a single org that was not new. Longer arrays with null slots go to the helper.
            if (dys.length == 1 && dys[0] == null)
            {
                return resultModel;
            }

            List<OrgParam> orgParamList = AdminOrgSyncBusinessHelper.saveOrgUnit(dys, isAddNewOrg);

            // A null list from the helper is taken as full success, and every org in the batch is
            // added to the success list; empty slots are skipped.
            if (orgParamList != null)
            {
                handleAdminOrgSyncResult(resultModel, orgParamList);
            }
            else
            {
                for (DynamicObject dyc : dys)
                {
                    if (dyc != null)
                    {
                        resultModel.addSuccessId(dyc.getLong("id"));
                    }
                }
            }

        }
        catch (Exception exception)
        {
            // Any exception, including one from the helper, is logged and turned into a single
            // error under key 0L with no failed ids. batchUpdateSyncBosOrgRecStatus treats that
            // key as a batch failure.
            logger.error(exception);
            
            // 同步出错时，收集异常消息
            resultModel.addErrorMessage(0L,
                ResManager.loadKDString("行政组织同步到“系统云-基础服务-行政组织”失败，原因", "AdminOrgSaveOp_0", "hrmp-hbos-business",
                    new Object[0])
                    + ":" + exception.getMessage());
        }
        
        return resultModel;
    }
    
    /**
     * 处理行政组织同步到[基础服务-行政组织]的结果
     * 
     * @param resultModel
     *            组织单元操作结果集
     * @param orgParamList
     *            组织单元结合
     */
    private void handleAdminOrgSyncResult(AdminOrgOperationResultModel resultModel, List<OrgParam> orgParamList)
    {
        for (OrgParam orgParam : orgParamList)
        {
            // Each OrgParam lands in exactly one list. A failure message joins the org number, the
            // localized text and the helper's reason with colons, and is keyed by that org id so
            // it can be shown per org.
            Long orgId = orgParam.getId();
            
            if (!orgParam.isSuccess())
            {
                String number = orgParam.getNumber();
                String message = number + ":"
                    + ResManager.loadKDString("行政组织同步到“系统云-基础服务-行政组织”失败，原因", "AdminOrgSaveOp_0", "hrmp-hbos-business", new Object[0])
                    + ":"
                    + orgParam.getMsg();
                
                // 失败后记录
                resultModel.addFaildOrgId(orgId);
                resultModel.addErrorMessage(orgId, message);
            }
            else
            {
                // 成功后记录
                resultModel.addSuccessId(orgId);
            }
        }
    }

    /**
     * 启用组织单元信息 对应到[基础服务-行政组织]
     * 
     * @param dys
     *            要修改的行政组织实体数据
     * @return AdminOrgOperationResultModel
     */
    private AdminOrgOperationResultModel enableBosOrgInfo(DynamicObject[] dys)
    {
        AdminOrgOperationResultModel resultModel = new AdminOrgOperationResultModel();

        try
        {
            // The remote enable runs in a new transaction opened by TX.requiresNew and closed when
            // the try block ends, separate from the caller's transaction. Only failures are
            // recorded, and unlike saveBosOrgInfo no success ids are added, so the success list
            // stays empty even when every org is enabled.
            try (TXHandle h = TX.requiresNew())
            {
                List<OrgParam> orgParamList = AdminOrgSyncBusinessHelper.enableOrgUnit(dys);

                for (OrgParam orgParam : orgParamList)
                {
                    Long orgId = orgParam.getId();
                    
                    if (!orgParam.isSuccess())
                    {
                        String number = orgParam.getNumber();
                        String message = number + ":"
                                + ResManager.loadKDString("行政组织同步到“系统云-基础服务-行政组织”失败，原因", "AdminOrgSaveOp_0", "hrmp-hbos-business", new Object[0])
                                + ":"
                                + orgParam.getMsg();
                        
                        // 失败后记录
                        resultModel.addFaildOrgId(orgId);
                        resultModel.addErrorMessage(orgId, message);
                    }
                }
            }

        }
        catch (Exception exception)
        {
            logger.error(exception);
            
            // 同步出错时，收集异常消息
            resultModel.addErrorMessage(0L,
                    ResManager.loadKDString("行政组织同步到“系统云-基础服务-行政组织”失败，原因", "AdminOrgSaveOp_0", "hrmp-hbos-business",
                            new Object[0])
                            + ":" + exception.getMessage());
        }

        return resultModel;
    }

    /**
     * 停用组织单元信息 对应到[基础服务-行政组织]
     * 
     * @param dys
     *            要修改的行政组织实体数据
     * @return AdminOrgOperationResultModel
     */
    private AdminOrgOperationResultModel disableBosOrgInfo(DynamicObject[] dys)
    {
        AdminOrgOperationResultModel resultModel = new AdminOrgOperationResultModel();

        try
        {
            // Mirrors enableBosOrgInfo with disableOrgUnit: it uses a separate transaction,
            // records failures only, and turns any exception into a batch error under key 0L.
            try (TXHandle h = TX.requiresNew())
            {
                List<OrgParam> orgParamList = AdminOrgSyncBusinessHelper.disableOrgUnit(dys);

                for (OrgParam orgParam : orgParamList)
                {
                    Long orgId = orgParam.getId();
                    
                    if (!orgParam.isSuccess())
                    {
                        String number = orgParam.getNumber();
                        String message = number + ":"
                                + ResManager.loadKDString("行政组织同步到“系统云-基础服务-行政组织”失败，原因", "AdminOrgSaveOp_0", "hrmp-hbos-business", new Object[0])
                                + ":"
                                + orgParam.getMsg();
                        
                        // 失败后记录
                        resultModel.addFaildOrgId(orgId);
                        resultModel.addErrorMessage(orgId, message);
                    }
                }
            }

        }
        catch (Exception exception)
        {
            logger.error(exception);
            
            // 同步出错时，收集异常消息
            resultModel.addErrorMessage(0L,
                    ResManager.loadKDString("行政组织同步到“系统云-基础服务-行政组织”失败，原因", "AdminOrgSaveOp_0", "hrmp-hbos-business",
                            new Object[0])
                            + ":" + exception.getMessage());
        }

        return resultModel;
    }
    
    /**
     * 保存行政组织，将行政组织结构信息保存到组织关系模型中去
     * 
     * @param adminOrgObjs
     *            要保存的行政组织实体数据
     */
    private void saveAdminOrgInfo(DynamicObject[] adminOrgObjs)
    {
        // 保存行政组织关联组织关系信息
        saveAdminOrgRelateInfo(adminOrgObjs);
    }
    
    /**
     * 保存行政组织相关的组织关系信息到行政组织结构表
     * 
     * @param dys
     *            要保存的行政组织实体数据
     */
    private void saveAdminOrgRelateInfo(DynamicObject[] dys)
    {
        // 遍历行政组织实体对象数组，对每个行政组织，如果还没有组织结构，则新增行政组织结构；
        // 否则修改行政组织关联的行政组织结构信息
        for (DynamicObject adminOrgDynObj : dys)
        {
            // Each org is handled on its own. Its structure row is looked up by org id, and a
            // missing row means the org is new to the structure table.
            Long orgId = (Long)adminOrgDynObj.get("id");
            QFilter idFilter = new QFilter("adminorg.id", "=", orgId);
            QFilter[] orgIdFilterArray = {idFilter,};
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            DynamicObject oldOrgStructDynObj =
                serviceHelper.queryOne("id, adminorg, longnumber, parent, level, isleaf, fullname, sortcode, adminorg.parent", orgIdFilterArray);
            if (oldOrgStructDynObj == null)
            {
                addNewAdminOrgStructure(adminOrgDynObj);
            }
            else
            {
                modifyAdminOrgStructure(adminOrgDynObj, oldOrgStructDynObj);
                // 如果父组织改变，则处理当前行政组织相关的人员策略变更
                Long newParentOrgId = adminOrgDynObj.getLong("parent.id");
                // The previous parent is read through the structure row's adminorg reference and
                // compared by id with the incoming parent. Only a differing id triggers the
                // strategy change for this org.
                Long oldParentOrgId = oldOrgStructDynObj.getLong("adminorg.parent.id");
                if (!oldParentOrgId.equals(newParentOrgId))
                {
                    StratgyChangeServiceHelper.empStratgyChangeByParentChange(oldParentOrgId, newParentOrgId, orgId);
                }
            }
        }
    }
    
    /**
     * 为新组织，新增一个组织结构关联
     * 
     * @param adminOrgDynObj
     *            要保存的行政组织实体数据
     */
    private void addNewAdminOrgStructure(DynamicObject adminOrgDynObj)
    {
        // 行政组织编码
        String number = (String)adminOrgDynObj.get("number");
        // 组织排序号
        String index = adminOrgDynObj.get("index").toString();
        // The sort index is normalized by changeNumberToThree before use. It serves both as a
        // root's sort code and as the last segment of a child's sort code.
        index = HBOSAdminOrgUtils.changeNumberToThree(index);
        // 行政组织名称
        ILocaleString nameLocaleVal = adminOrgDynObj.getLocaleString("name");
        // 新增行政组织结构实体
        DynamicObject orgStructDynObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_adminstruct"));
        // 查找父实体数据
        DynamicObject parentOrgStructDynObj = getParentStructDynamicObject(adminOrgDynObj);
        // 组织结构：长编码
        String curOrgLongNumber = "";
        // 组织结构：组织全路径名称
        ILocaleString curOrgFullName;
        // 组织结构层级
        int level = 1;
        // 如果父实体存在
        if (parentOrgStructDynObj != null)
        {
            // 从父组织结构里拼接出自己的长编码、排序码、层级、全路径名称
            // 组织结构：长编码
            curOrgLongNumber =
                HBOSAdminOrgUtils.getOrgLongNumberString((String)parentOrgStructDynObj.get("longnumber"), number);
            // 组织排序码
            String curSortCode =
                HBOSAdminOrgUtils.getOrgLongNumberString(parentOrgStructDynObj.getString("sortcode"), index);
            // 组织结构：组织全路径名称
            curOrgFullName =
                HBOSAdminOrgUtils.getOrgFullNameString(parentOrgStructDynObj.getLocaleString("fullname"),
                    nameLocaleVal);
            // 组织结构级别为父级别+1
            orgStructDynObj.set("longnumber", curOrgLongNumber);
            orgStructDynObj.set("fullname", curOrgFullName);
            // Level is one more than the parent's, and a root keeps level 1. A parent org with no
            // structure row is handled like no parent, so the org is stored as a root.
            level = parentOrgStructDynObj.getInt("level") + 1;
            orgStructDynObj.set("level", level);
            // 设置组织结构的父组织
            orgStructDynObj.set("parent", adminOrgDynObj.get("parent"));
            // 设置行政组织结构对应的基础行政组织
            orgStructDynObj.set("adminorg", adminOrgDynObj);
            // 设置组织结构排序码
            orgStructDynObj.set("sortcode", curSortCode);
            
            // 保存行政组织结构实体到组织结构表 hbos_adminstruct
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            // 保存此组织结构实体数据
            orgStructDynObj.set("isleaf", Boolean.TRUE);
            // The new row starts as a leaf because an org that has just been created has no
            // children.
            serviceHelper.saveOne(orgStructDynObj);
            // 修改其父实体数据为非叶子节点
            parentOrgStructDynObj = serviceHelper.queryOne(parentOrgStructDynObj.get("id"));
            // The parent row is loaded again by id because the earlier query selected no isleaf
            // field. It is then marked as a non-leaf, since it now has this child.
            parentOrgStructDynObj.set("isleaf", Boolean.FALSE);
            serviceHelper.saveOne(parentOrgStructDynObj);
        }
        else
        {
            // 如果父实体不存在，则此组织无父组织，即它是根节点，直接赋值即可
            orgStructDynObj.set("sortcode", index);
            // A root's long number, sort code and full name are just its own values, and no parent
            // reference is set.
            orgStructDynObj.set("longnumber", number);
            orgStructDynObj.set("fullname", nameLocaleVal);
            orgStructDynObj.set("level", level);
            orgStructDynObj.set("isleaf", Boolean.TRUE);
            orgStructDynObj.set("adminorg", adminOrgDynObj);
            
            // 保存行政组织结构实体到组织结构表 hbos_adminstruct
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            serviceHelper.saveOne(orgStructDynObj);
        }
        
    }
    
    /**
     * 修改行政组织，同步更新组织结构关联
     *
     * @param adminOrgDynObj
     *            要保存的新行政组织实体数据，包括新的行政组织信息(parent,number,index,id...)
     * @param oldOrgStructDynObj
     *            老组织结构数据
     */
    private void modifyAdminOrgStructure(DynamicObject adminOrgDynObj, DynamicObject oldOrgStructDynObj)
    {
        Long orgId = (Long)adminOrgDynObj.get("id");
        // 根据行政组织Id查询到行政组织关联的组织结构信息
        DynamicObject oldAdminOrgStructDynObj = AdminOrgBusinesServiceHelper.getAdminOrgStructureDynamicObject(orgId);
        
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter[] orgIdFilterArray = {idFilter,};
        // 查询待更新的行政组织老数据
        DynamicObject oldAdminOrgDynObj = serviceHelper.queryOne("id,name,number,index", orgIdFilterArray);
        // 如果当前行政组织上级变化，则更新旧父组织为叶子节点，并且如果新父组织为叶子节点，则更新其为非叶子节点
        DynamicObject newParentOrgDynObj = adminOrgDynObj.getDynamicObject("parent");
        // The old parent comes from the stored structure row and the new one from the incoming
        // org. Either may be null for a root.
        DynamicObject oldParentOrgDynObj = oldAdminOrgStructDynObj.getDynamicObject("parent");
        
        // 如果行政组织上级变化或者行政组织编码变化或者排序码发生变化，则更新当前行政组织，及其下级行政组织的上级和长编码等属性
        if (oldParentOrgDynObj != null
            && !AdminOrgBusinesServiceHelper.isLongPropValueEquals(newParentOrgDynObj, oldParentOrgDynObj, "id")
            || !AdminOrgBusinesServiceHelper.isStringPropValueEquals(adminOrgDynObj, oldAdminOrgDynObj, "number")
            || !AdminOrgBusinesServiceHelper.isIndexPropValueEquals(adminOrgDynObj, oldAdminOrgDynObj))
        {
            // && binds tighter than ||, so the outer test reads: (old parent set and parent id
            // changed) or number changed or index changed. Levels in the subtree are recomputed
            // only when both parents exist and differ. A number or index change alone rewrites
            // long numbers only.
            if (newParentOrgDynObj != null && oldParentOrgDynObj != null
                && !AdminOrgBusinesServiceHelper.isLongPropValueEquals(newParentOrgDynObj, oldParentOrgDynObj, "id"))
            {
                AdminOrgBusinesServiceHelper.updateSubOrgStructureLevel(adminOrgDynObj, oldAdminOrgStructDynObj);// 修改下级组织结构和行政节点的层级
            }
            // Descendants are rewritten before this org's own row, using the structure row loaded
            // at the start of this method.
            AdminOrgBusinesServiceHelper.updateSubOrgStructureLongNumber(adminOrgDynObj, oldAdminOrgStructDynObj);// 修改下级组织结构和行政节点的长编码
            updateAdminOrgStructure(adminOrgDynObj, oldOrgStructDynObj);// 更新组织结构表中的记录长编码
            // The old parent is checked for other children only after this org's row points away from it.
            if (oldParentOrgDynObj != null
                && !AdminOrgBusinesServiceHelper.isLongPropValueEquals(newParentOrgDynObj, oldParentOrgDynObj, "id"))
            {
                updateOldParentOrgStructLeaf(oldParentOrgDynObj);
            }
            if (newParentOrgDynObj != null && oldParentOrgDynObj != null
                && !AdminOrgBusinesServiceHelper.isLongPropValueEquals(newParentOrgDynObj, oldParentOrgDynObj, "id"))
            {
                // The new parent becomes a non-leaf last. When it already is a non-leaf, nothing
                // is written.
                updateNewParentOrgStructureLeaf(newParentOrgDynObj, oldParentOrgDynObj);
            }
        }
    }
    
    /**
     * 更新行政组织的新父级组织结构，如果新父级是叶子节点，则修改为非叶子节点
     * 
     * @param newParentOrgDynObj
     *            新父级行政组织实体数据
     * @param oldParentOrgDynObj
     *            老父级行政组织实体数据
     */
    private void updateNewParentOrgStructureLeaf(DynamicObject newParentOrgDynObj, DynamicObject oldParentOrgDynObj)
    {
        // 如果新父级组织是叶子节点，则改变其为非叶子节点
        Long newParentOrgId = newParentOrgDynObj.getLong("id");
        DynamicObject newParentOrgStructDynObj =
            AdminOrgBusinesServiceHelper.getAdminOrgStructureDynamicObject(newParentOrgId);
        // Nothing is written when the new parent is already a non-leaf. Otherwise its row is
        // reloaded by org id and saved with updateOne.
        if (newParentOrgStructDynObj.getBoolean("isleaf"))
        {
            QFilter idFilter = new QFilter("adminorg", "=", newParentOrgId);
            QFilter[] parentStructFilterArray = {idFilter};
            String selectFields = "id, level, parent, isleaf, adminorg ";
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            DynamicObject parentOrgStructDynObj = serviceHelper.queryOne(selectFields, parentStructFilterArray);
            parentOrgStructDynObj.set("isleaf", Boolean.FALSE);
            serviceHelper.updateOne(parentOrgStructDynObj);
        }
    }
    
    /**
     * 更新行政组织的旧父级组织结构，如果旧父级已经没有子节点，则修改为叶子节点
     * 
     * @param oldParentOrgDynObj
     *            老父级行政组织实体数据
     */
    private void updateOldParentOrgStructLeaf(DynamicObject oldParentOrgDynObj)
    {
        // 如果旧父级组织已经没有子行政组织了，则改变其为叶子行政组织
        Long oldParentId = oldParentOrgDynObj.getLong("id");
        QFilter idFilter = new QFilter("parent.id", "=", oldParentId);
        QFilter[] parentStructFilterArray = {idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        DynamicObject subOrgOfOldParentDynObj = serviceHelper.queryOne(parentStructFilterArray);
        // Any remaining structure row under the old parent keeps it a non-leaf. Only when none is
        // found is its own row set to leaf.
        if (subOrgOfOldParentDynObj == null)
        {
            idFilter = new QFilter("adminorg", "=", oldParentId);
            parentStructFilterArray = new QFilter[] {idFilter};
            serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            DynamicObject oldParentOrgStructDynObj = serviceHelper.queryOne(parentStructFilterArray);
            oldParentOrgStructDynObj.set("isleaf", Boolean.TRUE);
            serviceHelper.updateOne(oldParentOrgStructDynObj);
        }
    }
    
    /**
     * 更新行政组织已有的组织结构的长编码、排序码、上级和层级
     * 
     * @param adminOrgDynObj
     *            要保存的新行政组织实体数据
     * @param orgStructDynObj
     *            要更新的组织结构数据
     */
    private void updateAdminOrgStructure(DynamicObject adminOrgDynObj, DynamicObject orgStructDynObj)
    {
        // 获取父实体数据
        DynamicObject newParentOrgDynObj = adminOrgDynObj.getDynamicObject("parent");
        String index = adminOrgDynObj.get("index").toString();
        index = HBOSAdminOrgUtils.changeNumberToThree(index);
        // 查找父实体数据，如果父实体存在，则先查询父亲实体，然后从父亲的属性结构里拼接出自己的长编码
        if (newParentOrgDynObj != null)
        {
            DynamicObject newParentOrgStructDynObj = AdminOrgBusinesServiceHelper
                .getAdminOrgStructureDynamicObject(newParentOrgDynObj.getLong("id"));
            String newParentLongNumber = newParentOrgStructDynObj.getString("longnumber");
            String newParentSortCode = newParentOrgStructDynObj.getString("sortcode");
            int parentStructLevel = newParentOrgStructDynObj.getInt("level");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            // String + char concatenates, so a parent long number "A01" and number "A0102" give
            // "A01!A0102". The sort code is built the same way from the parent's sort code and the
            // padded index, and the level becomes the parent's level plus one.
            orgStructDynObj.set("longnumber", newParentLongNumber + '!' + adminOrgDynObj.getString("number"));
            orgStructDynObj.set("sortcode", newParentSortCode + '!' + index);
            orgStructDynObj.set("parent", newParentOrgDynObj);
            orgStructDynObj.set("level", parentStructLevel + 1);
            serviceHelper.saveOne(orgStructDynObj);
        }
        else
        {
            // 如果父实体不存在，则此组织无父组织，即它是根节点，直接赋值即可
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            // For a root only the long number and sort code are reset. The row is saved without
            // touching parent or level.
            orgStructDynObj.set("longnumber", adminOrgDynObj.getString("number"));
            orgStructDynObj.set("sortcode", index);
            serviceHelper.saveOne(orgStructDynObj);
        }
        
    }
    
    /**
     * 获得行政组织的父级组织结构信息
     * 
     * @param orgDynObj
     * @return 返回父级组织数据
     */
    private DynamicObject getParentStructDynamicObject(DynamicObject orgDynObj)
    {
        DynamicObject parentStructDynObj = null;
        DynamicObject parentDynObj = (DynamicObject)orgDynObj.get("parent");
        if (parentDynObj != null)
        {
            // The parent id is read as a string for the filter. When several structure rows match,
            // the first is used. Null is returned when the org has no parent or the parent has no
            // structure row.
            String parentId = parentDynObj.getString("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            QFilter idFilter = new QFilter("adminorg.id", "=", parentId);
            QFilter[] idFilterArray = {idFilter,};
            DynamicObject[] parentStructDynObjArray =
                serviceHelper.query("id,adminorg.id,level,longnumber,fullname,sortcode", idFilterArray);
            if (parentStructDynObjArray != null && parentStructDynObjArray.length > 0)
            {
                parentStructDynObj = parentStructDynObjArray[0];
            }
        }
        return parentStructDynObj;
    }
    
    /**
     * 更新到基础服务-行政组织同步表,把id=recLogId的相关数据完成同步
     * 
     * @param recLogIdList
     *            同步记录表id集合
     * @param resultModel
     *            同步操作结果集
     */
    private void updateSyncBosOrgRecStatus(List<Long> recLogIdList, AdminOrgOperationResultModel resultModel)
    {
        // 如果接口同步存在成功的组织，就将同步记录设置状态为已完成，否则废弃
        if (resultModel.getSuccessOrgIdList().size() > 0)
        {
            // Bos同步完成
            updateSyncBosOrgRecBosComplete(recLogIdList);
        }
        else
        {
            updateSyncBosOrgRecBosDiscard(recLogIdList, resultModel);
        }
    }
    
    /**
     * 更新到基础服务-行政组织同步表,把id=recLogId的相关数据完成同步, 由于考虑到保存操作中可能接口同步部分错误，所以有此方法
     * 
     * @param recLogIdList
     *            同步记录表id集合
     * @param isSuccess
     *            同步是否全部成功，true or false
     * @param resultModel
     *            同步操作结果集
     */
    private void updateSyncBosOrgRecStatus(List<Long> recLogIdList, boolean isSuccess,
        AdminOrgOperationResultModel resultModel)
    {
        // 如果接口同步不存在失败，就将同步记录设置状态为已完成，否则废弃
        if (isSuccess)
        {
            // Bos同步完成
            updateSyncBosOrgRecBosComplete(recLogIdList);
        }
        else
        {
            // isSuccess alone picks the branch, and the result model is read only on the discard
            // path.
            updateSyncBosOrgRecBosDiscard(recLogIdList, resultModel);
        }
    }

    /**
     * 更新到基础服务-行政组织同步表,把id=recLogId的相关数据完成同步
     * 
     * @param recLogIdList
     *            同步记录表id集合
     */
    private void updateSyncBosOrgRecBosComplete(List<Long> recLogIdList)
    {
        // 保存成功，更新记录
        AdminOrgSyncBusinessHelper.updateSyncBosOrgRecStatus(recLogIdList, HRSyncBOSStatus.BOS_COMPLETE);
    }

    /**
     * 更新到基础服务-行政组织同步表,没有失败的组织时把id=recLogId的相关数据置为废弃并记录错误信息
     * 
     * @param recLogIdList
     *            同步记录表id集合
     * @param resultModel
     *            同步操作结果集
     */
    private void updateSyncBosOrgRecBosDiscard(List<Long> recLogIdList, AdminOrgOperationResultModel resultModel)
    {
        // 失败的行政组织id
        List<Long> failedIds = resultModel.getFaildOrgIdList();

        // Records are written as DISCARD here only when no org-level failure exists, which is the
        // batch-wide error case; the stored message is the one under key 0L. Example: an exception
        // during the remote save gives failedIds [] and a 0L message, so the records become
        // DISCARD. A failure for org 5 gives failedIds [5], and this method writes no status.
        boolean isSuccess = failedIds.size() == 0;
        
        if (isSuccess)
        {
            // 记录废弃状态及整体同步错误信息
            AdminOrgSyncBusinessHelper.updateSyncBosOrgRecStatus(recLogIdList,
                resultModel.getErrorMessageMap().get(0L), HRSyncBOSStatus.DISCARD);
        }
    }
}
