/*
 * Stores administrative-org management strategies, employee management-scope strategies and their
 * strategy entries. Each write to a current table is mirrored into a matching history table. Save
 * methods write the current records first and then copy each one into a new history object that
 * keeps the same id. Disable and delete methods remove the current row and then find the history
 * row by that shared id, setting enable to "0" and stamping leffdt, modifier and modifytime.
 * getHRBUFromManageRelStratgy reads these tables in a fixed fallback order to resolve the HRBU for
 * an org and business field.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class StratgyServiceHelper {
	
	/**
	 * Helpers come in current/history pairs over the same kind of record, and the methods below
	 * write to both members of a pair one after the other.
	 */
	public static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_defmanagestratgy");
	public static final HRBaseServiceHelper serviceHisHelper = new HRBaseServiceHelper("haos_defmanagestratgy_his");
	public static final HRBaseServiceHelper empServiceHelper = new HRBaseServiceHelper("haos_empmanagestratgy_rp");
	public static final HRBaseServiceHelper empServiceHisHelper = new HRBaseServiceHelper("haos_empmanagestratgy_his");
	public static final HRBaseServiceHelper empEntryHelper = new HRBaseServiceHelper("haos_empstratgyentry");
	public static final HRBaseServiceHelper empEntryHisHelper = new HRBaseServiceHelper("haos_empstratgyentry_his");
	
	/**
	 * These metadata types are used to build fresh history objects, which are then filled by
	 * copying fields from the current record.
	 */
	public static final MainEntityType entryHisType = MetadataServiceHelper.getDataEntityType("haos_empstratgyentry_his");
	public static final MainEntityType stratgyHisType = MetadataServiceHelper.getDataEntityType("haos_empmanagestratgy_his");
	public static final MainEntityType empStratgyType = MetadataServiceHelper.getDataEntityType("haos_empmanagestratgy_rp");
	public static final MainEntityType empEntryType = MetadataServiceHelper.getDataEntityType("haos_empstratgyentry");
	public static final MainEntityType defStratgyHisType = MetadataServiceHelper.getDataEntityType("haos_defmanagestratgy_his");

	/*
	 * 功能描述：获取行政组织管理关系策略
	 * 参数：组织ID
	 * 返回：管理关系策略
	 * */
	public static DynamicObject getDefManageRelStratgyByOrg(Long orgId){
		QFilter orgFilter = new QFilter("adminorg", "=", orgId);
		// Only enabled strategies match, and queryOne yields a single record; callers in this
		// class check the result for null.
		QFilter enableFilter = new QFilter("enable", "=", "1");

		DynamicObject dycStratgy = serviceHelper.queryOne(
			"adminorg, inheritedorg, hrbu, sourceorg, stratgytype, enable, leffdt, effdt, modifytime, modifier",
			new QFilter[]{orgFilter, enableFilter});
		
		return dycStratgy;
	}
	
	/**
	 * 功能描述：获取多个组织的行政组织管理策略
	 * @param orgIds 组织id列表
	 */
	public static DynamicObject[] getDefManageRelStratgyByOrgs(List<Long> orgIds){
		// Batch form of the single-org lookup; the field list also selects id, which the effect
		// and disable methods need to reach the history rows.
		QFilter orgFilter = new QFilter("adminorg", "in", orgIds);
		QFilter enableFilter = new QFilter("enable", "=", "1");

		DynamicObject[] dycStratgys = serviceHelper.query(
			"id, adminorg, inheritedorg, hrbu, sourceorg, stratgytype, enable, leffdt, effdt, modifytime, modifier",
			new QFilter[]{orgFilter, enableFilter});
		
		return dycStratgys;
	}
	
	/*
	 * 功能描述：保存或新建行政组织管理关系策略
	 * 参数：行政组织管理关系策略
	 * */
	public static void saveDefManageRelStratgy(DynamicObject stratgy){
		// The current record is saved first so that the id it carries can be copied onto the
		// history record.
		serviceHelper.saveOne(stratgy);
		
		DynamicObject stratgyHis = new DynamicObject(defStratgyHisType);
		
		Map<String, String> transMap = new HashMap<>();
		
		// Fields are copied with a null option and an empty mapping map, and the id is then set
		// explicitly so the history row shares the current row's id, which the disable methods
		// rely on.
		HRDynamicObjectUtils.copy(stratgy, stratgyHis, null, transMap);
		
	 	stratgyHis.set("id", stratgy.getLong("id"));
		
		serviceHisHelper.saveOne(stratgyHis);
	}
	
	/**
	 * 功能描述：生效，行政组织管理策略
	 * @param orgIds:组织id列表
	 */
	public static void setDefManageRelStratgysEffected(List<Long> orgIds){
		// Only strategies that getDefManageRelStratgyByOrgs returns are touched, so org ids with
		// no enabled strategy are skipped.
		DynamicObject[] stratgys =
				getDefManageRelStratgyByOrgs(orgIds);

		// One Date and one user id are shared by every current and history row in this call, so
		// effdt and modifytime match across both tables.
		Date date = new Date();
		Long userId = Long.valueOf(RequestContext.get().getUserId());

		DynamicObjectCollection stratgyColl = new DynamicObjectCollection();
		List<Long> stratgyIds = Lists.newArrayListWithExpectedSize(stratgyColl.size());
		for (DynamicObject stratgy : stratgys) {
			stratgy.set("enable", "1");
			stratgy.set("modifier", userId);
			stratgy.set("modifytime", date);
			stratgy.set("effdt", date);
			stratgyColl.add(stratgy);

			Long stratgyId = stratgy.getLong("id");
			stratgyIds.add(stratgyId);
		}
		// The current rows are saved before the history rows are queried; the history rows are
		// then found through the ids collected in the loop.
		serviceHelper.save(stratgyColl);

		// This lookup works only because the history rows were created with the same ids as the
		// current rows.
		QFilter idFilter = new QFilter("id", "in", stratgyIds);
		DynamicObject[] stratgyHiss =
				serviceHisHelper.query(
						"enable, effdt, modifier, modifytime",
						new QFilter[]{idFilter});
		DynamicObjectCollection stratgyHisColl = new DynamicObjectCollection();
		// Each history row gets the same enable, modifier, modifytime and effdt values as its
		// current row.
		for (DynamicObject stratgyHis : stratgyHiss) {
			stratgyHis.set("enable", "1");
			stratgyHis.set("modifier", userId);
			stratgyHis.set("modifytime", date);
			stratgyHis.set("effdt", date);
			stratgyHisColl.add(stratgyHis);
		}

		serviceHisHelper.save(stratgyHisColl);
	}

	/**
	 * Batch form of saveDefManageRelStratgy: the whole collection is saved once, then a history
	 * copy is built for each element and all copies are saved together.
	 */
	public static void saveDefManageRelStratgys(DynamicObjectCollection stratgys){
		serviceHelper.save(stratgys);

		DynamicObjectCollection stratgyHisColl = new DynamicObjectCollection();
		for(DynamicObject stratgy : stratgys){
			DynamicObject stratgyHis = new DynamicObject(defStratgyHisType);

			// A new empty mapping map is made for each copy, as in the single-record save.
			Map<String, String> transMap = new HashMap<>();

			HRDynamicObjectUtils.copy(stratgy, stratgyHis, null, transMap);

			stratgyHis.set("id", stratgy.getLong("id"));

			stratgyHisColl.add(stratgyHis);
		}

		serviceHisHelper.save(stratgyHisColl);
	}

	public static void disableDefManageRelStratgy(DynamicObject stratgy){
		Long id = stratgy.getLong("id");

		// The current row is deleted outright, while the history row is kept and closed off below,
		// so the history table holds the record after the current one is gone.
		serviceHelper.deleteOne(id);

		Date date = new Date();
		DynamicObject stratgyHis = serviceHisHelper.queryOne("enable, leffdt, modifytime, modifier", id);
		// If no history row exists for this id, only the deletion takes effect.
		if(stratgyHis != null) {
			stratgyHis.set("enable", "0");
			stratgyHis.set("leffdt", date);
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			stratgyHis.set("modifier", userId);
			stratgyHis.set("modifytime", date);

			serviceHisHelper.saveOne(stratgyHis);
		}
	}

	public static void disableDefManageRelStratgys(DynamicObject[] stratgys){
		// The ids array has the same length and order as the input, for example two strategies
		// with ids 7 and 9 give {7, 9}.
		Long[] ids = new Long[stratgys.length];

		int index = 0;
		for (DynamicObject stratgy : stratgys)
			ids[index++] = stratgy.getLong("id");

		serviceHelper.delete(ids);

		Date date = new Date();
		// The same id array drives both the delete and the history query, so one call closes the
		// history of every deleted strategy.
		QFilter idFilter = new QFilter("id", "in", ids);
		DynamicObject[] stratgyHisColls =
				serviceHisHelper.query("enable, leffdt, modifytime, modifier",
						new QFilter[]{idFilter});
		DynamicObjectCollection stratgyHisColl = new DynamicObjectCollection();
		for(DynamicObject stratgyHis : stratgyHisColls){
			stratgyHis.set("enable", "0");
			stratgyHis.set("leffdt", date);
			// The user id is read for each row but has the same value throughout the call.
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			stratgyHis.set("modifier", userId);
			stratgyHis.set("modifytime", date);

			stratgyHisColl.add(stratgyHis);
		}

		serviceHisHelper.save(stratgyHisColl);
	}

	/**
	 * Returns the id of each object in input order, in an array of the same length.
	 */
	private static Long[] getIdsFromDyc(DynamicObject[] dycs){
		Long[] ids = new Long[dycs.length];

		int index = 0;
		for (DynamicObject stratgy : dycs)
			ids[index++] = stratgy.getLong("id");

		return ids;
	}

	/*
	 * 功能描述：获取bussinessFileds
	 * */
	public static DynamicObjectCollection getBussinessFields(){
		// Reads the enabled business fields as plain id, number and name rows.
		HRBaseServiceHelper bussHelper = new HRBaseServiceHelper("hbss_bussinessfield");
		
		QFilter enableFilter = new QFilter("enable", "=", "1");
		
		DynamicObjectCollection bussFields = bussHelper.queryOriginalCollection("id, number, name", new QFilter[]{enableFilter});
		
		return bussFields;
	}
	
	/*
	 * 功能描述：根据组织获取人员管理范围策略
	 * */
	public static DynamicObject getEmpStratgyByOrgId(Long orgId){
		HRBaseServiceHelper empHelper = new HRBaseServiceHelper("haos_empmanagestratgy_rp");
		
		// Employee strategies are matched on the org field, unlike the administrative strategies
		// above, which use adminorg.
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		
		DynamicObject empStratgy = empHelper.queryOne("id, stratgytype, inheritedorg, org, sourceorg", new QFilter[]{orgFilter, enableFilter});
				
		return empStratgy;
	}
	
	/**
	 * 功能描述：根据ID获取人员管理范围策略
	 * @param id 策略ID
	 */
	public static DynamicObject getEmpStratgyById(Long id) {
		HRBaseServiceHelper empHelper = new HRBaseServiceHelper("haos_empmanagestratgy_rp");
		// Looks up by primary id with no enable filter.
		DynamicObject empStratgy = empHelper.queryOne("id, stratgytype, inheritedorg, org, sourceorg", id);
		return empStratgy;
	}

	/*
	 * 功能描述：保存更新人员管理范围策略和他的历史
	 * */
	public static void saveEmpStratgys(DynamicObjectCollection stratgyColl){
		// Follows the same save-then-copy pattern as saveDefManageRelStratgys, using the employee
		// strategy history type.
		empServiceHelper.save(stratgyColl);
		DynamicObjectCollection stratgyHisColl = new DynamicObjectCollection();
		Map<String, String> transMap = null;

		for (DynamicObject stratgy : stratgyColl) {
			DynamicObject stratgyHis = new DynamicObject(stratgyHisType);
			transMap = new HashMap<>();
			HRDynamicObjectUtils.copy(stratgy, stratgyHis, null, transMap);
			stratgyHis.set("id", stratgy.getLong("id"));
			stratgyHisColl.add(stratgyHis);
		}

		empServiceHisHelper.save(stratgyHisColl);
	}
	
	/*
	 * 功能描述：根据stratgyId删除stratgy，并停用历史表
	 * */
	public static void delStratgyAndDisableHis(Long stratgyId){
		// The current strategy is deleted first; the history row with the same id is then disabled
		// in place through updateOne.
		empServiceHelper.deleteOne(stratgyId);
		
		DynamicObject stratgyHis = empServiceHisHelper.queryOne("enable, LEFFDT, modifierfield, modifydatefield", stratgyId);
		
		if(stratgyHis != null){
			Date date = new Date();
			stratgyHis.set("enable", "0");
			stratgyHis.set("leffdt", date);
			// The modifier comes from UserServiceHelper here, while the administrative methods
			// read it from RequestContext.
			stratgyHis.set("modifierfield", UserServiceHelper.getCurrentUserId());
			stratgyHis.set("modifydatefield", date);
			
			empServiceHisHelper.updateOne(stratgyHis);
		}
	}
	
	/*
	 * 功能描述：获取策略分录信息
	 * */
	public static DynamicObject[] getEmpStratgyEntry(Long stratgyId){
		HRBaseServiceHelper stratgyHelper = new HRBaseServiceHelper("haos_empstratgyentry");
		
		// Returns only the enabled entries of one strategy.
		QFilter stratgyFilter = new QFilter("empstratgy", "=", stratgyId);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		
		DynamicObject[] stratgyEntry = stratgyHelper.query("id, bussinessfield, empcollection, hrbu, enable, adminorg, effdt, leffdt", new QFilter[]{stratgyFilter, enableFilter});
		
		return stratgyEntry;
	}
	
	/**
	 * 功能描述：获取所有的类型的策略分录
	 * @param stratgyId：策略ID
	 */
	public static DynamicObject[] getAllEmpStratgyEntry(Long stratgyId){
		HRBaseServiceHelper stratgyHelper = new HRBaseServiceHelper("haos_empstratgyentry");
		
		// No enable filter is applied, so disabled entries are included, along with sourceentry
		// and stratgyentrytype.
		QFilter stratgyFilter = new QFilter("empstratgy", "=", stratgyId);
		
		DynamicObject[] stratgyEntry = stratgyHelper.query("id, bussinessfield, empcollection, hrbu, enable, adminorg, effdt, leffdt, sourceentry, stratgyentrytype", 
				new QFilter[]{stratgyFilter});
		
		return stratgyEntry;
	}
	
	/**
	 * 功能描述：获取某些类型的策略分录
	 * @param stratgyId：策略ID
	 * @param entryType：分录类型
	 */
	public static DynamicObject[] getEmpStratgyEntryByEntryType(Long stratgyId, String entryType){
		HRBaseServiceHelper stratgyHelper = new HRBaseServiceHelper("haos_empstratgyentry");
		
		QFilter stratgyFilter = new QFilter("empstratgy", "=", stratgyId);
		QFilter typeFilter = new QFilter("stratgyentrytype", "=", entryType);
		// Oldest entries come first; for equal createtime, descending order on the enable string
		// puts "1" before "0".
		String orderBy = "createtime asc,enable desc";
		
		DynamicObject[] stratgyEntry = stratgyHelper.query("id, bussinessfield, empcollection, hrbu, enable, adminorg, effdt, leffdt, sourceentry, stratgyentrytype",
				new QFilter[]{stratgyFilter, typeFilter}, orderBy);
		
		return stratgyEntry;
	}
	
	/*
	 * 功能描述：保存更新人员管理范围策略分录和他的历史
	 * */
	public static void saveEmpStratgyEntrys(DynamicObjectCollection stratgyEntryColl){
		empEntryHelper.save(stratgyEntryColl);
		DynamicObjectCollection stratgyEntryHisColl = new DynamicObjectCollection();
		Map<String, String> transMap = null;

		for (DynamicObject stratgyEntry : stratgyEntryColl) {
			DynamicObject stratgyEntryHis = new DynamicObject(entryHisType);
			transMap = new HashMap<>();
			// Besides the id mapping passed to copy, the id is also set explicitly on the next
			// line, so each history entry shares its current entry's id.
			transMap.put("id", "id");
			HRDynamicObjectUtils.copy(stratgyEntry, stratgyEntryHis, null, transMap);
			stratgyEntryHis.set("id", stratgyEntry.getLong("id"));
			stratgyEntryHisColl.add(stratgyEntryHis);
		}

		empEntryHisHelper.save(stratgyEntryHisColl);

	}
	
	/*
	 * 功能描述：更新人员分录及他的历史
	 * */
	public static void updateEmpStratgyEntrys(DynamicObjectCollection stratgyEntryColl){
		// Both tables are updated from the same input, so each entry id must already exist in the
		// current table and in the history table.
		DynamicObjectCollection result = getUpdateColl(stratgyEntryColl, "");
		empEntryHelper.update(changeCollToArray(result));
		
		DynamicObjectCollection resultHis = getUpdateColl(stratgyEntryColl, "_his");
		empEntryHisHelper.update(changeCollToArray(resultHis));
	}
	
	/*
	 * 功能描述：根据id删除分录及其历史
	 * */
	public static void deleteStratgyEntryAndHis(Long[] stratgyEntryIds){
		// The same ids are valid for both tables because history entries are saved with the
		// current entry ids.
		empEntryHelper.delete(stratgyEntryIds);
		empEntryHisHelper.delete(stratgyEntryIds);
	}


	/**
	 * 功能描述：删除人员范围策略分录，并停用其历史
	 * @param stratgyEntryIds 分录ID
	 */
	public static void deleteStratgyEntryAndDisableHis(Long[] stratgyEntryIds){
		// The current entries are removed; their history rows are kept and, if still enabled,
		// marked disabled.
		empEntryHelper.delete(stratgyEntryIds);

		QFilter idFilter = new QFilter("id", "in", stratgyEntryIds);
		DynamicObject[] entryHisColl =
				empEntryHisHelper.query("enable, leffdt, modifier, modifytime",
						new QFilter[]{idFilter});

		DynamicObjectCollection newEntryHisColl = new DynamicObjectCollection();
		Date date = new Date();
		for (DynamicObject entryHis : entryHisColl) {
			String enable = entryHis.getString("enable");
			// History rows that are already disabled are skipped, so their earlier leffdt and
			// modifier stay as they are.
			if (HRStringUtils.equals(enable, "0")) {
				continue;
			} else {
				entryHis.set("enable", "0");
				entryHis.set("leffdt", date);
				entryHis.set("modifier", UserServiceHelper.getCurrentUserId());
				entryHis.set("modifytime", date);
				newEntryHisColl.add(entryHis);
			}
		}

		// Only the rows disabled in this call are written; if all were already disabled, an empty
		// array is passed.
		empEntryHisHelper.update(changeCollToArray(newEntryHisColl));
	}
	
	/*
	 * 功能描述：根据更新后的分录获取需要更新的DynamicObjectColleciton
	 * */
	private static DynamicObjectCollection getUpdateColl(DynamicObjectCollection entryColl, String his){
		DynamicObjectCollection result = new DynamicObjectCollection();
		// A local helper is built from the base entity name plus the suffix, so "" targets the
		// current entry table and "_his" targets its history.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_empstratgyentry" + his);
		for(DynamicObject entry : entryColl){
			// Each entry is reloaded by id and then has nine fields overwritten from the input, so
			// n entries cost n single-row queries per table.
			DynamicObject updateEntry = serviceHelper.queryOne("id, bussinessfield, empcollection, hrbu, enable, adminorg, effdt, leffdt, modifier, modifytime", entry.getLong("id"));
			updateEntry.set("bussinessfield", entry.get("bussinessfield"));
			updateEntry.set("empcollection", entry.get("empcollection"));
			updateEntry.set("hrbu", entry.get("hrbu"));
			updateEntry.set("enable", entry.get("enable"));
			updateEntry.set("adminorg", entry.get("adminorg"));
			updateEntry.set("effdt", entry.get("effdt"));
			updateEntry.set("leffdt", entry.get("leffdt"));
			updateEntry.set("modifier", entry.get("modifier"));
			updateEntry.set("modifytime", entry.get("modifytime"));
			
			result.add(updateEntry);
		}
		
		return result;
	}
	
	/*
	 * 功能描述：将DynamicObjectColleciton转为数组
	 * */
	private static DynamicObject[] changeCollToArray(DynamicObjectCollection dynColl){
		// The array is sized to the collection and filled in its iteration order.
		DynamicObject[] dynArray = new DynamicObject[dynColl.size()];
		
		int index = 0;
		for(DynamicObject dyn : dynColl)
			dynArray[index ++] = dyn;
		
		return dynArray;
	}
	
	/*
	 * 功能描述：获取HRBU
	 * */
	public static Map<String, Object> getHRBUFromManageRelStratgy(Long orgId, Long personId, Long bussinessField){
		// The returned map holds type, id and hrbu from the first source that matches; if none
		// matches, it is returned empty.
		Map<String, Object> result = new HashMap<>();
		
		DynamicObject[] empStratgyEntrys = getStratgyEntryByOrgAndBussinessField(orgId, bussinessField);
		// The first element is the newest match, because getStratgyEntryByOrgAndBussinessField
		// sorts by createtime and then id, both descending.
		if(empStratgyEntrys != null && empStratgyEntrys.length > 0){
			result.put("type", "entry");
			result.put("id", empStratgyEntrys[0].getLong("id"));
			result.put("hrbu", empStratgyEntrys[0].getDynamicObject("hrbu"));
			return result;
		}
		
		/* 分录中未获取到，从来源组织中进行分录信息获取  */
		DynamicObject stratgy = StratgyServiceHelper.getEmpStratgyByOrgId(orgId);
		if(stratgy != null){
			// Fallback: the org's employee strategy names a source org, and that org's entries are
			// searched with the same business field.
			Long sourceOrgId = stratgy.getLong("sourceorg.id");
			DynamicObject[] sourceStratgyEntrys = getStratgyEntryByOrgAndBussinessField(sourceOrgId, bussinessField);
			if(sourceStratgyEntrys != null && sourceStratgyEntrys.length > 0){
				result.put("type", "sourceentry");
				result.put("id", sourceStratgyEntrys[0].getLong("id"));
				result.put("hrbu", sourceStratgyEntrys[0].getDynamicObject("hrbu"));
				return result;
			}
		}

		/* 都获取不到，从对应组织的行政组织管理策略中进行获取  */
		DynamicObject defStratgy = getDefManageRelStratgyByOrg(orgId);
		if(defStratgy != null){
			result.put("type", "defstratgy");
			result.put("id", defStratgy.getLong("id"));
			result.put("hrbu", defStratgy.getDynamicObject("hrbu"));
			return result;
		}
		
		return result;
	}
	
	/*
	 * 功能描述：根据组织和业务字段获取人员分录策略
	 * */
	public static DynamicObject[] getStratgyEntryByOrgAndBussinessField(Long orgId, Long bussinessField){
		QFilter orgFilter = new QFilter("adminorg", "=", orgId);
		// Entries recorded under the given business field and entries recorded under id 100000
		// both match; for example, field 5 matches entries with field 5 or 100000, and the newest
		// of either kind comes first.
		QFilter bussinessFilter = new QFilter("bussinessfield", "in", new Long[]{bussinessField, 100000L});
		QFilter enableFilter = new QFilter("enable", "=", "1");
		
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_empstratgyentry");
		
		DynamicObject[] empStratgyEntrys = serviceHelper.query("id, hrbu", new QFilter[]{orgFilter, bussinessFilter, enableFilter}, "createtime desc,id desc");
		
		return empStratgyEntrys;
	}
}
