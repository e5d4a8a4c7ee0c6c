/*
 * Keeps BOS organization units in step with HR administrative orgs, and logs each sync as a record
 * in haos_syncbosorgrec. Updates build one OrgParam per admin org from its name, number, parent
 * and type, where the type is mapped to an org pattern through the status "C" rows of
 * hbos_adminorgtype. Enable and disable read hbos_adminstruct rows and drop any org whose BOS
 * structure row in view "01" already matches the filter for that code. The record methods run as a
 * pair: insertNewSyncBosOrgRec saves READY records and returns their ids, and
 * updateSyncBosOrgRecStatus later stamps a status, modifier and time on those ids.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.HRSyncBOSStatus;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织同步由BOS组织服务
 *
 */
public class AdminOrgSyncBusinessHelper {

	private static final Log logger = LogFactory.getLog(AdminOrgSyncBusinessHelper.class);
	
	/**
	 * Entity of the sync records; every record query and save in this class goes to it.
	 */
	private static final String PAGE_HAOS_SYNCBOSORGREC = "haos_syncbosorgrec";
	private static final String OPT_STATUS = "optstatus";
	private static final String PAGE_BOS_USER = "bos_user";

	/** 【组织属性】主职 */
	private static final String ORG_DUTY = "01";
	
	//新增行政组织
	private static final String ADDNEW = "addnew";
	
	//修改行政组织（已启用状态下）
	private static final String MODIFY  = "monify";
	
	//启用行政组织（新增BOS组织）
	private static final String ENABLE_NEW  = "enable_new";
	
	//启用行政组织（更新已有BOS组织）
	private static final String ENABLE_UPDATE  = "enable_update";
	
	//停用行政组织（已启用状态下）
	private static final String DISABLE  = "disable";
		
	/**
	 * 行政组织维度新增/修改 参数-行政组织  ,新增当前暂不处理
	 *
	 */
	public static List<OrgParam> saveOrgUnit(DynamicObject[] dys, boolean isAddNew) {
		// With isAddNew true, BOS is not called and null is returned, so callers must handle a
		// null list; addNewOrgUnit is never reached from here.
		if (isAddNew) {
			// 新增BOS组织
			return null;
		}

		// 修改BOS组织 
		return updateOrgUnit(dys);
	}
	
	/**
	 * 判断行政组织是否有新增的组织
	 * @param dys
	 * 			行政组织
	 * @return
	 * 			true 有新增的行政组织
	 */
	public static boolean isAddNewAdminOrg(DynamicObject[] dys) {
		// An id of 0 marks an admin org that has not been saved yet; the loop stops at the first
		// one, and an empty array yields false.
		boolean isAddNew = false;
		for (DynamicObject adminOrgDynObj : dys) {
			if (0 == adminOrgDynObj.getLong("id")) {
				isAddNew = true;
				break;
			}
		}
		return isAddNew;
	}
	
