/*
 * Moves work roles when administrative orgs move, in two modes. handleWorkRolesCrossCom sorts the
 * source orgs by calLevel and loads their roles. It copies enabled and system roles into new roles
 * under each destination org and repoints parents through the shared maps mainRoles and
 * enableAlreadys. It moves unused roles in place, retires the old roles that have no effective
 * person, and saves old-to-new links in one transaction. handleWorkRolesInCom keeps the org's
 * default system roles but points them at the destination parent's main role with the new start
 * date. Within each org, main roles must be handled before system roles and normal roles, because
 * those two read what the main-role step caches.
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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.common.constants.WorkRolesConstants;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

import org.apache.commons.collections.CollectionUtils;

public class OrgMoveWorkRolesService
{
	private static Log logger = LogFactory.getLog(OrgMoveWorkRolesService.class);
	/**
	 * Group names returned by groupRoles and getWorkRolesByAdminOrg; the caller reads only these
	 * keys, so the "DISABLED" group is loaded but never used.
	 */
	private static final String MAIN_ROLES = "mainRoles";
	private static final String SYSPRE_ROLES = "sysPreRoles";
	private static final String NORMAL_ROLES = "normalRoles";
	private static final String ENABLED_ROLES = "enabledRoles";
	private static final String UNUSING_ROLES = "unusingRoles";

	/**
	 * A null model is replaced by the default model when saving. Each param gives a source org,
	 * destination org, destination parent, effect date and a top-change flag.
	 */
	public static void handleWorkRolesCrossCom(WorkRolesPageInfoModel model, OrgMoveParamModel... params)
	{
		// 获取所有源组织
		List<Long> orgIds = Arrays.asList(params).stream().map(OrgMoveParamModel::getSourceId).collect(Collectors.toList());
		// 给所有源组织排序
		List<OrgMoveParamModel> sortOrgs = sortAdminOrgs(orgIds, params);
		// 查询所有源组织下的已启用/未启用岗位
		Map<String, List<DynamicObject>> workRolesByAdminOrg = getWorkRolesByAdminOrg(orgIds);
		// getWorkRolesByAdminOrg returns null when the source orgs have no roles at all, so
		// nothing is saved.
		if (workRolesByAdminOrg == null || workRolesByAdminOrg.size() == 0)
			return;
		List<DynamicObject> enableRoles = workRolesByAdminOrg.get(ENABLED_ROLES);
		List<DynamicObject> unusingRoles = workRolesByAdminOrg.get(UNUSING_ROLES);
		// 根据组织分组
		if (CollectionUtils.isEmpty(enableRoles))
		{
			// Without enabled or system roles the method stops here, so unused roles in these orgs
			// are not moved either.
			logger.error("\u5f53\u524d\u79fb\u52a8\u7ec4\u7ec7\u4e0b\u5df2\u542f\u7528\u5de5\u4f5c\u89d2\u8272\u6216\u7cfb\u7edf\u9884\u7f6e\u5de5\u4f5c\u89d2\u8272\u4e3a\u7a7a");
			return;
		}
		// Groups by the source org id, which matches each param's getSourceId in the loop.
		Map<Long, List<DynamicObject>> rolesGroupByOrg = enableRoles.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
		Map<Long, List<DynamicObject>> rolesGroupByOrgUnusing = null;
		if (CollectionUtils.isNotEmpty(unusingRoles))
		{
			rolesGroupByOrgUnusing = unusingRoles.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
		}

		// 缓存已处理，待插入的岗位列表
		Map<Long, DynamicObject> enableAlreadys = Maps.newHashMapWithExpectedSize(enableRoles.size());
		List<DynamicObject> unusingAlreadys = Lists.newArrayListWithCapacity(10);
		// 缓存主岗（按顺序查缓存,避免每次重新获取）
		Map<Long, DynamicObject> mainRoles = Maps.newHashMapWithExpectedSize(params.length);
		// The sorted order matters: handleMainsRoles takes the parent's new main role from
		// mainRoles by destination parent id, so that parent org must have been handled in an
		// earlier iteration.
		for (OrgMoveParamModel param : sortOrgs)
		{
			List<DynamicObject> roles = rolesGroupByOrg.get(param.getSourceId());
			// 组织下没有岗位
			if (CollectionUtils.isEmpty(roles))
			{
				continue;
			}
			// 对取出来的岗位根据主岗，系统，普通岗分组
			Map<String, List<DynamicObject>> rolesGroupByType = groupRoles(roles);
			List<DynamicObject> mains = rolesGroupByType.get(MAIN_ROLES);
			List<DynamicObject> sysPres = rolesGroupByType.get(SYSPRE_ROLES);
			List<DynamicObject> normals = rolesGroupByType.get(NORMAL_ROLES);
			// 对主岗，系统预置岗，普通岗进行不同的处理-->落地缓存 enableAlreadys（已处理待保存记录），mainRoles（新增主岗缓存）
			if (CollectionUtils.isNotEmpty(mains))
			{
				// Main roles go first because handleSysPreRoles links system roles to the main
				// role this step stores for the same destination org.
				handleMainsRoles(mains, param, mainRoles, enableAlreadys);
			}
			if (CollectionUtils.isNotEmpty(sysPres))
			{
				handleSysPreRoles(sysPres, param, mainRoles, enableAlreadys);
			}
			if (CollectionUtils.isNotEmpty(normals))
			{
				// A normal role gets its new parent right away only if that parent was already
				// copied; otherwise handleParentRole links it after the loop.
				handleNormalRoles(normals, param, enableAlreadys);
			}
			// 未启用的岗位
			if (rolesGroupByOrgUnusing != null && CollectionUtils.isNotEmpty(rolesGroupByOrgUnusing.get(param.getSourceId())))
			{
				handleUnusingRoles(rolesGroupByOrgUnusing.get(param.getSourceId()), param, unusingAlreadys);
			}
		}
		// 处理上级岗位
		handleParentRole(enableAlreadys);
		// 保存工作角色
		// The role saves and the old-to-new link records share one transaction. An exception is
		// logged, marks the transaction for rollback and reaches the caller.
		TXHandle txHandle = TX.required();
		try
		{
			// The enabled old roles are passed as oldRoles, and saveWorkRoles retires those that
			// have no effective person relation.
			saveWorkRoles(new ArrayList<DynamicObject>(enableAlreadys.values()), unusingAlreadys, enableRoles, params, model);
			// 保存新旧关系
			saveRefRed(enableAlreadys);
		}
		catch (Exception e)
		{
			logger.error("OrgMoveWorkRolesService.handleWorkRolesCrossCom() exception:" + e.getMessage());
			txHandle.markRollback();
			throw e;
		}
		finally
		{
			txHandle.close();
		}
	}

	public static void handleWorkRolesInCom(OrgMoveParamModel... params)
	{
		List<DynamicObject> result = Lists.newArrayListWithCapacity(params.length);
		// 获取所有源组织
		List<Long> orgIds = Arrays.asList(params).stream().map(OrgMoveParamModel::getSourceId).collect(Collectors.toList());
		// 查询组织下的默认岗位，通过组织及上游的管理岗位及状态
		DynamicObject[] defaults = getDefaultByAdminOrg(orgIds);
		if (defaults == null || defaults.length == 0)
		{
			return;
		}
		// Only default system roles are loaded here; roles stay in their org and only their parent
		// and start date change.
		Map<Long, List<DynamicObject>> rolesGroupByOrg = Arrays.stream(defaults).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
		for (OrgMoveParamModel param : params)
		{
			// 岗位获取,修改
			List<DynamicObject> roles = rolesGroupByOrg.get(param.getSourceId());
			if (CollectionUtils.isEmpty(roles))
			{
				continue;
			}
			roles.forEach(role -> {
				// Runs one main-role query per role, each for the destination parent org.
				role.set("parentrole", getMainRoleByOrgId(param.getDestParentId()));
				role.set("startdate", param.getEffectDate());
				result.add(role);
			});
		}
		// 数据保存，记录变化历史
		saveWorkRoles(result);
	}

	/**
	 * 主岗处理
	 *
	 */
	private static void handleMainsRoles(List<DynamicObject> roles, OrgMoveParamModel param, Map<Long, DynamicObject> mainRoles, Map<Long, DynamicObject> enableAlreadys)
	{
		// 创建主岗，更新上级岗位
		roles.forEach(role -> {
			DynamicObject newRole = getNewRole(role, param.getEffectDate(), param.getDestId());
			DynamicObject parentMainRole = null;
			// 顶层修改
			if (param.isTopChange())
			{
				parentMainRole = getMainRoleByOrgId(param.getDestParentId());
			}
			else
			{
				// 从缓存中取父级主岗，优化查询
				parentMainRole = mainRoles.get(param.getDestParentId());
			}
			newRole.set("parentrole", parentMainRole);
			// 落地以查询的主岗缓存
			mainRoles.put(param.getDestId(), newRole);
			// 已处理列表，用作子岗处理落地
			enableAlreadys.put(role.getLong("id"), newRole);
		});
	}

	/**
	 * 系统预置岗处理
	 */
	private static void handleSysPreRoles(List<DynamicObject> roles, OrgMoveParamModel param, Map<Long, DynamicObject> mainRoles, Map<Long, DynamicObject> enableAlreadys)
	{
		roles.forEach(role -> {
			DynamicObject newRole = getNewRole(role, param.getEffectDate(), param.getDestId());
			// Gives null when this destination org had no main role in the moved set.
			newRole.set("parentrole", mainRoles.get(param.getDestId()));
			// 已处理列表，用作子岗处理落地
			enableAlreadys.put(role.getLong("id"), newRole);
		});
	}

	/**
	 * 普通岗处理
	 */
	private static void handleNormalRoles(List<DynamicObject> roles, OrgMoveParamModel param, Map<Long, DynamicObject> enableAlreadys)
	{
		roles.forEach(role -> {
			DynamicObject newRole = getNewRole(role, param.getEffectDate(), param.getDestId());
			// 根据关系选择上级岗位
			DynamicObject parentRole = role.getDynamicObject("parentrole");
			// 上级岗位为null或者不在新建map中，不进行上级处理，后续处理
			if (parentRole != null && enableAlreadys.get(parentRole.get("id")) != null)
			{
				newRole.set("parentrole", enableAlreadys.get(parentRole.get("id")));
			}
			enableAlreadys.put(role.getLong("id"), newRole);
		});
	}

	/**
	 * 未启用岗位处理
	 */
	private static void handleUnusingRoles(List<DynamicObject> roles, OrgMoveParamModel param, List<DynamicObject> unusingAlreadys)
	{
		roles.forEach(role -> {
			// 承载部门修改即可,生效日期
			role.set("adminorg", param.getDestId());
			role.set("startdate", param.getEffectDate());
			unusingAlreadys.add(role);
		});
	}

	/**
	 * 根据组织查询已启用/未启用岗位
	 */
	private static Map<String, List<DynamicObject>> getWorkRolesByAdminOrg(List<Long> orgIds)
	{
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
		QFilter adminOrgFilter = new QFilter("adminorg", "in", orgIds);
		DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter[] { adminOrgFilter });
		if (dys == null || dys.length <= 0)
		{
			return null;
		}
		// filterWorkRoles is checked first, so a system-sourced role counts as enabled whatever
		// its enable value; only other roles with enable "2" count as unused.
		return Arrays.stream(dys).collect(Collectors.groupingBy(role -> {
			if (filterWorkRoles(role))
			{
				return ENABLED_ROLES;
			}
			else if ("2".equals(role.getString("enable")))
			{
				return UNUSING_ROLES;
			}
			else
			{
				return "DISABLED";
			}
		}));
	}

	/**
	 * 根据组织查询默认岗位，上级管理岗位，已启用
	 */
	private static DynamicObject[] getDefaultByAdminOrg(List<Long> orgIds)
	{
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
		QFilter adminOrgFilter = new QFilter("adminorg", "in", orgIds);
		QFilter roleFilter = new QFilter("roletemple", "=", 1010L);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// All four conditions must match; the result is not checked for null or emptiness here, so
		// the caller does it.
		QFilter typeFilter = new QFilter("rolesourcetype", "=", WorkRolesConstants.ROLES_SOURCE_TYPE_SYS);
		// 默认过滤生效状态
		return serviceHelper.loadDynamicObjectArray(new QFilter[] { adminOrgFilter, roleFilter, typeFilter, enableFilter });
	}

	/**
	 * 获取行政组织结构
	 */
	private static DynamicObject[] getAdminStruct(List<Long> orgIds)
	{
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminstruct");
		QFilter adminOrgFilter = new QFilter("adminorg", "in", orgIds);
		// Returns org id and long number rows sorted by long number.
		return serviceHelper.query("adminorg.id,longnumber", new QFilter[] { adminOrgFilter }, "longnumber");
	}

	/**
	 * 对岗位进行分组
	 */
	private static Map<String, List<DynamicObject>> groupRoles(List<DynamicObject> roles)
	{
		return roles.stream().collect(Collectors.groupingBy(role -> {
			// && binds tighter than ||, so a role is main when both template id and type id are
			// "1010", or whenever mainpeoincharge is true.
			if ("1010".equals(role.getString("roletemple.id")) && "1010".equals(role.getString("roletype.id")) || role.getBoolean("mainpeoincharge"))
				return MAIN_ROLES;
			else if (WorkRolesConstants.ROLES_SOURCE_TYPE_SYS.equals(role.getString("rolesourcetype.id")))
				return SYSPRE_ROLES;
			else
				return NORMAL_ROLES;
		}));
	}

	/**
	 * 获取上级组织主岗
	 */
	private static DynamicObject getMainRoleByOrgId(long orgId)
	{
		return WorkRoleServiceHelper.getMainChargeRoleByOrgId(orgId, "hbos_workroleslist");
	}

	/**
	 * 为新建的岗位设置上级岗位
	 */
	private static void handleParentRole(Map<Long, DynamicObject> alreadys)
	{
		// Only normal roles whose current parent is an old role that was also copied are
		// repointed. Main and system roles keep the parent set from mainRoles.
		alreadys.forEach((k, newRole) -> {
			// 从缓存中获取上级岗位,为null或获取不到表明上级岗位未移动,无需处理
			DynamicObject parentRole = newRole.getDynamicObject("parentrole");
			if (parentRole == null || alreadys.get(parentRole.get("id")) == null)
				return;
			// 主岗或系统预置岗位已处理
			if (isMainOrSys(newRole))
				return;
			// 非主岗，非系统预置岗，根据缓存对上级进行处理
			newRole.set("parentrole", alreadys.get(parentRole.get("id")));
		});
	}

	/**
	 * 新工作角色生成，修改编号，id，管理组织，生效日期
	 */
	private static DynamicObject getNewRole(DynamicObject role, Date effectDate, long destId)
	{
		// The formatted effect date is appended to the old number so that the copy gets its own
		// number.
		String dateStr = HRDateTimeUtils.formatDate(effectDate);
		// The JSON round trip gives a separate object, so the source role, which is later retired,
		// is left unchanged.
		DynamicObject newRole = OrgMoveWorkRolesService.serializeCopy(role, role.getDynamicObjectType());
		newRole.set("id", genWorkRolesId());
		newRole.set("number", role.getString("number") + dateStr);
		newRole.set("adminorg", destId);
		newRole.set("startdate", effectDate);
		return newRole;
	}

	/**
	 * 生成工作角色id
	 */
	private static Long genWorkRolesId()
	{
		// New ids come from the ORM id generator for the work role entity, so the copy never
		// reuses the source id.
		return ORM.create().genLongId("hbos_workroles");
	}

	/**
	 * @Description 排序Dept，根据长编码
	 */
	private static List<OrgMoveParamModel> sortAdminOrgs(List<Long> orgIds, OrgMoveParamModel... params)
	{
		// If two structure rows share an org, the merge keeps the first long number; a param with
		// no row gets null.
		DynamicObject[] adminStruct = getAdminStruct(orgIds);
		// 组织ID与组织长编码映射
		Map<Long, String> adminStructMap = Arrays.stream(adminStruct).collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"), struct -> struct.getString("longnumber"), (k1, k2) -> k1));
		// 为组织层级赋值
		Arrays.stream(params).forEach(param -> param.setSourceLongNumber(adminStructMap.get(param.getSourceId())));
		// 按照层级排序
		return Arrays.asList(params).stream().sorted(Comparator.comparing(OrgMoveParamModel::calLevel)).collect(Collectors.toList());
	}

	/**
	 * 判断岗位是否为主岗或者是系统预置岗位
	 */
	private static boolean isMainOrSys(DynamicObject newRole)
	{
		// Same test handleParentRole uses to leave main and system roles alone; it does not check
		// the "1010" template/type pair.
		return newRole.getBoolean("mainpeoincharge") || WorkRolesConstants.ROLES_SOURCE_TYPE_SYS.equals(newRole.getString("rolesourcetype.id"));
	}

	/**
	 * 过滤已启用岗位 1.状态已生效 2.岗位来源为系统预置
	 */
	private static boolean filterWorkRoles(DynamicObject role)
	{
		// Enabled means enable "1" or a system source, so a system role counts even when its
		// enable value is something else.
		return "1".equals(role.getString("enable")) || WorkRolesConstants.ROLES_SOURCE_TYPE_SYS.equals(role.getString("rolesourcetype.id"));
	}

	/**
	 * 保存工作角色并记录变化
	 */
	private static void saveWorkRoles(List<DynamicObject> enableRoles, List<DynamicObject> unusingRoles, List<DynamicObject> oldRoles, OrgMoveParamModel[] params, WorkRolesPageInfoModel model)
	{
		// Uses the default model when none is given.
		if (model == null)
		{
			model = WorkRoleServiceHelper.getDefaultModel();
		}
		// 新建
		if (CollectionUtils.isNotEmpty(enableRoles))
		{
			WorkRoleServiceHelper.saveWorkRolesHisComm("2", model, list2Array(enableRoles));
		}
		// 未启用岗位保存
		if (CollectionUtils.isNotEmpty(unusingRoles))
		{
			WorkRoleServiceHelper.saveWorkRolesHisComm("1", model, list2Array(unusingRoles));
		}
		// 源组织下存在未使用岗位，则变为失效
		if (CollectionUtils.isNotEmpty(oldRoles))
		{
			// Collectors.toMap without a merge function throws IllegalStateException if two params
			// share a source id.
			Map<Long, OrgMoveParamModel> orgParams = Arrays.stream(params).collect(Collectors.toMap(OrgMoveParamModel::getSourceId, v -> v));
			List<DynamicObject> tempRoles = Lists.newArrayListWithCapacity(oldRoles.size());
			Map<Long, List<DynamicObject>> persons = getPersonIdsByRoleId(oldRoles.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
			oldRoles.stream().forEach(role -> {
				long id = role.getLong("id");
				// Roles already at enable "0" or still linked to a person are skipped. The rest
				// get enable "0" and their org's effect date.
				if ("0".equals(role.getString("enable")) || (persons.get(id) != null && persons.get(id).size() > 0))
					return;
				role.set("startdate", orgParams.get(role.getLong("adminorg.id")).getEffectDate());
				role.set("enable", "0");
				tempRoles.add(role);
			});
			// Called even when tempRoles is empty.
			WorkRoleServiceHelper.saveWorkRolesHisComm("6", model, list2Array(tempRoles));
		}
	}

	/**
	 * 保存岗位变化记录
	 */
	private static void saveWorkRoles(List<DynamicObject> roles)
	{
		if (CollectionUtils.isNotEmpty(roles))
		{
			WorkRoleServiceHelper.saveWorkRolesHisComm("3", WorkRoleServiceHelper.getDefaultModel(), list2Array(roles));
		}
	}

	/**
	 * 保存工作角色新旧关联
	 */
	private static void saveRefRed(Map<Long, DynamicObject> enableAlreadys)
	{
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workrolesrefred");
		List<DynamicObject> records = Lists.newArrayListWithCapacity(enableAlreadys.size());
		DynamicObject empty = serviceHelper.generateEmptyDynamicObject();
		// Writes one link per copied role, from the old id key to the new role's id, using the
		// current user, the current time and the new role's start date.
		enableAlreadys.forEach((oldRole, newRole) -> {
			DynamicObject red = new DynamicObject(empty.getDynamicObjectType());
			red.set("creator", RequestContext.get().getUserId());
			red.set("createtime", new Date());
			red.set("modifier", RequestContext.get().getUserId());
			red.set("modifytime", new Date());
			red.set("startdate", newRole.getDate("startdate"));
			red.set("newrole", newRole.get("id"));
			red.set("oldrole", oldRole);
			records.add(red);
		});
		serviceHelper.save(list2Array(records));
	}

	/**
	 * 获取岗位人员
	 */
	private static Map<Long, List<DynamicObject>> getPersonIdsByRoleId(List<Long> roleIds)
	{
		// Returns an empty map when no effective relation exists, so the caller's null checks
		// treat every role as unoccupied.
		Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(16);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		//岗位和人员关联关系表
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		QFilter effectiveFilter = new QFilter("iseffective", "=", true);
		// Only effective relations count; the rows are grouped by role id below.
		DynamicObjectCollection personColl = serviceHelper.queryOriginalCollection("person.id,role.id", new QFilter[] { roleFilter,effectiveFilter});
		if (personColl == null || personColl.size() <= 0)
			return result;
		// 返回以岗位id为key的map，方便查找
		result = personColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("role.id")));
		return result;
	}

	public static DynamicObject serializeCopy(DynamicObject from, DynamicObjectType type)
	{
		// Serializes the object as a one-element array with the given type and returns the first
		// deserialized element.
		String json = DynamicObjectSerializeUtil.serialize(new Object[] { from }, type);
		Object[] result = DynamicObjectSerializeUtil.deserialize(json, type);
		return (DynamicObject) result[0];
	}

	public static DynamicObject[] list2Array(List<DynamicObject> list)
	{
		// Converts the list to an array, which is the form the save helpers accept.
		return list.stream().toArray(DynamicObject[]::new);
	}
}
