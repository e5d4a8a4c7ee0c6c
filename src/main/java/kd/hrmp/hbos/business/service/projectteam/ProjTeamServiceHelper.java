/*
 * Records changes to project teams as history and builds the change-list data shown for them.
 * submitAndEffectBillDyList does the following for each submitted row: it builds a change event,
 * links the row to it and queues a history model. It then saves and effects all history in one
 * batch and syncs the org team and cooperation relations. Unless the caller marks the call as
 * coming from a service, it also saves a fresh copy of each row to the bill entity.
 * getProjTeamInfo loads history rows grouped by team and history entity. getChangeListDataProvider
 * then takes, for one event, the version it created (ce) and the version it ended (lme), and turns
 * their compare view into changed-field text plus before and after value maps. getHeadData,
 * getExportData and getValueString shape export columns and display strings.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CityProp;
import kd.bos.entity.property.DateProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.facade.ProjTeamCptRelFacade;
import kd.hrmp.hbos.business.service.his.facade.ProjectRolesServiceFacade;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.FieldElementModel;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamServiceHelper {
    private static final Log logger = LogFactory.getLog(ProjTeamServiceHelper.class);

    /**
     * Runs inside the operation's transaction. Every row in beginArgs is handled in the loop
     * before any batch save, relation sync or bill copy starts.
     */
    public void submitAndEffectBillDyList(BeginOperationTransactionArgs beginArgs, OperateOption operateOption, ProjectTeamPageInfoModel projectTeamPageInfoModel){
        // Each entity number comes from the operation option's variables when present and falls
        // back to the page model otherwise.
        String billEntityNumber = (String)operateOption.getVariables().getOrDefault("billentitynumber", projectTeamPageInfoModel.getProjectTeamModPageNumber());
        String eventEntityNumber = (String)operateOption.getVariables().getOrDefault("eventEntityNumber",projectTeamPageInfoModel.getProjectTeamChgEvent());
        String entityType = (String)operateOption.getVariables().getOrDefault("entitytype",projectTeamPageInfoModel.getProjectTeamCompHisEntity());
        // Defaults to "no". Any other value skips the bill copies saved at the end of this method.
        String fromService = (String)operateOption.getVariables().getOrDefault("fromservice", "no");
        EntityHistoryFacade facade = new EntityHistoryFacade(entityType, "projteam");
        DynamicObject[] dys = beginArgs.getDataEntities();
        List<HistoryObjectInfoMdoel> modelList = new ArrayList(dys.length);
        Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>(dys.length);
        for (DynamicObject dyc : dys) {
            DynamicObject dyn = this.createProjTeamChgEvent(dyc, eventEntityNumber,projectTeamPageInfoModel);
            // Pairs the new event with the submitted row and the startdate field name.
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(dyn, dyc, "startdate");
            modelList.add(model);
            // The row's event field now holds the new event id, which ties the saved history to
            // that event.
            dyc.set("event", dyn.getLong("id"));
            DynamicObject dycUpdate = BusinessDataServiceHelper.newDynamicObject(projectTeamPageInfoModel.getProjectTeamModPageNumber());
            HRDynamicObjectUtils.copy(dyc,dycUpdate);
            // The copy takes the team id (projteam.id), not the row's own id, so the org-team
            // update is keyed to the team record.
            dycUpdate.set("id", dyc.getLong("projteam.id"));
            // Keyed by event id, so each event maps to exactly one team update object.
            dynamicObjectMap.put(dyn.getLong("id"), dycUpdate);
            //主体信息处理
            DynamicObject projTeamBase = BusinessDataServiceHelper.newDynamicObject(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
            HRDynamicObjectUtils.copy(dyc,projTeamBase);
            projTeamBase.set("id", dyc.getLong("projteam.id"));
            //更新角色配置上级项目团队信息
            DynamicObject parentProjTeam = dyc.getDynamicObject("parent");
            // Hands the team's base object and the row's parent team to the role configuration
            // update.
            ProjectRolesServiceFacade.changeSuperProjectRoles(projTeamBase, parentProjTeam,
                    projectTeamPageInfoModel.getProjectRoleInfoModel());
        }
        // Called once after the loop, so the history for all rows is saved and effected together.
        facade.batchSaveAndEffectDataHis(modelList);
        OrgTeamSynFacade.updateOrgTeam(1010L, 1020L, dynamicObjectMap, "startdate");
        // The "change" argument is passed as the operation kind for the relation handling.
        ProjTeamCptRelFacade.dealProjectTeamRelation(dys, projectTeamPageInfoModel.getProjectTeamBasePageNumber(), projectTeamPageInfoModel.getProjectTeamCoopRel(), "change");
        if (HRStringUtils.equals(fromService, "no")) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billEntityNumber);
            DynamicObjectCollection currentCollection = new DynamicObjectCollection();
            // Each row is copied again and given an id freshly generated for billEntityNumber, so
            // the saved bill rows are new records rather than the submitted objects.
            Arrays.stream(dys).forEach(dyc -> {
                DynamicObject currentDy = BusinessDataServiceHelper.newDynamicObject(projectTeamPageInfoModel.getProjectTeamModPageNumber());
                HRDynamicObjectUtils.copy(dyc, currentDy);
                Long modId = genEventId(billEntityNumber);
                currentDy.set("id", modId);
                currentCollection.add(currentDy);
            });
            hrBaseServiceHelper.save(currentCollection);
        }
    }
    /**
     * Builds the event object in memory and returns it; this method itself saves nothing.
     */
    public DynamicObject createProjTeamChgEvent(DynamicObject dyc, String eventNumber,ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        String userId = RequestContext.get().getUserId();
        Date todayTime = new Date();
        // The current time is formatted to a "yyyy-MM-dd HH:mm:ss" string and parsed back. On
        // ParseException the error is logged and the unformatted current time is kept.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            todayTime = HRDateTimeUtils.parseDate(dateFormat.format(todayTime));
        } catch (ParseException e) {
            logger.error(e);
        }
        // The event's entity type comes from the eventNumber argument.
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(eventNumber));
        // The cast expects the row's type to be a MainEntityType; its app id becomes the event's
        // source app.
        MainEntityType type = (MainEntityType)dyc.getDataEntityType();
        dyn.set("sourceapp", type.getAppId());
        dyn.set("sourceentity", "projteammod");
        // sourcebo holds the team id; the second getChangeListDataProvider overload reads it back
        // to find the team's history.
        dyn.set("sourcebo", dyc.getLong("projteam.id"));
        dyn.set("operatetype", "3");
        dyn.set("operateuser", userId);
        dyn.set("operatedate", todayTime);
        dyn.set("eventcls", "1");
        dyn.set("status", "1");
        dyn.set("changeoper", dyc.getLong("changeoper.id"));
        dyn.set("changedesc", dyc.getString("changedesc"));
        dyn.set("creator", userId);
        dyn.set("modifier", userId);
        dyn.set("createtime", todayTime);
        dyn.set("modifytime", todayTime);
        // The id is generated for the page model's change-event entity, not for the eventNumber
        // argument.
        Long eventId = genEventId(projectTeamPageInfoModel.getProjectTeamChgEvent());
        dyn.set("id", eventId);
        return dyn;
    }
    private static long genEventId(String eventNumber) {
        return ORM.create().genLongId(eventNumber);
    }
    /**
     * Result shape is team id → history entity number → rows of that entity. A null or empty
     * boIdList returns an empty map without querying.
     */
    public Map<Long, Map<String,List<DynamicObject>>> getProjTeamInfo(List<Long> boIdList, List<HistoryEntityModel> historyEntityModels) {
    	Map<Long, Map<String,List<DynamicObject>>> projTeamMap = new HashMap<>();
    	if(boIdList==null||boIdList.size()==0) {
    		return projTeamMap;
    	}
    	HRBaseServiceHelper hrBaseServiceHelper = null;
    	for (HistoryEntityModel historyEntityModel : historyEntityModels) {
    		String hisEntityNumber = historyEntityModel.getHisEntityNumber();	
			MainEntityType  hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);	
			QFilter entityFilter = null;
			List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
			String fieldNames = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
			String mainField = "";
			// History entities that carry a projteam field are filtered and grouped by
			// projteam.id; all others by bo.
			if (fieldsNameList.contains("projteam")) {
				mainField = "projteam.id";
				entityFilter = new QFilter("projteam", "in", boIdList);
			} else {
				mainField = "bo";
				entityFilter = new QFilter("bo", "in", boIdList);
			}
			hrBaseServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
			DynamicObject[] results = hrBaseServiceHelper.query(fieldNames, new QFilter[] { entityFilter });
			List<DynamicObject> historyDynamicObjectList = new ArrayList<DynamicObject>(results.length);
			// Example: entity A returns rows r1 and r2 for team 7; after the loop the map holds
			// {7: {A: [r1, r2]}}. An existing list is extended only when it is non-empty;
			// otherwise a new list is started.
			for (int i = 0; i < results.length; i++) {
				Map<String, List<DynamicObject>> projTeamHisMap = new HashMap<>();
				if(projTeamMap.containsKey(results[i].getLong(mainField))) {
					projTeamHisMap = projTeamMap.get(results[i].getLong(mainField));
				}
				List<DynamicObject> historyDynamicObjectListTemp = projTeamHisMap.get(hisEntityNumber);
				if(historyDynamicObjectListTemp!=null&&historyDynamicObjectListTemp.size()>0) {
					historyDynamicObjectList = historyDynamicObjectListTemp;
				}else {
					historyDynamicObjectList = new ArrayList<DynamicObject>(results.length);
				}
				historyDynamicObjectList.add(results[i]);
				projTeamHisMap.put(hisEntityNumber, historyDynamicObjectList);
				projTeamMap.put(results[i].getLong(mainField), projTeamHisMap);
				
			}
		}
    	return projTeamMap;
    }
    /**
     * 组装数据提供器
     * @param row
     * @param projTeamMap
     * @param historyEntityModels
     * @param convertHelper
     * @param eventIdSourceBoMap
     * @return
     */
    public Map<String,Object> getChangeListDataProvider(DynamicObject row, Map<Long, Map<String,List<DynamicObject>>> projTeamMap, List<HistoryEntityModel> historyEntityModels, OrgBillConvertHelper convertHelper, Map<Long, Long> eventIdSourceBoMap,ProjectTeamPageInfoModel projectTeamPageInfoModel) {
    	// The event id comes from the row's primary key. The team id is looked up in
    	// eventIdSourceBoMap and is null when the event is absent from it.
    	Long eventId = Long.valueOf(row.getPkValue().toString()) ;
    	Long sourceBo =  eventIdSourceBoMap.get(eventId);
        return getChangeListDateProviderMap(eventId, sourceBo, projTeamMap, historyEntityModels, convertHelper,projectTeamPageInfoModel);
 
    }
    /**
     * 组装map数据
     * @param eventId
     * @param sourceBo
     * @param projTeamMap
     * @param historyEntityModels
     * @param convertHelper
     * @return
     */
    private Map<String,Object> getChangeListDateProviderMap(Long eventId, Long sourceBo, Map<Long, Map<String,List<DynamicObject>>> projTeamMap, List<HistoryEntityModel> historyEntityModels, OrgBillConvertHelper convertHelper,ProjectTeamPageInfoModel projectTeamPageInfoModel) {
    	// For each history entity of the team, the row whose ce equals the event id is the state
    	// after the change, and the row whose lme equals it is the state before.
    	Map<String,Object> changeListDateProviderMap = new HashMap<>();
    	Map<String, List<DynamicObject>> projTeamHisMap = projTeamMap.get(sourceBo);
    	Map<String, DynamicObject> afterChangedMap = new HashMap<>();
    	Map<String, DynamicObject> beforeChangedMap = new HashMap<>();
    	String number = "";
		String name = "";
		Date startdate = null;
    	for (HistoryEntityModel historyEntityModel : historyEntityModels) {
			String hisEntityNumber = historyEntityModel.getHisEntityNumber();	
			List<DynamicObject> historyDynamicObjectList = projTeamHisMap.get(hisEntityNumber);
			if(historyDynamicObjectList!=null&&historyDynamicObjectList.size()>0) {
				for (int i = 0; i < historyDynamicObjectList.size(); i++) {
					DynamicObject  dynamicObject = historyDynamicObjectList.get(i);
					Long ce = dynamicObject.getLong("ce");
		    		Long lme = dynamicObject.getLong("lme");
		    		// Example: for event 100, a row with ce=100 goes to afterChangedMap and a row
		    		// with lme=100 goes to beforeChangedMap. A row with both equal lands only in
		    		// after, because ce is tested first. Later matches in the same entity
		    		// overwrite earlier ones.
		    		if(eventId.longValue()==ce.longValue()) {
		    			afterChangedMap.put(hisEntityNumber, dynamicObject);
		    		}else if(eventId.longValue()==lme.longValue()) {
		    			beforeChangedMap.put(hisEntityNumber, dynamicObject);
		    		}
				}
			}
    	}
    	// Only the three entries built by getChangeFieldInfo are copied into the result.
    	Map<String, Object> changedFieldInfo  = getChangeFieldInfo(afterChangedMap,beforeChangedMap,convertHelper,projectTeamPageInfoModel);
    	changeListDateProviderMap.put("changefield",changedFieldInfo.get("changefield"));
    	changeListDateProviderMap.put("beforechangefield",changedFieldInfo.get("beforechangefield"));
    	changeListDateProviderMap.put("afterchangefield",changedFieldInfo.get("afterchangefield"));
    	changeListDateProviderMap.put("customnumber",number);
    	changeListDateProviderMap.put("customname",name);
    	changeListDateProviderMap.put("customstartdate",startdate);
		return changeListDateProviderMap;
	}
	/**
     * 获取变更字段信息
     * @param afterChangedMap
     * @param beforeChangedMap
     * @param convertHelper
     * @return
     */
    private Map<String, Object> getChangeFieldInfo(Map<String, DynamicObject> afterChangedMap, Map<String, DynamicObject> beforeChangedMap, OrgBillConvertHelper convertHelper,ProjectTeamPageInfoModel projectTeamPageInfoModel) {
    	// Walks the compare view's left blocks as the before side. The right side is read at the
    	// same block and field indexes, so both sides must share one layout. Map keys are display
    	// names, so two fields with the same name keep only the last value.
    	Map<String,Object> changedFieldInfo = new HashMap<>();
    	Map<String,Object> beforeChangedFieldMap = new HashMap<>();
    	Map<String,Object> afterChangedFieldMap = new HashMap<>();
    	StringBuilder displayNameSb  = new StringBuilder();
		ProjTeamChangeViewService service=new ProjTeamChangeViewService();
		CompareViewModel viewModel= service.buildCompareView(afterChangedMap,beforeChangedMap,convertHelper,projectTeamPageInfoModel);
		if(viewModel.getLeft().size()>0){
			List<BlockElementModel> left = viewModel.getLeft();
			for(int i = 0 ; i < left.size() ; i++ ){
				List<FieldElementModel> fieldElmentList = left.get(i).getFieldElmentList();
				if(fieldElmentList !=null && fieldElmentList.size() > 0){
					for(int j = 0 ; j < fieldElmentList.size() ; j++ ){
						LocaleString displayName = fieldElmentList.get(j).getProperty().getDisplayName();
						// Example: changed fields Name then Parent give "Name,Parent," in the
						// builder, with each name mapped to its before and after strings.
						String value = getValueString(fieldElmentList.get(j).getValue());
						displayNameSb.append(displayName);
						displayNameSb.append(',');
						beforeChangedFieldMap.put(String.valueOf(displayName),value);
						value = getValueString((viewModel.getRight().get(i).getFieldElmentList().get(j)).getValue());
						afterChangedFieldMap.put(String.valueOf(displayName), value);
					}
				}
			}
			// Drops the trailing comma left by the loop.
			if(displayNameSb.toString().endsWith(",")) {
				displayNameSb.deleteCharAt(displayNameSb.length()-1);
			}
		}
		changedFieldInfo.put("changefield",displayNameSb.toString());
		changedFieldInfo.put("beforechangefield",beforeChangedFieldMap);
		changedFieldInfo.put("afterchangefield",afterChangedFieldMap);
		return changedFieldInfo;
	}
    /**
     *
     * getHeadData:(获取导出文件头信息). <br/>
     * @param exportFields
     * @param exportFieldsName
     * @return
     */
    public static List<HRExportHeadObject> getHeadData(String[] exportFields,
                                                       String[] exportFieldsName) {
    	// Returns null when the arrays differ in length or are empty; otherwise builds one header
    	// per field in the given order.
    	if (exportFields.length == exportFieldsName.length && exportFields.length>0) {
    		List<HRExportHeadObject> result = new ArrayList<HRExportHeadObject>(exportFields.length);
    		HRExportHeadObject headInfo = null;
    		for (int i = 0; i < exportFields.length; i++) {
    			headInfo = new HRExportHeadObject();
    			headInfo.setColumnId(exportFields[i]);
    			headInfo.setColumnAlias(exportFieldsName[i]);
    			result.add(headInfo);
    		}
    		return result;
    	} else {
    		return null;
    	}
    }
    /**
     *
     * getExportData:(获取导出数据). <br/>
     * @param exportDataModelMapList
     * @param exportFields
     * @return
     */
    public static List<Map<String, Object>> getExportData(List<Map<String, Object>> exportDataModelMapList,
                                                          String[] exportFields) {
    	// The first entry of exportFields is never read; instead each row gets "seq" set to a
    	// running number starting at 1. Example: fields [seq, number, name] and two rows give
    	// {seq:1, number, name} and {seq:2, number, name}. Values pass through getValueString, so
    	// missing keys become the placeholder text.
    	List<Map<String, Object>> exportDataList = new ArrayList<Map<String, Object>>(exportDataModelMapList.size());
    	String seq = "seq";
    	int index = 1;
    	for (int i = 0; i < exportDataModelMapList.size(); i++) {
    		Map<String, Object> map = new HashMap<String, Object>(exportFields.length);
    		map.put(seq, index++);
    		for (int j = 1; j < exportFields.length; j++) {
    			map.put(exportFields[j], getValueString(exportDataModelMapList.get(i).get(exportFields[j])));
    		}
    		exportDataList.add(map);
    	}
    	return exportDataList;
    }
    /**
     * 获取返回值值
     * @param obj
     * @return
     */
    public static String getValueString(Object obj) {
    	// The checks compare the exact runtime class, so subclasses do not match. A dynamic object
    	// becomes its name property when its type has one. A Timestamp becomes the date from
    	// HRDateTimeUtils.getTrancateDateFromDate.
    	if (Objects.nonNull(obj)) {
			if (BasedataProp.class == obj.getClass() || CityProp.class == obj.getClass() || DynamicObject.class == obj.getClass()) {
				DynamicObject basedata = (DynamicObject) obj;
				// When no property is called name, the object falls through to toString.
				boolean nameExist = basedata.getDataEntityType().getProperties().stream().anyMatch(pro ->
						HRStringUtils.equals(pro.getName(), "name")

				);
				if (nameExist) {
					obj = basedata.getString("name");
				}
			} else if (DateProp.class == obj.getClass() || Timestamp.class == obj.getClass()) {
				obj = HRDateTimeUtils.getTrancateDateFromDate((Date) obj);

			}
		}

		if (obj != null) {
			return obj.toString();
		}
    	// Null input yields the localized placeholder loaded from resource key
    	// FieldElementModel_1.
    	return ResManager.loadKDString("无", "FieldElementModel_1", "hrmp-hbos-business", new Object[]{});
    }
    /**
     * 用于获取变更字段信息
     * @param dynamicObject
     * @param projTeamMap
     * @param historyEntityModels
     * @param convertHelper
     * @return
     */
    public Map<String, Object> getChangeListDataProvider(DynamicObject dynamicObject,
			Map<Long, Map<String, List<DynamicObject>>> projTeamMap, List<HistoryEntityModel> historyEntityModels,
			OrgBillConvertHelper convertHelper,ProjectTeamPageInfoModel projectTeamPageInfoModel) {
    	// Reads the event id and source team id straight from the event object instead of from a
    	// lookup map.
    	Long eventId = dynamicObject.getLong("id");
    	Long sourceBo =  dynamicObject.getLong("sourcebo");
        return getChangeListDateProviderMap(eventId, sourceBo, projTeamMap, historyEntityModels, convertHelper,projectTeamPageInfoModel);
	}
}