	public static List<OrgParam> addNewOrgUnit(DynamicObject[] dys){
		// When ObjectUtils.isEmpty reports the array empty, null is returned and BOS is not
		// called.
		if(ObjectUtils.isEmpty(dys)) {
			return null;
		}
		// paramList keeps the order of dys, and the write-back loop below relies on that order to
		// pair each admin org with its OrgParam by index.
		List <OrgParam> paramList= new ArrayList<>(dys.length);
		Map<Long,Long> orgTypePatternMap= getAdminOrgTypePatternMap();
		for (DynamicObject adminOrgDynObj : dys) {	
			OrgParam orgParam=  assembleOrgParamByAdminOrg(adminOrgDynObj,ADDNEW,orgTypePatternMap);
			paramList.add(orgParam);
		}
		// After add returns, the loop copies each OrgParam's id into the matching admin org, so
		// the admin orgs take whatever ids the params then hold.
		OrgUnitServiceHelper.add(paramList);
		//将新增的组织id 回写到行政组织
		for (int i = 0; i < dys.length; i++) {			
			DynamicObject adminOrgDynObj =dys[i];
			OrgParam param=paramList.get(i);
			adminOrgDynObj.set("id",param.getId());	
		}
		return paramList;
	}
	
	
    /**
     * 修改行政组织
     * @param dys 行政组织信息
     */
    public static List<OrgParam> updateOrgUnit(DynamicObject[] dys) {
    	List<OrgParam> paramList = new ArrayList<OrgParam>();
    	// The type-to-pattern map is queried once per batch and shared by every param built in the
    	// loop.
    	Map<Long,Long> orgTypePatternMap= getAdminOrgTypePatternMap();
		for (DynamicObject adminOrgDynObj : dys) {
			// Empty slots and admin orgs whose enable value is "2" are left out of the BOS update.
			if(adminOrgDynObj != null && !HRStringUtils.equals("2", adminOrgDynObj.getString("enable"))) {
				OrgParam  orgParam = assembleOrgParamByAdminOrg(adminOrgDynObj,MODIFY,orgTypePatternMap);
				paramList.add(orgParam);
			}
		}
		// The update runs with no transaction, outside any transaction the caller holds. A failure
		// is logged and rethrown, so the caller records the batch as failed.
		try (TXHandle tx = TX.notSupported()) {
			OrgUnitServiceHelper.update(paramList);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
        return paramList;
    }
    
    /**
     * 删除行政组织
     * @param adminOrgDynObjs
     *      行政组织
     * @return
     */
	public static List<OrgParam> deleteOrgUnit(DynamicObject[] adminOrgDynObjs) {
    	List<OrgParam> paramList = new ArrayList<>();		
		for (DynamicObject adminOrgDynObj : adminOrgDynObjs) {
			// Only the id is set, taken from the admin org id, just as MODIFY addresses a BOS unit
			// by that id.
			OrgParam orgParam = new OrgParam();
			orgParam.setId(adminOrgDynObj.getLong("id"));
			paramList.add(orgParam);
		}
		OrgUnitServiceHelper.delete(paramList);
        return paramList;
    }
    
    /**
     * 启用行政组织（新增或已停用），保存BOS组织
     * 已创建BOS组织更新,其他新增
     * @param orgstructdys
     *      行政组织
     * @return
     *      新增的BOS组织参数
     */
    public static List<OrgParam> enableOrgUnit(DynamicObject[] orgstructdys) {
    	//获取BOS组织数据
    	DynamicObject[] newAdminOrgStructDynObjs = getAdminOrgStructDynObjs(orgstructdys, "=");
    	// This first pass takes structure rows whose admin org enable equals "2". Under
    	// ENABLE_NEW, any org that already has a BOS structure row in view "01" is dropped, and
    	// the id is left unset for add.
    	List<OrgParam> newParamList = assembleOrgParamByAdminOrgStruct(newAdminOrgStructDynObjs,ENABLE_NEW);
    	logger.error("参数个数："+newParamList.size());
    	
    	//新增BOS组织
    	if(newParamList.size()>0) {
	    	// add is called only when at least one org is left.
	    	OrgUnitServiceHelper.add(newParamList);
    	}
    	
    	//更新组织
    	DynamicObject[] adminOrgStructDynObjs = getAdminOrgStructDynObjs(orgstructdys, "!=");
		// This second pass takes rows whose enable differs from "2". ENABLE_UPDATE drops orgs
		// whose BOS row is unfrozen, so only frozen or unmatched orgs are sent to unFreeze,
		// addressed by admin org id.
		List<OrgParam> paramList = assembleOrgParamByAdminOrgStruct(adminOrgStructDynObjs,ENABLE_UPDATE);
		OrgUnitServiceHelper.unFreeze(paramList);
		
		//全部启用的数据
		paramList.addAll(newParamList);
        // The caller gets back only the params that the first pass sent to add.
        return newParamList;
    }
    
    
    /**
     * 停用行政组织更新
     * @param orgstructdys 行政组织
     * @return
     */
    public static List<OrgParam> disableOrgUnit(DynamicObject[] orgstructdys) {
    	//获取BOS组织数据
    	DynamicObject[] adminOrgStructDynObjs = getAdminOrgStructDynObjs(orgstructdys, "!=");
		// Only structure rows whose admin org enable differs from "2" are considered for freezing.
		List<OrgParam> paramList = assembleOrgParamByAdminOrgStruct(adminOrgStructDynObjs,DISABLE);
		// Through the DISABLE filter, BOS orgs that are already frozen are skipped.
		OrgUnitServiceHelper.freeze(paramList);
    	return  paramList;
    }
    
	/**
	 * 从行政组织 组装 BOS组织参数
	 * @param adminOrgDynObj 行政组织
	 * @return OrgParam
	 */
	private static OrgParam assembleOrgParamByAdminOrg(DynamicObject adminOrgDynObj,String type,Map<Long,Long> orgTypePatternMap) {
		String adminOrgName = adminOrgDynObj.getString("name");
		String adminOrgNumber = adminOrgDynObj.getString("number");
		DynamicObject parentOrgDynObj = (DynamicObject) adminOrgDynObj.get("parent");
		// A missing parent is sent to BOS as parent id 0.
		Long parentId = 0L;
		if (parentOrgDynObj != null) {
			parentId = parentOrgDynObj.getLong("id");
		}
		// adminorgtype must be present, because its id is read below; a type missing from the map
		// gives a null pattern id.
		DynamicObject adminOrgTypeDynObj = (DynamicObject) adminOrgDynObj.get("adminorgtype");

		OrgParam orgParam = new OrgParam();
		// Only MODIFY sets the BOS id, equal to the admin org id, so BOS updates the unit with
		// that id; ADDNEW leaves the id for add.
		if(MODIFY.equals(type)) {
			orgParam.setId(adminOrgDynObj.getLong("id"));
		}
		// The admin org id is always kept as the custom org id, which ties the BOS unit back to
		// its admin org.
		orgParam.setCustomOrgId(adminOrgDynObj.getLong("id"));
		orgParam.setName(adminOrgName);
		orgParam.setNumber(adminOrgNumber);
		orgParam.setParentId(parentId);
		Long orgPatternId=orgTypePatternMap.get(adminOrgTypeDynObj.getLong("id"));
		orgParam.setOrgPatternId(orgPatternId);
		orgParam.setDuty(ORG_DUTY);	
		return orgParam;
	}

	/** 行政组织类型
	 * 查询已审核的行政组织类型，返回 类型id - 组织形态id 映射
	 */
	private static Map<Long, Long> getAdminOrgTypePatternMap() {
		// Only types with status "C" are read, so any other type maps to no pattern.
		QFilter statusFilter = new QFilter("status","=" ,"C");
		QFilter[] orgPatternFilterArray = new QFilter[] { statusFilter };
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorgtype");
		DynamicObject[] orgTypeDynObjs = serviceHelper.query("id,name,number,orgpattern.id", orgPatternFilterArray);		
		Map<Long,Long> orgTypePatternMap= Maps.newHashMapWithExpectedSize(orgTypeDynObjs.length);
		for (int i = 0; i < orgTypeDynObjs.length; i++) {
			// Each entry maps a type id to the id of its orgpattern.
			orgTypePatternMap.put(orgTypeDynObjs[i].getLong("id"), orgTypeDynObjs[i].getLong("orgpattern.id"));
		} 
		return orgTypePatternMap;
	}
	
	/**
	 * 组装行政组织，已是BOS组织不创建新组织
	 * @param adminOrgStructDynObjs
	 * 			行政组织
	 * @param code ENABLE_NEW ，ENABLE_UPDATE，DISABLE
	 * @return
	 * 			参数 paramList
	 */
	private static List<OrgParam> assembleOrgParamByAdminOrgStruct(DynamicObject[] adminOrgStructDynObjs,String code) {
		// The first loop only collects admin org ids for a single BOS lookup.
		// adminorg.adminorgtype must be set on every row, since its id is read here for logging.
		List<Long> adminOrgIds= Lists.newArrayListWithExpectedSize(adminOrgStructDynObjs.length);
		for (DynamicObject orgStructDynObj : adminOrgStructDynObjs) {
			DynamicObject adminOrgTypeDynObj = (DynamicObject)orgStructDynObj.get("adminorg.adminorgtype");
			Long orgTypeId= adminOrgTypeDynObj.getLong("id");
			logger.info("组织类型ID"+orgTypeId);
			DynamicObject adminOrg = (DynamicObject)orgStructDynObj.get("adminorg");
			Long id= adminOrg.getLong("id");
			adminOrgIds.add(id);			
		}  
		
		// orgIds holds the admin org ids that matched BOS structure rows under this code's filter,
		// and those orgs are skipped below.
		Map<Long,Long> orgIds= getBaseOrgIdMaps(adminOrgIds, code);
		
		// The pattern map is queried again on every call.
		Map<Long,Long> orgTypePatternMap= getAdminOrgTypePatternMap();	
		List<OrgParam> paramList = new ArrayList<>();
		for (DynamicObject orgStructDynObj : adminOrgStructDynObjs) {
			DynamicObject adminOrgDynObj = (DynamicObject)orgStructDynObj.get("adminorg");
			Long id= adminOrgDynObj.getLong("id");
			if(orgIds.get(id)==null) {
				logger.info("组织ID"+id);
				//封装信息
				if(id!=100000) {
					String adminOrgName = adminOrgDynObj.getString("name");
					String adminOrgNumber = adminOrgDynObj.getString("number");
					DynamicObject adminOrgParentDynObj = (DynamicObject)adminOrgDynObj.get("parent");
					// The parent must be non-null here, unlike in assembleOrgParamByAdminOrg,
					// which falls back to 0.
					Long parentId = adminOrgParentDynObj.getLong("id");
					DynamicObject adminOrgTypeDynObj = adminOrgDynObj.getDynamicObject("adminorgtype"); 
					OrgParam orgParam = new OrgParam();
					// ENABLE_UPDATE and DISABLE address the existing BOS unit by the admin org id,
					// and only ENABLE_NEW leaves the id unset.
					if(!HRStringUtils.equals(ENABLE_NEW, code)) {
						orgParam.setId(id);	
					}
					orgParam.setCustomOrgId(id);	
					orgParam.setName(adminOrgName);
					orgParam.setNumber(adminOrgNumber);
					orgParam.setParentId(parentId);
					Long orgPatternId=orgTypePatternMap.get(adminOrgTypeDynObj.getLong("id"));
					orgParam.setOrgPatternId(orgPatternId);
					orgParam.setDuty(ORG_DUTY);	
					paramList.add(orgParam);
				}
			}
		}
		return paramList;
	}
	
	/**
	 * 查询已建的BOS组织 ,如果已建不再新建
	 * @param adminOrgIds
	 *         行政组织id
	 * @return
	 */
	private static  Map<Long, Long> getBaseOrgIdMaps(List<Long> adminOrgIds,String code) {
		Map<Long, Long> orgIds =new HashMap<>();
		// Only BOS structure rows with view "01" are counted.
		QFilter viewFilters = new QFilter("view","=" ,"01");
		QFilter idFilters = new QFilter("org.id","in" ,adminOrgIds);
		QFilter[] filters;
		// Say orgs 5 and 6 are passed and only 6 has an unfrozen row. ENABLE_UPDATE returns {6},
		// so only 5 is kept. DISABLE matches frozen rows instead, and other codes match any row in
		// the view.
		if(HRStringUtils.equals(code, ENABLE_UPDATE)) {
			QFilter freezeFilter = new QFilter("isfreeze","=" ,Boolean.FALSE);	
			filters = new QFilter[] { idFilters ,viewFilters,freezeFilter};
		}else if(HRStringUtils.equals(code, DISABLE)) {
			QFilter freezeFilter = new QFilter("isfreeze","=" ,Boolean.TRUE);	
			filters = new QFilter[] { idFilters ,viewFilters,freezeFilter};
		}else {
			filters = new QFilter[] { idFilters ,viewFilters};
		}
		
		DynamicObjectCollection allBaseOrgColl = BaseOrgServiceHelper.getBaseOrgstructColl(filters);
		// A null or empty result gives an empty map, so every org is kept by the caller.
		if (allBaseOrgColl != null&&allBaseOrgColl.size()>0) {
			for (DynamicObject baseOrg : allBaseOrgColl) {
				Long id = baseOrg.getLong("org.id");
				// The value equals the key; the map works only as a set for presence checks.
				orgIds.put(id, id);
			}
		} 
		return orgIds;
	}
	
	/**
	 * 从行政组织 获取行政组织结构对象
	 * @param orgstructdys 行政组织对象DynamicObject[]
	 * @return DynamicObject[] 行政组织结构对象
	 */
	private static DynamicObject[] getAdminOrgStructDynObjs(DynamicObject[] orgstructdys,String equals) {
		List<Long> adminOrgIdList = Lists.newArrayListWithExpectedSize(orgstructdys.length);
		for (DynamicObject adminOrgDynObj : orgstructdys) {
			// Every input must carry a Long id; the ids feed a single "in" filter.
			adminOrgIdList.add((Long) adminOrgDynObj.get("id"));
		}
		QFilter idFilter = new QFilter("adminorg", "in", adminOrgIdList);
		// The equals argument is the operator, either "=" or "!=", applied to enable against "2".
		// For example, "!=" selects every admin org whose enable is not "2".
		QFilter enableFilter = new QFilter("adminorg.enable", equals, "2");
		QFilter[] orgStructIdFilterArray = new QFilter[] { idFilter ,enableFilter};
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
		DynamicObject[] adminOrgStructDynObjs = serviceHelper.query("adminorg.id,adminorg.name,adminorg.number,adminorg.adminorgtype,adminorg.parent.id",
						orgStructIdFilterArray);
		
		return adminOrgStructDynObjs;
	}

	
	/** 判断行政组织 上级行政组织是否有变化
	 * @param dys
	 * 			行政组织DynamicObject[]
	 * @return
	 * 			Map<Long,Boolean> 变化的行政组织id Boolean true 变化 ，false 不变化
	 */
	public static Map<Long,Boolean> isBosOrgPropChange(DynamicObject[] dys) {

		// Every non-null input starts as FALSE, so an org with no stored structure row reports no
		// change.
		Map<Long,Boolean> result=new HashMap<>();	
		Map<Long,DynamicObject> orgMap=new HashMap<>();
		List<Long> orgIdList = new ArrayList<>();
		for(DynamicObject adminOrgDynObj :dys){
			if(adminOrgDynObj==null) {
				continue;
			}
			Long orgId = adminOrgDynObj.getLong("id");	
			orgIdList.add(orgId);
			orgMap.put(orgId, adminOrgDynObj);
			result.put(orgId, Boolean.FALSE);
		}
		//查询组织在数据库的值
		DynamicObject[] oldAdminOrgStructDynObjs = AdminOrgBusinesServiceHelper.getAdminOrgStructureDynamicObject(orgIdList);
		// When the helper returns a non-empty array whose first slot is null, all orgs are
		// reported unchanged.
		if(oldAdminOrgStructDynObjs.length!=0 && oldAdminOrgStructDynObjs[0]==null) {
			return result;
		}
		
		// Each stored row is compared with the input org of the same id, whatever the query order.
		for (int i = 0; i < oldAdminOrgStructDynObjs.length; i++) {
			DynamicObject oldAdminOrgDynObj = oldAdminOrgStructDynObjs[i].getDynamicObject("adminorg");
			DynamicObject dy = orgMap.get(oldAdminOrgDynObj.getLong("id"));
			// A change in parent id, number, name or type id marks the org as changed. The input
			// org's number and name must be non-null, because equals is called on them.
			if(dy.getLong("parent.id")!=oldAdminOrgStructDynObjs[i].getLong("parent.id") 
				|| !dy.getString("number").equals(oldAdminOrgDynObj.getString("number"))
				|| !dy.getString("name").equals(oldAdminOrgDynObj.getString("name"))
				|| dy.getLong("adminorgtype.id")!=oldAdminOrgDynObj.getLong("adminorgtype.id")) {
				Long orgId = dy.getLong("id");	//组织ID
				result.put(orgId, Boolean.TRUE);
			}
		}
		return result;
	}
	
	/**
	 * 插入组织新建同步记录
	 * @param dys
	 * 			行政组织
	 * @param optType
	 * 			操作类型
	 * @return
	 * 			组织更新的日志记录ID
	 */
	public static List<Long> insertNewSyncBosOrgRec(DynamicObject[] dys, String optType) {

		List<Long> syncRecIdList = new ArrayList<>();
		List<DynamicObject> recDynObjList = new ArrayList<>();
		
		// Stored rows are fetched once for the whole batch and keyed by admin org id.
		Map<Long, DynamicObject> orgMap = getOrgInfoFromDataBase(dys);
		for(DynamicObject adminOrgDynObj :dys){
			if(adminOrgDynObj==null) {
				continue;
			}
			Long orgId = adminOrgDynObj.getLong("id");
			
			//数据库中组织信息
			DynamicObject oldOrgInfo = orgMap.get(orgId);
			DynamicObject recInfo = assembleNewSyncBosOrgRecDynObj(adminOrgDynObj, optType ,oldOrgInfo);
			recDynObjList.add(recInfo);
			// The id already exists before the save, because assembleNewSyncBosOrgRecDynObj
			// generates it, so it can be returned right away.
			syncRecIdList.add(recInfo.getLong("id"));
		}
		DynamicObject[] recDynObjs = recDynObjList.toArray(new DynamicObject[] {});
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HAOS_SYNCBOSORGREC);
		// All records are saved in one call.
		serviceHelper.save(recDynObjs);
		return syncRecIdList;
	}
	
