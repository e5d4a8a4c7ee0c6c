/*
 * Copies incoming records, keyed by change-event id, into hbss_orgteam through the BO data history
 * facade. addNewOrgTeam inserts records whose id is not yet stored. updateOrgTeam writes a new
 * version for stored records whose number or name changed and whose effective date falls in range.
 * Both first load the stored rows with one getOrgTeamDynObjs query, build each target with
 * setOrgTeamDynObj, renumber it with DutyAndOrgSynServiceHelper, and batch-save the result inside
 * a required transaction that is marked for rollback and rethrown on any exception. When no
 * history model is registered for "1120", nothing is saved and no error is raised.
 */
package kd.hrmp.hbos.business.service.orgteam.facade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.DutyAndOrgSynServiceHelper;

/**
 * description: 架构升级功能项目 rw组同步业务类和门面类
 */
public class OrgTeamSynFacade{

	private static final Log logger = LogFactory.getLog(OrgTeamSynFacade.class);
	/**
	 * Passed as the type argument when a new number is built from the source number prefix.
	 */
	private static final String TYPE = "ORGTEAM";
	/** 需要处理的字段 */
	private static final String NEED_SYN_FIELDS = "id,name,number,creator,modifier,createtime,modifytime";
	/**
	 * Shared static helper used only for the bulk existence query in getOrgTeamDynObjs.
	 */
	private static HRBaseServiceHelper orgTeamServiceHelper = new HRBaseServiceHelper("hbss_orgteam");
	/**
	 * 底座 BO数据历史 配置的实体标识加载实体历史模型构建器
	 */
	private static final String HBSS_COMHISENTITY_ID = "1120";
	/**
	 * 底层生效日期字段
	 */
	private static final String DATE_FIELD = "startdate";

