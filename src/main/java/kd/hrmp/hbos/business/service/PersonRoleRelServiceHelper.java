/*
 * Maintains person-role relations in hbos_personrolerel, mirrors each change into
 * hbos_personrolerelhis, and answers queries over these entities and the reporting relations. Each
 * public write method opens a new transaction, changes the relation entity, and then calls the
 * matching sync method, so the history change commits or rolls back together with it. Adding
 * builds one relation per person or per role, effective from the given date to a fixed far end
 * date, and the history copy of each saved row keeps the relation's id. Removing deletes relation
 * rows outright, while their history rows are kept and marked ineffective with end dates. Several
 * read methods query effective history rows rather than the relation entity.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

import org.apache.commons.collections.CollectionUtils;

public class PersonRoleRelServiceHelper {
	
	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(PersonRoleRelServiceHelper.class);
	public static final String PAGE_HERS_DEPMP = "hers_depemp";
	/**
	 * Written as the index of every new relation. getMainChargePeoByOrgId sorts by index
	 * ascending, so new rows come after any row whose index was later set lower.
	 */
	public static final int DEFAULTINDEX = 999;
	

	/**
	 * 为一个角色添加一批人员，生效人员角色关系
	 * @param roleId 角色ID
	 * @param personList 人员信息List
	 * @param effectDate 生效日期
	 */
	public static void addNewRelations(Long roleId, List<Map<String, Object>> personList, Date effectDate) {
		// These values are taken once before the loop, so every row in the batch has the same
		// creator and create time.
		Date nowDate = new Date();
		String userId = RequestContext.get().getUserId();
		DynamicObjectCollection relationCollection = new DynamicObjectCollection();
		// requiresNew opens a transaction of its own; markRollback in the catch and close in the
		// finally decide whether relation and history rows are committed together.
		TXHandle h = TX.requiresNew();
		try {
			for (int i = 0; i < personList.size(); i++) {
				Map<String, Object> personMap = personList.get(i);
				// One relation is built per map. Keys missing from the map (person, depemp,
				// cmpemp, employee) are set as null, and source is set only when present.
				DynamicObject relationObj = new DynamicObject(
						MetadataServiceHelper.getDataEntityType("hbos_personrolerel"));
				//来源
				if (personMap.get("source") != null) {
					relationObj.set("source", personMap.get("source"));
				}
				//角色
				relationObj.set("role", roleId);
				relationObj.set("person", personMap.get("person"));
				relationObj.set("iseffective", Boolean.TRUE);
				relationObj.set("startdate", effectDate);

				relationObj.set("creator", userId);
				relationObj.set("createtime", nowDate);

				relationObj.set("index", DEFAULTINDEX);
				relationObj.set("depemp", personMap.get("depemp"));
				relationObj.set("cmpemp", personMap.get("cmpemp"));
				relationObj.set("employee", personMap.get("employee"));
				
				//设置默认的失效日期
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date endDate = null;
				try {
					endDate = sdf.parse("2199-12-31");
				} catch (Exception e) {
					logger.error("日期格式转换错误");
				}
				relationObj.set("enddate", endDate);
				//生失效日期时间
				relationObj.set("startdatetime", effectDate);
				relationObj.set("enddatetime", endDate);
				relationCollection.add(relationObj);
			}

			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
			Object[] result = serviceHelper.save(relationCollection);
			// The history rows take their ids from these saved objects, so history is written only
			// after save has returned the persisted rows. An exception anywhere in this block is
			// logged, marks the transaction for rollback and reaches the caller.
			syncAddNewRelationsToHis((DynamicObject[]) result);
		} catch (Exception exception) {
			logger.error(exception);
			h.markRollback();
			throw exception;
		} finally {
			h.close();
		}
	}

	/**
	 * 为一个人员添加一批角色，生效人员角色关系
	 * @param roleIds 角色ID列表
	 * @param personMap 人员对象Map
	 * @param effectDate 生效日期
	 */
	public static void addNewRelations(List<Long> roleIds, Map<String, Object> personMap, Date effectDate) {
		// Mirror of the per-role overload with the roles fixed and one person, so every row here
		// shares this map's person, depemp, cmpemp, employee and source.
		Date nowDate = new Date();
		String userId = RequestContext.get().getUserId();
		DynamicObjectCollection relationCollection = new DynamicObjectCollection();
		TXHandle h = TX.requiresNew();
		try {
			String source = "";
			if (personMap.get("source") != null) {
				// This cast fails if source is not a String. The exception reaches the caller, so
				// nothing is saved. When the map has no source, an empty string is stored, while the
				// per-role overload leaves the field unset.
				source = ((String) personMap.get("source"));
			}
			// One relation per role id. For roles [5, 7] two rows are saved that differ only in
			// role; a repeated id yields two identical relations.
			for (int i = 0; i < roleIds.size(); i++) {
				DynamicObject relationObj = new DynamicObject(
						MetadataServiceHelper.getDataEntityType("hbos_personrolerel"));
				//来源
				relationObj.set("source", source);
				//角色
				relationObj.set("role", roleIds.get(i));
				relationObj.set("person", personMap.get("person"));
				relationObj.set("iseffective", Boolean.TRUE);
				relationObj.set("startdate", effectDate);
				relationObj.set("depemp", personMap.get("depemp"));
				relationObj.set("cmpemp", personMap.get("cmpemp"));
				relationObj.set("employee", personMap.get("employee"));
				//设置默认的失效日期
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date endDate = null;
				try {
					endDate = sdf.parse("2199-12-31");
				} catch (Exception e) {
					logger.error("日期格式转换错误");
				}
				relationObj.set("enddate", endDate);
				//生失效日期时间
				relationObj.set("startdatetime", effectDate);
				relationObj.set("enddatetime", endDate);
				
				relationObj.set("creator", userId);
				relationObj.set("createtime", nowDate);
				relationObj.set("index", DEFAULTINDEX);
				
				relationCollection.add(relationObj);
			}

			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
			Object[] result = serviceHelper.save(relationCollection);
			
			syncAddNewRelationsToHis((DynamicObject[]) result);
		} catch (Exception exception) {
			logger.error(exception);
			h.markRollback();
			throw exception;
		} finally {
			h.close();
		}
	}

	/**
	 * 同步添加人员角色关系历史
	 * @param relation 已保存的人员角色关系
	 */
	public static void syncAddNewRelationsToHis(DynamicObject[] relation) {
		DynamicObjectCollection relationHisColl = new DynamicObjectCollection();
		// An empty array produces an empty history save. History rows are built only from objects
		// returned by the relation save, so they carry persisted ids.
		for (int i = 0; i < relation.length; i++) {
			DynamicObject relationHisObj =
					new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_personrolerelhis"));
			Map<String, String> transMap = new HashMap<>();
			transMap.put("id", "id");
			// The copy moves the relation's fields into the history object, with id mapped to id;
			// the explicit set below makes sure the history id equals the relation id.
			// deleteRelationsByRowIds and syncUpdateRelationsToHisByRowId look history rows up by
			// relation ids and depend on this.
			HRDynamicObjectUtils.copy(relation[i], relationHisObj, null, transMap);
			relationHisObj.set("id", relation[i].getLong("id"));
			relationHisColl.add(relationHisObj);
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		serviceHelper.save(relationHisColl);
	}

	/**
	 * 根据主键，删除人员角色关系
	 * @param rowIds 人员角色关系主键
	 */
	public static void deleteRelationsByRowIds(Long[] rowIds) {
		// The relation rows are deleted first and the history rows updated afterwards in the same
		// transaction, so a failure in the history update also undoes the delete.
		TXHandle h = TX.requiresNew();
		try {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
			serviceHelper.delete(rowIds);
			syncDeleteRelationsToHisByRowIds(rowIds);
		} catch (Exception exception) {
			logger.error(exception);
			h.markRollback();
			throw exception;
		} finally {
			h.close();
		}
	}

	/**
	 * 根据主键，查询人员角色关系
	 * @param rowIds 人员角色关系主键
	 * @return 人员角色关系数据
	 */
	public static DynamicObjectCollection getRelationsByRowIds(Long[] rowIds) {
		// Reads the history entity, whose ids equal the relation ids. There is no iseffective
		// filter, so rows already made ineffective are returned too; iseffective is selected so
		// callers can tell them apart.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		QFilter idFilters = new QFilter("id", "in", rowIds);

		return serviceHelper.queryOriginalCollection(
						"id, iseffective, person.id, role.id, source, role.createtype, role.position.name, depemp.id",
						new QFilter[] {idFilters});
	}

	/**
	 * 根据主键，同步人员角色关系历史
	 * @param rowIds 人员角色关系主键
	 */
	public static void syncDeleteRelationsToHisByRowIds(Long[] rowIds) {
		Date nowDate = new Date();
		String userId = RequestContext.get().getUserId();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		QFilter filter = new QFilter("id", "in", rowIds);
		String selectFields = "iseffective, enddate, enddatetime,modifier,modifytime";

		// Only the id is filtered on, so a history row that is already ineffective is rewritten
		// with a new end date. The method opens no transaction of its own.
		DynamicObject[] rowRelations = serviceHelper.query(selectFields, new QFilter[] {filter});
		// enddate and enddatetime both get this instant, which is taken apart from nowDate, so
		// they can differ from modifytime by a few milliseconds.
		Date date = new Date();
		for (int i = 0; i < rowRelations.length; i++) {
			rowRelations[i].set("iseffective", Boolean.FALSE);
			rowRelations[i].set("enddate", date);
			rowRelations[i].set("enddatetime", date);
			rowRelations[i].set("modifier", userId);
			rowRelations[i].set("modifytime", nowDate);
		}
		serviceHelper.update(rowRelations);
	}

	/**
	 * 根据主键，同步修改人员角色关系历史
	 * @param rowId 人员角色关系主键
	 * @param index 排序
	 */
	public static void syncUpdateRelationsToHisByRowId(Long rowId, int index) {
		Date nowDate = new Date();
		String userId = RequestContext.get().getUserId();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		// Only the effective history row with this id gets the new index; if that row is
		// ineffective nothing changes. The relation entity's own index is not touched here.
		QFilter filter = new QFilter("id", "=", rowId);
		QFilter effectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		String selectFields = "modifier,modifytime,index";
		DynamicObject[] rowRelations = serviceHelper.query(selectFields, new QFilter[] {filter, effectiveFilter});
		for (int i = 0; i < rowRelations.length; i++) {
			rowRelations[i].set("modifier", userId);
			rowRelations[i].set("modifytime", nowDate);
			rowRelations[i].set("index", index);
		}
		serviceHelper.update(rowRelations);
	}

	/**
	 * 根据人员和角色，失效人员角色关系，对应同步人员角色关系历史
	 * @param roleId 角色
	 * @param personId 人员
	 * @param personModel 人员类型
	 */
	public static void deleteRelation(Long roleId, Long personId, String personModel, Date endDate) {
		TXHandle h = TX.requiresNew();
		try {
			logger.info("*****************进入失效人员角色方法*****************");
			logger.info("***personModel--->" + personModel);
			logger.info("***personId--->" + personId);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
			// personModel names the field compared with personId. A null roleId deletes every
			// relation of that person.
			QFilter personFilter = new QFilter(personModel, "=", personId);
			if (roleId != null) {
				logger.info("*****************角色id不为空*****************");
				logger.info("***roleId--->" + roleId);
				QFilter roleFilter = new QFilter("role", "=", roleId);
				serviceHelper.deleteByFilter(new QFilter[] {roleFilter, personFilter});
			} else {
				logger.info("*****************离职失效人员所有角色*****************");
				//角色为空时删除该人员的所有角色关系
				serviceHelper.deleteByFilter(new QFilter[] {personFilter});
			}
			// The history sync receives the same role, person and field, so it ends the effective
			// history rows that match the deleted relations. The caller's endDate goes into
			// enddate.
			syncDeleteRelationToHis(roleId, personId, personModel, endDate);
		} catch (Exception exception) {
			logger.error(exception);
			h.markRollback();
			throw exception;
		} finally {
			h.close();
		}
	}

	/**
	 * 根据人员和角色，失效人员角色关系，对应同步人员角色关系历史
	 * @param roleIds 角色列表
	 * @param personId 人员
	 * @param personModel 人员类型
	 */
	public static void deleteRelations(List<Long> roleIds, Long personId, String personModel, Date endDate) {
		TXHandle h = TX.requiresNew();
		try {
			logger.info("*****************进入失效人员角色方法*****************");
			logger.info("***personModel--->" + personModel);
			logger.info("***personId--->" + personId);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
			QFilter personFilter = new QFilter(personModel, "=", personId);
			// A null list and an empty list both take the all-roles branch, so passing no roles
			// removes every relation of the person rather than none.
			if (roleIds != null && roleIds.size() > 0) {
				logger.info("*****************角色id不为空*****************");
				logger.info("***roleId--->" + roleIds);
				QFilter roleFilter = new QFilter("role", "in", roleIds);
				serviceHelper.deleteByFilter(new QFilter[] {roleFilter, personFilter});
			} else {
				logger.info("*****************离职失效人员所有角色*****************");
				//角色为空时删除该人员的所有角色关系
				serviceHelper.deleteByFilter(new QFilter[] {personFilter});
			}
			syncDeleteRelationToHis(roleIds, personId, personModel, endDate);
		} catch (Exception exception) {
			logger.error(exception);
			h.markRollback();
			throw exception;
		} finally {
			h.close();
		}
	}

	/**
	 * 同步删除人员角色关系历史
	 * @param roleId 角色
	 * @param personId 人员
	 * @param personModel 人员类型
	 */
	public static void syncDeleteRelationToHis(Long roleId, Long personId, String personModel, Date endDate) {
		Date nowDate = new Date();
		String userId = RequestContext.get().getUserId();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		// Only effective history rows are changed. enddate takes the caller's endDate while
		// enddatetime takes the current time, so a relation ended with a past or future endDate
		// gets an enddatetime that is the moment of the call.
		QFilter personFilter = new QFilter(personModel, "=", personId);
		QFilter effectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		String selectFields = "iseffective, enddate, enddatetime,modifier,modifytime";
		QFilter[] filters = null;
		if (roleId != null) {
			QFilter roleFilter = new QFilter("role", "=", roleId);
			filters = new QFilter[] {personFilter, roleFilter, effectiveFilter};
		} else {
			filters = new QFilter[] {personFilter, effectiveFilter};
		}
		DynamicObject[] rowRelations = serviceHelper.query(selectFields, filters);
		for (int i = 0; i < rowRelations.length; i++) {
			rowRelations[i].set("iseffective", Boolean.FALSE);
			rowRelations[i].set("enddate", endDate);
			rowRelations[i].set("enddatetime", nowDate);
			rowRelations[i].set("modifier", userId);
			rowRelations[i].set("modifytime", nowDate);
		}
		serviceHelper.update(rowRelations);
	}

	/**
	 * 同步删除人员角色关系历史
	 * @param roleIds 角色列表
	 * @param personId 人员
	 * @param personModel 人员类型
	 */
	public static void syncDeleteRelationToHis(List<Long> roleIds, Long personId, String personModel, Date endDate) {
		Date nowDate = new Date();
		String userId = RequestContext.get().getUserId();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		QFilter personFilter = new QFilter(personModel, "=", personId);
		QFilter effectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		String selectFields = "iseffective, enddate, enddatetime,modifier,modifytime";
		QFilter[] filters = null;
		// Same rule as deleteRelations: a null or empty role list ends every effective history row
		// of the person.
		if (roleIds != null && roleIds.size() > 0) {
			QFilter roleFilter = new QFilter("role", "in", roleIds);
			filters = new QFilter[] {personFilter, roleFilter, effectiveFilter};
		} else {
			filters = new QFilter[] {personFilter, effectiveFilter};
		}
		DynamicObject[] rowRelations = serviceHelper.query(selectFields, filters);
		for (int i = 0; i < rowRelations.length; i++) {
			rowRelations[i].set("iseffective", Boolean.FALSE);
			rowRelations[i].set("enddate", endDate);
			rowRelations[i].set("enddatetime", nowDate);
			rowRelations[i].set("modifier", userId);
			rowRelations[i].set("modifytime", nowDate);
		}
		serviceHelper.update(rowRelations);
	}

	/**
	 * 根据角色ID查询关联的人员ID列表
	 * @param roleId 角色Id
	 * @return 人员IdList
	 */
	public static List<Long> getPersonIdsByRoleId(Long roleId) {
		List<Long> personIds = new ArrayList<>();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		QFilter roleFilter = new QFilter("role", "=", roleId);
		QFilter effectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		// No deduplication is done; a person with two effective history rows for the role, for
		// example through two depemp values, appears twice.
		DynamicObjectCollection personColl = serviceHelper.queryOriginalCollection("person.id",
				new QFilter[] {roleFilter, effectiveFilter});
		for (DynamicObject person : personColl) {
			personIds.add(person.getLong("person.id"));
		}
		return personIds;
	}

	/**
	 * 根据角色ID查询关联的任职经历ID列表
	 * @param roleId 角色Id
	 * @return 任职经历IdList
	 */
	public static List<Long> getDepEmpIdsByRoleId(Long roleId) {
		List<Long> depEmpIds = new ArrayList<>();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		QFilter roleFilter = new QFilter("role", "=", roleId);
		QFilter effectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		DynamicObjectCollection depEmpColl = serviceHelper.queryOriginalCollection("depemp.id",
				new QFilter[] {roleFilter, effectiveFilter});
		for (DynamicObject depEmp : depEmpColl) {
			// depemp.id is read with getLong, so a row without depemp contributes whatever getLong
			// returns for an empty reference.
			depEmpIds.add(depEmp.getLong("depemp.id"));
		}
		return depEmpIds;
	}

	/**
	 * 根据角色ID列表查询关联的人员ID列表
	 * @param roleIds 角色IdList
	 * @return 人员Id对象
	 */
	public static Map<Long, List<DynamicObject>> getPersonIdsByRoleId(List<Long> roleIds) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		QFilter effectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		DynamicObjectCollection personColl = serviceHelper.queryOriginalCollection("role.id,person.id",
				new QFilter[] {roleFilter, effectiveFilter});
		// Grouping keys are role.id values, and each list holds the raw rows with role.id and
		// person.id. Roles without effective rows are absent from the map. An empty result gives a
		// new mutable empty map.
		if (CollectionUtils.isNotEmpty(personColl)) {
			return personColl.stream()
					.collect(Collectors.groupingBy(dy -> dy.getLong("role.id")));
        }else {
        	return Maps.newHashMapWithExpectedSize(16);
        }
	}

	/**
	 * 根据角色IDList,获取所有直接上级：<br>
	 *     childRoleId -> List<parentPersonId>
	 * @param roleIds 角色IdList
	 * @return 角色和上级的关系Map
	 */
	public static Map<Long, List<Long>> getParentPersonIdsByRoleIds(List<Long> roleIds) {
		//上级角色与下级角色的对应关系
		Map<Long, List<Long>> parentRoleIdMap = new HashMap<>();
		List<Long> parentRoleIds = new ArrayList<>();

		//获取所有上级角色
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
		// Only reporting relations that match the fixed enable and reportingtype values are used
		// to find parents.
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter reportType = new QFilter("reportingtype", "=", "1010");
		DynamicObjectCollection reportRelColl = serviceHelper.queryOriginalCollection("parent.id, role.id",
				new QFilter[] {roleFilter, enableFilter, reportType});
		//循环结构，缓存上级角色和下级角色对应关系，便于后期取数，将数据缓存到缓存中
		for (DynamicObject reportRel : reportRelColl) {
			//角色Id
			Long roleId = reportRel.getLong("role.id");
			//上级角色Id
			Long parentRoleId = reportRel.getLong("parent.id");
			// A parent appears once per child row, so this list can repeat ids; the in filter
			// below is not affected by repeats.
			parentRoleIds.add(parentRoleId);
			//获取上级和下级的数据，array表示多个下级
			List<Long> childroleIds = parentRoleIdMap.get(parentRoleId);
			// Groups children by parent: rows (role 10, parent 1) and (role 11, parent 1) give {1:
			// [10, 11]}.
			if (childroleIds == null) {
				childroleIds = new ArrayList<>();
			}
			//获取关系数据
			childroleIds.add(roleId);
			//缓存上级和下级的关系
			parentRoleIdMap.put(parentRoleId, childroleIds);
		}

		//获取上级角色下的人员，缓存上级角色和人员的对应关系
		//key为上级角色，personIds为该角色下的人集合
		Map<Long, List<Long>> parentPersonIdMap = new HashMap<>();
		// The helper is replaced here, so from this point every query reads history rows of the
		// parent roles found above.
		serviceHelper = new HRBaseServiceHelper("hbos_personrolerelhis");
		QFilter roleIdFilter = new QFilter("role", "in", parentRoleIds);
		QFilter effectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		DynamicObjectCollection personColl = serviceHelper.queryOriginalCollection("role.id, person.id",
				new QFilter[] {roleIdFilter, effectiveFilter});
		//获取每个上级角色下的人员id数据
		for (DynamicObject person : personColl) {
			//父角色ID
			Long roleId = person.getLong("role.id");
			//父角色下的人员ID
			Long personId = person.getLong("person.id");
			//获取对应关系
			List<Long> personIds = parentPersonIdMap.get(roleId);
			// Builds parent role to persons: rows (role 1, person 100) and (role 1, person 101)
			// give {1: [100, 101]}.
			if (personIds == null) {
				personIds = new ArrayList<>();
			}
			personIds.add(personId);
			//缓存上级角色对应的人员ID
			parentPersonIdMap.put(roleId, personIds);
		}

		//最终返回的集合，key为下级角色，value为上级角色下的所有人员数据
		Map<Long, List<Long>> personIdMap = new HashMap<>();
		//每个上级角色，重复遍历
		for (Map.Entry<Long, List<Long>> parentRoleEntry : parentPersonIdMap.entrySet()) {
			//每个上级角色下的人员id数据
			List<Long> personIds = parentRoleEntry.getValue();
			//获取上级角色对应的直属下级角色id
			List<Long> childRoleIds = parentRoleIdMap.get(parentRoleEntry.getKey());
			// Every key here came from parentRoleIds, so the lookup finds a list. With {1: [10,
			// 11]} and {1: [100, 101]} the result is {10: [100, 101], 11: [100, 101]}, and the two
			// entries share one list instance. A child whose parents have no effective person is
			// absent, and a child with several parents keeps the persons of whichever parent is
			// iterated last.
			for (Long childId : childRoleIds) {
				personIdMap.put(childId, personIds);
			}
		}
		return personIdMap;
	}

	/**
	 * 根据行政组织查询主负责人
	 * @param orgIdList 行政组织ID列表
	 * @return 主负责人的人员角色关系
	 */
	public static DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIdList) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
		// Every returned row has mainpeoincharge true because of the filter, so the sort orders by
		// index, then by person number.
		QFilter mainchargeFilter = new QFilter("role.mainpeoincharge", "=", Boolean.TRUE);
		QFilter orgFilter = new QFilter("role.adminorg", "in", orgIdList);
		QFilter enable = new QFilter("iseffective", "=", Boolean.TRUE);
		return serviceHelper.query("person.name, person.headsculpture, person.id, role, role.adminorg",
				new QFilter[] {mainchargeFilter, orgFilter, enable}, "role.mainpeoincharge desc,index asc,person.number asc");
	}
	
	/**
	 * 根据角色主键，获取关联的管理上级主键列表
	 * @param roleId 角色主键
	 * @return 管理上级人员ID列表
	 */
	public static List<Long> getAdministrativeSuperiorByRoleId(Long roleId){
		List<Long> superiorIds = new ArrayList<>();
		
		// Only one reporting relation is used. When none is returned the result is an empty list;
		// otherwise it holds the effective persons of its parent role, read from history.
		DynamicObject reportRel = WorkRoleServiceHelper.getReportingRelationByRoleId(roleId);
		if(reportRel != null) {
			Long parentRoleId = reportRel.getLong("parent.id");
			//根据父角色找到人员角色关系对象
			superiorIds = getPersonIdsByRoleId(parentRoleId);
		}
		
		return superiorIds;
	}
	

	/**
	 * 根据人员ID列表查询生效的人员角色关系
	 * @param personIds 人员IdList
	 * @return 人员角色关系
	 */
	public static DynamicObject[] getPersonRoleRelByPersonIds(List<Long> personIds) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
		// Queries the relation entity, not the history, so only live relations flagged effective
		// are returned.
		QFilter personIdFilter = new QFilter("person", "in", personIds);
		QFilter iseffectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		
		return serviceHelper.query("person.id, person.name, role.id",
				new QFilter[] {personIdFilter, iseffectiveFilter});
		
	}
	
	/**
	 * 根据任职经历ID列表查询生效的人员角色关系
	 * @param depEmpIds 任职经历ids
	 * @return 人员角色关系
	 */
	public static DynamicObject[] getPersonRoleRelByDepEmpIds(List<Long> depEmpIds) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_personrolerel");
		// Same lookup as getPersonRoleRelByPersonIds, but keyed by depemp, and depemp.id is added
		// to the selected fields.
		QFilter depEmpIdFilter = new QFilter("depemp", "in", depEmpIds);
		QFilter iseffectiveFilter = new QFilter("iseffective", "=", Boolean.TRUE);
		
		return serviceHelper.query("person.id, person.name, role.id, depemp.id",
				new QFilter[] {depEmpIdFilter, iseffectiveFilter});
		
	}



}