	/**
	 * 批量更新同步记录
	 * @param recLogIdList
	 * 		同步记录id列表
	 * @param status
	 * 		操作状态
	 */
	public static void updateSyncBosOrgRecStatus(List<Long> recLogIdList, HRSyncBOSStatus status) {
		
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HAOS_SYNCBOSORGREC);
		QFilter idFilter = new QFilter("id", "in", recLogIdList);
		QFilter[] filterArray = new QFilter[] {idFilter};
		// Only the fields that are about to change are loaded; ids with no record are skipped
		// without notice.
		DynamicObject[] synBosOrgRecArray = serviceHelper.query("optstatus, modifier, modifytime", filterArray);
		
		//修改人
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject(PAGE_BOS_USER);
		// The modifier is a bos_user object carrying only the current request user's id.
		user.set("id", RequestContext.get().getUserId());
		
		for(int i = 0; i < synBosOrgRecArray.length; i++){
			synBosOrgRecArray[i].set(OPT_STATUS, status.getSyncStatus());
			synBosOrgRecArray[i].set("modifier", user);
			synBosOrgRecArray[i].set("modifytime", new Date());
		}
		
		serviceHelper.save(synBosOrgRecArray);
	}
	
	/**
	 * 批量更新同步记录
	 * @param recLogIdList
	 * 		同步记录id列表
	 * @param errorMsg
	 * 		更新描述
	 * @param status
	 * 		操作状态
	 */
	public static void updateSyncBosOrgRecStatus(List<Long> recLogIdList, String errorMsg, HRSyncBOSStatus status){
		
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HAOS_SYNCBOSORGREC);
		QFilter idFilter = new QFilter("id", "in", recLogIdList);
		QFilter[] filterArray = new QFilter[] {idFilter};
		
		//修改人
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject(PAGE_BOS_USER);
		user.set("id", RequestContext.get().getUserId());
		
		// This overload also loads description, so errorMsg can be written next to the status.
		DynamicObject[] synBosOrgRecArray = serviceHelper.query("optstatus, modifier, modifytime, description", filterArray);
		for(int i = 0; i < synBosOrgRecArray.length; i++){
			synBosOrgRecArray[i].set(OPT_STATUS, status.getSyncStatus());
			synBosOrgRecArray[i].set("description", errorMsg);
			synBosOrgRecArray[i].set("modifier", user);
			synBosOrgRecArray[i].set("modifytime", new Date());
		}
		serviceHelper.save(synBosOrgRecArray);
	}
	
	/**
	 * 创建一条新的同步记录DynamicObject
	 * @param adminOrgDynObj
	 *      行政组织
	 * @param optType
	 *      操作类型
	 * @param oldOrgInfo
	 *      数据库中组织信息
	 * @return
	 * 		haos_syncbosorgrec DynamicObject
	 */
	private static DynamicObject assembleNewSyncBosOrgRecDynObj(DynamicObject adminOrgDynObj, String optType,DynamicObject oldOrgInfo) {
		
		DynamicObject syncRecDynObj = BusinessDataServiceHelper.newDynamicObject(PAGE_HAOS_SYNCBOSORGREC);
		// The id is generated before saving, so the caller can collect it.
		long recId = ORM.create().genLongId(PAGE_HAOS_SYNCBOSORGREC);
		syncRecDynObj.set("id", recId);
		
		//创建人
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject(PAGE_BOS_USER);
		user.set("id", RequestContext.get().getUserId());
		syncRecDynObj.set("creator", user);
		
		syncRecDynObj.set("createtime", new Date());
		syncRecDynObj.set("newname", adminOrgDynObj.getString("name"));	
		syncRecDynObj.set("newnumber", adminOrgDynObj.getString("number"));
		syncRecDynObj.set("newparentorg", adminOrgDynObj.get("parent"));	
		syncRecDynObj.set("adminorg",adminOrgDynObj);	
		syncRecDynObj.set("opttype", optType);
		// Every new record starts as READY until updateSyncBosOrgRecStatus changes it.
		syncRecDynObj.set(OPT_STATUS, HRSyncBOSStatus.READY.getSyncStatus());
		String recNewString = assembleSyncBosOrgRecString(adminOrgDynObj);
		syncRecDynObj.set("newvaluestring", recNewString); 
		// Only the "new" type skips the old values; any other type requires oldOrgInfo to be
		// non-null.
		if(!"new".equals(optType)) {
			assembleNewSyncBosOrgRecDynObjOldPart(syncRecDynObj, oldOrgInfo);
		}
		return syncRecDynObj;
	}
	
	/**
	 * Query the current organization information from the database
	 * 
	 * @param dys
	 * @return
	 */
	private static Map<Long, DynamicObject> getOrgInfoFromDataBase(DynamicObject[] dys) {
		List<Long> idList = new ArrayList<>();
		for (DynamicObject dyc : dys) {
			if (dyc != null) {
				Long orgId = dyc.getLong("id");
				idList.add(orgId);
			}
		}
		QFilter idFilter = new QFilter("adminorg.id", "in", idList);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
		// parent is selected as a whole object, because the old-value part stores it on the
		// record.
		DynamicObject[] oldOrgs = serviceHelper.query(
				"adminorg.id,adminorg.name,adminorg.number,parent",
				new QFilter[] { idFilter });
		Map<Long, DynamicObject> orgMap = Maps.newHashMapWithExpectedSize(oldOrgs.length);
		for (DynamicObject org : oldOrgs) {
			// If several structure rows share an admin org id, the later row replaces the earlier
			// one.
			orgMap.put(org.getLong("adminorg.id"), org);
		}
		return orgMap;
	}
	
	/**
	 * 组装更新/新增组织的旧数据
	 * @param syncRecDynObj
	 * 			日志行
	 * @param oldAdminOrgStructDynObj
	 * 			修改前组织的信息
	 */
	private static void assembleNewSyncBosOrgRecDynObjOldPart(DynamicObject syncRecDynObj, DynamicObject oldAdminOrgStructDynObj) {
		
		// This hbos_adminorg object is never saved; it only gives assembleSyncBosOrgRecString the
		// same field names it expects from an admin org.
		DynamicObject oldAdminOrgDynObj = BusinessDataServiceHelper.newDynamicObject("hbos_adminorg");
		oldAdminOrgDynObj.set("id", oldAdminOrgStructDynObj.getLong("adminorg.id"));
		oldAdminOrgDynObj.set("name", oldAdminOrgStructDynObj.getString("adminorg.name"));
		oldAdminOrgDynObj.set("number", oldAdminOrgStructDynObj.getString("adminorg.number"));
		DynamicObject parentOrgDynObj = oldAdminOrgStructDynObj.getDynamicObject("parent");
		oldAdminOrgDynObj.set("parent", parentOrgDynObj);
		String recOldString = assembleSyncBosOrgRecString(oldAdminOrgDynObj);
		syncRecDynObj.set("oldvaluestring", recOldString);
		
		// The old name, number and parent are also kept in their own fields next to the old-value
		// string.
		syncRecDynObj.set("name", oldAdminOrgStructDynObj.getString("adminorg.name"));
		syncRecDynObj.set("number", oldAdminOrgStructDynObj.getString("adminorg.number"));
		syncRecDynObj.set("parentorg", parentOrgDynObj);
	}
	
	/**
	 * 组装记录使用的 字段
	 * @param adminOrgDynObj
	 * 			行政组织DynamicObject
	 * @return
	 * 			String
	 */
	private static String assembleSyncBosOrgRecString(DynamicObject adminOrgDynObj) {
		StringBuilder recStringBd = new StringBuilder();
		// The output looks like "name:Sales,number:D01,parent:123,", with a trailing comma after
		// the last pair.
		recStringBd.append("name").append(':').append(adminOrgDynObj.getString("name")).append(',');
		recStringBd.append("number").append(':').append(adminOrgDynObj.getString("number")).append(',');
		// The parent is read as parent.id, so it appears as a number in the string.
		recStringBd.append("parent").append(':').append(adminOrgDynObj.getString("parent.id")).append(',');
		return recStringBd.toString();
	}
	
}