	/**
	 * The map key is the change-event id, and the value's "id" field decides whether a row already
	 * exists. Null values and ids already stored are skipped. An empty date field throws
	 * KDBizException from setOrgTeamDynObj, which rolls back the whole batch rather than just one
	 * record.
	 */
	public static void addNewOrgTeam(Long teamtypeID, Long orgtypeID, Map<Long, DynamicObject> dynamicObjectMap, String dateField){
		// 定义事务
		TXHandle txHandle = TX.required();

		try{
			DynamicObject synObj = new DynamicObject();
			DynamicObject orgTeamObj = null;
			// 定义模型的集合用于批量处理
			List<HistoryObjectInfoMdoel> orgTeamModelList = new ArrayList<>(dynamicObjectMap.size());
			HistoryObjectInfoMdoel model = null;
			String newNumber = "";

			// One query for all ids up front avoids a database call per record inside the loop.
			Map<Long, DynamicObject> orgTeamMapByDB = getOrgTeamDynObjs(dynamicObjectMap); // 查询数据库中的RW组数据
			Iterator<Map.Entry<Long, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Long, DynamicObject> next = iterator.next();

				Long eventID = next.getKey();// 变更单ID

				synObj = dynamicObjectMap.get(eventID); // 待同步的对象
				if (synObj == null) continue;
				// The id field must hold a Long; any other type makes this cast throw and the
				// transaction roll back.
				Long id = (Long)synObj.get("id");
				//如果该ID数据已经存在数据库中，不处理
				if (orgTeamMapByDB.get(id)!=null) continue;
				// 结果对象
				orgTeamObj = BusinessDataServiceHelper.newDynamicObject("hbss_orgteam");
				// 构建结果对象
				orgTeamObj = setOrgTeamDynObj(teamtypeID, orgtypeID, synObj, orgTeamObj, dateField, eventID);
				// 依据规则构重新构建编码，然后拼装结果对象
				newNumber = DutyAndOrgSynServiceHelper.getNumberByNumberPrefix(synObj.getString("number"), TYPE, teamtypeID, orgtypeID);
				// Overwrites the number that setOrgTeamDynObj copied from the source with the
				// rule-built number.
				orgTeamObj.set("number", newNumber);
				// 使用构建有效期快照的方法
				 model = new HistoryObjectInfoMdoel("hbss_orgteam", 0L, 0L, "1", orgTeamObj, DATE_FIELD);
				 orgTeamModelList.add(model);
			}
			// 底座 BO数据历史 配置的实体标识加载实体历史模型构建器
			List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(HBSS_COMHISENTITY_ID);
			// Only the first registered history model is used, and an empty batch skips the save
			// call entirely.
			if(historyEntityModels.size()>0){
				SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(historyEntityModels.get(0), "id");
				if(orgTeamModelList.size()>0){
					// 新增批量插入
					facade.batchSaveAndEffectBoDataHis(orgTeamModelList);
				}
			}
		}catch(Exception e){
			logger.error(e);
			txHandle.markRollback();
			throw e;
		}finally{
			txHandle.close();
		}
	}

	/**
	 * A record is skipped when it is not stored, when its date is a day before the stored
	 * startdate, when its date is after today, when the stored number is null, or when both number
	 * and name are unchanged. The number check compares the incoming number with the stored one
	 * after its first "_": a stored "T_ABC" becomes "ABC", so an incoming "ABC" with the same name
	 * is skipped. A stored number without "_" gives indexOf -1, so the whole stored number is
	 * compared.
	 */
	public static void updateOrgTeam(Long teamtypeID, Long orgtypeID, Map<Long, DynamicObject> dynamicObjectMap, String dateField){
		// 定义事务
		TXHandle txHandle = TX.required();

		try{
			DynamicObject synObj = new DynamicObject(); // 待同步的对象
			DynamicObject orgTeamObj = null; // 更新的目标对象
			// 定义模型的集合用于批量处理
			List<HistoryObjectInfoMdoel> orgTeamModelList = new ArrayList<>(dynamicObjectMap.size());
			HistoryObjectInfoMdoel model = null;
			DynamicObject orgTeamByDB = BusinessDataServiceHelper.newDynamicObject("hbss_orgteam");//数据库数据
			String newNumber = "";
			String dbNumber = "";//数据库中number

			Map<Long, DynamicObject> orgTeamMapByDB = getOrgTeamDynObjs(dynamicObjectMap); // 查询数据库中的RW组数据
			Iterator<Map.Entry<Long, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Long, DynamicObject> next = iterator.next();
				Long eventID = next.getKey();// 变更单id
				synObj = dynamicObjectMap.get(eventID);
				if (synObj == null) continue;
				Long id = (Long)synObj.get("id");
				// 数据库数据
				orgTeamByDB = orgTeamMapByDB.get(id);
				//如果该ID数据不存在数据库中、生效日早于数据库生效日或晚于当前日期，不处理
				if (orgTeamByDB == null || HRDateTimeUtils.dayBefore(synObj.getDate(dateField), orgTeamByDB.getDate(DATE_FIELD)) || HRDateTimeUtils.dayAfter(synObj.getDate(dateField), new Date()))continue;

				if (orgTeamByDB.get("number") == null) continue;
				dbNumber = orgTeamByDB.get("number").toString();
				// 编码和名称均未变化则不处理
				if (synObj.get("number").toString().equals(dbNumber.substring(dbNumber.indexOf("_")+1)) &&
					synObj.get("name").toString().equals(orgTeamByDB.get("name").toString())) continue;
				// 结果对象
				orgTeamObj = BusinessDataServiceHelper.newDynamicObject("hbss_orgteamhis");
				// 构建结果对象
				orgTeamObj = setOrgTeamDynObj(teamtypeID, orgtypeID, synObj, orgTeamObj, dateField, eventID);
				// 依据规则构重新构建编码，然后拼装结果对象
				newNumber = DutyAndOrgSynServiceHelper.getNumberByNumberPrefix(synObj.getString("number"), TYPE, teamtypeID, orgtypeID);
				orgTeamObj.set("number", newNumber);
				// 使用更新有效期快照的方法
				model = new HistoryObjectInfoMdoel("hbss_orgteam", 0L, 0L, "1", orgTeamObj, DATE_FIELD);
				orgTeamModelList.add(model);
			}
			// 底座 BO数据历史 配置的实体标识加载实体历史模型构建器
			List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(HBSS_COMHISENTITY_ID);
			if(historyEntityModels.size()>0){
				SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(historyEntityModels.get(0), "id");
				if(orgTeamModelList.size()>0){
					// 修改生效日是要进行批量更新
					facade.batchSaveAndEffectDataHis(orgTeamModelList);
				}
			}
		}catch(Exception e){
			logger.error(e);
			txHandle.markRollback();
			throw e;
		}finally{
			txHandle.close();
		}
	}

    /**
     * 设置RW组动态对象字段数据
     * @param dynamicObject 待同步的对象
     * @param orgTeamObj 结果对象
     * @return RW组动态对象
     */
	private static DynamicObject setOrgTeamDynObj(Long teamtypeID, Long orgtypeID, DynamicObject dynamicObject, DynamicObject orgTeamObj, String dateField, Long eventID) {
		if (dynamicObject != null) {
			// Splits into the seven field names id, name, number, creator, modifier, createtime
			// and modifytime.
			String [] fieldsArray = NEED_SYN_FIELDS.split(",");
			String fieldName = "";
			for (int i=0; i<fieldsArray.length; i++){
				fieldName = fieldsArray[i];
				if (dynamicObject.get(fieldName)!=null){
					orgTeamObj.set(fieldName, dynamicObject.get(fieldName));
				}
			}
			// Throws before anything else is set when the date field is empty, and the message
			// names the missing field.
			if(ObjectUtils.isEmpty(dynamicObject.getDate(dateField))) {
				throw new KDBizException(dateField + " of value cannot be empty");
			}
			// 因为生效日期写死在底层所以将该字段赋值成底层的startdate
			orgTeamObj.set(DATE_FIELD, dynamicObject.getDate(dateField));
			// 设置团队类型字段
			DynamicObject teamTypeDynObj = DutyAndOrgSynServiceHelper.getTeamTypeDynObj(teamtypeID);
			// 设置组织类型字段
			DynamicObject orgTypeDynObj = DutyAndOrgSynServiceHelper.getOrgTypeDynObj(orgtypeID);
			orgTeamObj.set("teamtype", teamTypeDynObj);
			orgTeamObj.set("orgtype", orgTypeDynObj);
			// 设置变更单字段
			orgTeamObj.set("event", eventID);
		}
		return orgTeamObj;
	}

	/**
	 * Collects the "id" of every non-null value and loads id, number, name and startdate for all
	 * of them in one "in" query. An empty input map returns an empty map without querying. Ids
	 * with no stored row are simply absent from the result, which is how the callers tell new
	 * records from existing ones.
	 */
	private static Map<Long, DynamicObject> getOrgTeamDynObjs(Map<Long, DynamicObject> dynamicObjectMap) {
		Map<Long, DynamicObject> resultMap = new HashMap<>();
		DynamicObject synObj = new DynamicObject(); // 待同步的对象

        if (dynamicObjectMap.size() > 0) {
			List<Long> idList = new ArrayList<>(dynamicObjectMap.size());
			Iterator<Map.Entry<Long, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
			Long key;
			while(iterator.hasNext()) {
				Map.Entry<Long, DynamicObject> next = iterator.next();
				key = next.getKey();
				synObj = dynamicObjectMap.get(key); // 待同步的对象
				if (synObj != null) {
					idList.add((Long)synObj.get("id")); // 对象id
				}
			}
			QFilter filter = new QFilter("id", "in", idList);
			QFilter [] filters = new QFilter[]{filter};
			DynamicObject[] dynObjs = orgTeamServiceHelper.query("id, number, name, startdate", filters);

			// 按id 组装map 结果
			for (int i=0; i<dynObjs.length; i++) {
				// Keyed by id, so each stored row appears once, even when several events carry the
				// same record id.
				resultMap.put(dynObjs[i].getLong("id"), dynObjs[i]);
			}

		}
		return resultMap;
	}
}
