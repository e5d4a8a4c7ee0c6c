/*
 * Applies a virtual-team change and builds the change-record views and exports for it. To apply a
 * change, submitAndEffectBillDyList creates an event, passes it with the bill to the history
 * facade to save and take effect, then updates the team's cooperation parent, its role relations
 * and the org team, and saves the bill unless the call came from a service. To list changes,
 * getVirtTeamInfo loads history rows by team and event. getChangeListDataProvider then picks each
 * event's before and after rows, and getChangeFieldInfo compares them through the view service.
 * getHeadData, getExportData and getValueString turn results into exportable columns and display
 * strings.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CityProp;
import kd.bos.entity.property.DateProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.FieldElementModel;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.business.service.virtualteam.facade.VirtTeamCoopRelFacade;
import kd.hrmp.hbos.business.service.virtualteam.his.VirtualTeamEntityHistoryFacade;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.constants.virtualteam.VirtTeamRoleConstants;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * 虚拟团队变更的生效及变更记录查询辅助类
 *
 */
public class VirtTeamChangeServiceHelper {

    private static final Log logger = LogFactory.getLog(VirtTeamChangeServiceHelper.class);

    public void submitAndEffectBillDyList(DynamicObject dyc, OperateOption operateOption, VirtTeamInfoModel model, String appId) {
        String pageVirtteamChg = model.getVirtTeamCHGPage();
        String pageVirtteamChgEvent = model.getVirtTeamCHGEventPage();
        // Option variables can override the bill entity, event entity, entity type and source
        // flag; each falls back to the model's pages or a fixed default when absent.
        String billEntityNumber = (String) operateOption.getVariables().getOrDefault("billentitynumber", pageVirtteamChg);
        String eventEntityNumber = (String) operateOption.getVariables().getOrDefault("eventEntityNumber", pageVirtteamChgEvent);
        String entityType = (String) operateOption.getVariables().getOrDefault("entitytype", "1030");
        // Defaults to "no", which later makes this method save the bill itself.
        String fromService = (String) operateOption.getVariables().getOrDefault("fromservice", "no");

        //调idhis服务
        VirtualTeamEntityHistoryFacade facade = new VirtualTeamEntityHistoryFacade(entityType, "virtteam", model);
        List<HistoryObjectInfoMdoel> modelList = new ArrayList<>(1);
        Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>(1);

        //审批：生成变更事件并更新变更表
        DynamicObject eventObj = this.createVirtTeamChgEvent(dyc, eventEntityNumber, model);
        HistoryObjectInfoMdoel historyModel = new HistoryObjectInfoMdoel(eventObj, dyc, "startdate");
        modelList.add(historyModel);
        // The event id is written to the bill before the copy below, so the bill holds the event
        // reference when it is copied.
        dyc.set("event", eventObj.getLong("id"));

        //更新实体对象  -使用从变更取最新值的方式更新
        DynamicObject dycUpdate = BusinessDataServiceHelper.newDynamicObject(pageVirtteamChg);
        HRDynamicObjectUtils.copy(dyc, dycUpdate);
        // The copy takes the team id as its own id, so the org-team update below targets the team
        // record and not the change bill.
        dycUpdate.set("id", dyc.getLong("virtteam.id"));

        //更新组织团队
        dynamicObjectMap.put(eventObj.getLong("id"), dycUpdate);

        //保存&生效业务数据
        facade.batchSaveAndEffectDataHis(modelList);

        //更新合作关系的上级
        VirtTeamCoopRelFacade.changeParent(dyc.getLong("virtteam.id"), model, appId);

        //更新工作组角色之间的关系
        DynamicObject parentVirtTeam = dyc.getDynamicObject("parent");
        // Rewires role relations using the parent team currently set on the bill.
        VirtTeamRolesHelper.changeVirtteamRoleParent(dyc, parentVirtTeam, model, appId);

        //更新  -更新组织团队
        OrgTeamSynFacade.updateOrgTeam(VirtTeamRoleConstants.TEAM_TYPE_ID, VirtTeamRoleConstants.ORG_TYPE_ID, dynamicObjectMap, "startdate");
        // The bill is saved only when no fromservice variable is given or it equals "no"; other
        // callers are expected to persist it themselves.
        if (HRStringUtils.equals(fromService, "no")) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billEntityNumber);
            //保存单据
            hrBaseServiceHelper.saveOne(dyc);
        }

    }

    public DynamicObject createVirtTeamChgEvent(DynamicObject dyc, String eventNumber, VirtTeamInfoModel model){
        //审核人ID
        String userId = RequestContext.get().getUserId();
        //审核时间
        Date todayTime = new Date();
        // Formats the current time to whole seconds and parses it back; if parsing fails the error
        // is only logged and the original current time is kept.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            todayTime = HRDateTimeUtils.parseDate(dateFormat.format(todayTime));
        } catch (ParseException e) {
            logger.error(e);
        }
        // The event object's type comes from eventNumber, but its id is generated from the model's
        // change-event page below.
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(eventNumber));
        dyn.set("sourceapp", "odvta");
        dyn.set("sourceentity", model.getVirtTeamCHGPage());
        // Points the event at the team being changed, which is how getChangeListDataProvider later
        // finds the team's history through sourcebo.
        dyn.set("sourcebo", dyc.getLong("virtteam.id"));
        dyn.set("operatetype", "3");
        dyn.set("operateuser", userId);
        dyn.set("operatedate", todayTime);
        dyn.set("eventcls", "1");
        dyn.set("status", "1");
        // Copies the change operation and description from the bill; the remaining codes, creator,
        // modifier and times are fixed or come from the current user and the time computed above.
        dyn.set("changeoper", dyc.getLong("changeoper.id"));
        dyn.set("changedesc", dyc.getString("changedesc"));
        dyn.set("creator", userId);
        dyn.set("modifier", userId);
        dyn.set("createtime", todayTime);
        dyn.set("modifytime", todayTime);

        //设置ID
        Long eventId = genEventId(model.getVirtTeamCHGEventPage());
        dyn.set("id", eventId);
        return dyn;
    }

    //使用代码生成事件ID
    private static long genEventId(String eventNumber) {

        // Asks the ORM for a new long id for that entity, so the event has its id before anything
        // is saved.
        return ORM.create().genLongId(eventNumber);
    }
    /**
     * @param eventIdList         事件id list
     * @param boIdList            主体id list
     * @param historyEntityModels 历史模型
     */
    public Map<Long, Map<String, List<DynamicObject>>> getVirtTeamInfo(List<Long> eventIdList, List<Long> boIdList, List<HistoryEntityModel> historyEntityModels) {


        // Result maps team id to history entity number to that team's history rows; an empty or
        // null boIdList returns an empty map without querying.
        Map<Long, Map<String, List<DynamicObject>>> virtTeamMap = new HashMap<>();
        if (boIdList == null || boIdList.size() == 0) {
            return virtTeamMap;
        }
        HRBaseServiceHelper hrBaseServiceHelper = null;
        //遍历模型
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            //获取虚拟工作组历史表单或分录
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            //获得历史实体类型
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            //判断boid字段
            QFilter entityFilter = null;
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            String fieldNames = HistoryEntityUtils.getFieldsNamesString(hisEntityNumber);
            String mainField = "";
            // A history entity keys the team either by a virtteam reference or by a plain bo
            // field. mainField reads back the same key from each row.
            if (fieldsNameList.contains("virtteam")) {
                mainField = "virtteam.id";
                entityFilter = new QFilter("virtteam", QCP.in, boIdList);
            } else {
                mainField = "bo";
                entityFilter = new QFilter("bo", QCP.in, boIdList);
            }
            QFilter ceFilter = new QFilter("ce", QCP.in, eventIdList);
            QFilter lmeFilter = new QFilter("lme", QCP.in, eventIdList);
            //从表查询
            hrBaseServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
            // Keeps rows of the given teams that were either created by one of the events (ce) or
            // carry one of them in lme, so both sides of each change are loaded in one query.
            DynamicObject[] results = hrBaseServiceHelper.query(fieldNames, new QFilter[]{entityFilter.and(ceFilter.or(lmeFilter))});
            List<DynamicObject> historyDynamicObjectList = new ArrayList<>(results.length);

            for (int i = 0; i < results.length; i++) {
                Map<String, List<DynamicObject>> virtTeamHisMap = new HashMap<>();
                // Reuses the team's inner map from earlier rows or entities; otherwise a fresh one
                // is stored below.
                if (virtTeamMap.containsKey(results[i].getLong(mainField))) {
                    virtTeamHisMap = virtTeamMap.get(results[i].getLong(mainField));
                }
                //根据历史实体id获取其变更记录
                List<DynamicObject> historyDynamicObjectListTemp = virtTeamHisMap.get(hisEntityNumber);
                // Appends to the list already held for this entity, or starts a new one. For
                // example, two rows of team 5 in entity X give {5: {X: [r1, r2]}}.
                if (null != historyDynamicObjectListTemp && historyDynamicObjectListTemp.size() > 0) {
                    historyDynamicObjectList = historyDynamicObjectListTemp;
                } else {
                    historyDynamicObjectList = new ArrayList<>();
                }
                historyDynamicObjectList.add(results[i]);
                virtTeamHisMap.put(hisEntityNumber, historyDynamicObjectList);
                //把历史记录放入hashMap
                virtTeamMap.put(results[i].getLong(mainField), virtTeamHisMap);
            }

        }
        return virtTeamMap;

    }

    public Map<String, Object> getChangeListDataProvider(VirtTeamInfoModel model, DynamicObject row, Map<Long, Map<String, List<DynamicObject>>> virtTeamMap,
                                                           List<HistoryEntityModel> historyEntityModels, OrgBillConvertHelper convertHelper) {
        Map<String, Object> changeListDataProviderMap = new HashMap<>();
        // The row is an event record: its primary key is the event id and sourcebo is the team it
        // changed.
        Long sourceBo = row.getLong("sourcebo");
        Long eventId = Long.valueOf(row.getPkValue().toString());

        // virtTeamMap must contain sourceBo, for example when built by getVirtTeamInfo with that
        // team; otherwise the lookups below fail on null.
        Map<String, List<DynamicObject>> virtTeamHisMap = virtTeamMap.get(sourceBo);
        //修改后的最新实体
        Map<String, DynamicObject> afterChangedMap = new HashMap<>();
        //变更前的历史实体
        Map<String, DynamicObject> beforeChangedMap = new HashMap<>();
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            List<DynamicObject> historyDynamicObjectList = virtTeamHisMap.get(hisEntityNumber);
            if (null == historyDynamicObjectList || historyDynamicObjectList.size() == 0) {
                continue;
            }
            if (null != historyDynamicObjectList && historyDynamicObjectList.size() > 0) {
                for (int i = 0; i < historyDynamicObjectList.size(); i++) {
                    DynamicObject dynamicObject = historyDynamicObjectList.get(i);
                    Long ce = dynamicObject.getLong("ce");
                    Long lme = dynamicObject.getLong("lme");

                    // A row whose ce is this event is the state after the change; a row whose lme
                    // is this event is the state before it. If several rows match, the last one in
                    // the list wins.
                    if (eventId.longValue() == ce.longValue()) {
                        afterChangedMap.put(hisEntityNumber, dynamicObject);
                    } else if (eventId.longValue() == lme.longValue()) {
                        beforeChangedMap.put(hisEntityNumber, dynamicObject);
                    }

                }
            }
        }
        //获取属性的变化和最终结果
        Map<String, Object> changedFieldInfo = getChangeFieldInfo(model, afterChangedMap, beforeChangedMap, convertHelper);
        changeListDataProviderMap.put("changefield", changedFieldInfo.get("changefield"));
        changeListDataProviderMap.put("beforechangefield", changedFieldInfo.get("beforechangefield"));
        changeListDataProviderMap.put("afterchangefield", changedFieldInfo.get("afterchangefield"));
        return changeListDataProviderMap;
    }

    private Map<String, Object> getChangeFieldInfo(VirtTeamInfoModel model, Map<String, DynamicObject> afterChangedMap, Map<String, DynamicObject> beforeChangedMap, OrgBillConvertHelper convertHelper) {
        Map<String, Object> changedFieldInfo = new HashMap<>();

        Map<String, Object> beforeChangedFieldMap = new HashMap<>();
        Map<String, Object> afterChangedFieldMap = new HashMap<>();
        StringBuilder displayNameSb = new StringBuilder();
        VirtTeamChangeViewService service = new VirtTeamChangeViewService();
        // The view service compares the before and after rows; the loop below reads its left side
        // as the before values and its right side as the after values.
        CompareViewModel viewModel = service.buildCompareView(model, afterChangedMap, beforeChangedMap, convertHelper);
        if (viewModel.getLeft().size() > 0) {
            List<BlockElementModel> left = viewModel.getLeft();
            for (int i = 0; i < left.size(); i++) {
                // Left and right are read with the same block index i and field index j, so the
                // right side must list the same fields in the same order.
                List<FieldElementModel> fieldElmentList = left.get(i).getFieldElmentList();
                if (fieldElmentList != null && fieldElmentList.size() > 0) {
                    for (int j = 0; j < fieldElmentList.size(); j++) {
                        LocaleString displayName = fieldElmentList.get(j).getProperty().getDisplayName();
                        //变更前的字段
                        String value = getValueString(fieldElmentList.get(j).getValue());
                        displayNameSb.append(displayName).append(',');
                        // Values are keyed by the field's display text, so two fields with the
                        // same display name leave only the last value in each map.
                        beforeChangedFieldMap.put(String.valueOf(displayName), value);
                        //变更后的字段
                        value = getValueString(viewModel.getRight().get(i).getFieldElmentList().get(j).getValue());
                        afterChangedFieldMap.put(String.valueOf(displayName), value);

                    }
                }
            }
            // Removes the trailing comma, e.g. fields 名称 and 上级 give "名称,上级". With no left blocks
            // the field list is empty and both maps are empty.
            if (displayNameSb.toString().endsWith(",")) {
                displayNameSb.deleteCharAt(displayNameSb.length() - 1);
            }


        }
        changedFieldInfo.put("changefield", displayNameSb.toString());
        changedFieldInfo.put("beforechangefield", beforeChangedFieldMap);
        changedFieldInfo.put("afterchangefield", afterChangedFieldMap);
        return changedFieldInfo;
    }

    public static List<HRExportHeadObject> getHeadData(String[] exportFields, String[] exportFieldsName) {
        // Returns null unless both arrays are non-empty and the same length; each field id is
        // paired with the alias at the same index.
        if (exportFields.length == exportFieldsName.length && exportFields.length > 0) {
            List<HRExportHeadObject> result = Lists.newArrayListWithCapacity(exportFields.length);
            HRExportHeadObject headInfo = null;
            for (int i = 0; i < exportFields.length; i++) {
                headInfo = new HRExportHeadObject();
                headInfo.setColumnId(exportFields[i]);
                headInfo.setColumnAlias(exportFieldsName[i]);
                result.add(headInfo);
            }
            return result;
        }
        return null;
    }

    public static List<Map<String, Object>> getExportData(List<Map<String, Object>> exportDataModelMapList, String[] exportFields) {
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(exportDataModelMapList.size());
        String seq = "seq";
        int index = 1;
        // Each row gets a seq entry numbered 1, 2, 3 in list order.
        for (int i = 0; i < exportDataModelMapList.size(); i++) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(exportFields.length + 1);
            map.put(seq, index++);
            // Starts at index 1, so exportFields[0] is not copied from the source row and seq
            // stands in the first column; the rest go through getValueString, so a missing value
            // shows the placeholder text.
            for (int j = 1; j < exportFields.length; j++) {
                //获取字段值
                map.put(exportFields[j], getValueString(exportDataModelMapList.get(i).get(exportFields[j])));
            }
            exportDataList.add(map);
        }
        return exportDataList;
    }


    public static String getValueString(Object obj) {
        if(Objects.nonNull(obj)) {

            // Matches exact classes only, so a subclass of DynamicObject is not reduced to its
            // name.
            if (BasedataProp.class == obj.getClass() || CityProp.class == obj.getClass() || DynamicObject.class == obj.getClass()) {
                DynamicObject basedata = (DynamicObject)obj;
                // Uses the name only if the object's entity type has a property called name;
                // otherwise its toString is used below.
                boolean nameExist = basedata.getDataEntityType().getProperties().stream().anyMatch(pro                   -> HRStringUtils.equals(pro.getName(), "name"));
                if (nameExist) {
                    obj = basedata.getString("name");
            }
            } else if (DateProp.class == obj.getClass() || Timestamp.class == obj.getClass()) {
                // Timestamps are reduced with getTrancateDateFromDate before they are converted to
                // text.
                obj = HRDateTimeUtils.getTrancateDateFromDate((Date) obj);
        }

    }
    // Null or empty results become the localized text loaded under key
    // VirtTeamChangeServiceHelper_0, so callers never get an empty cell.
    return Optional.ofNullable(obj).map(Object::toString).filter(v -> !HRStringUtils.isEmpty(v)).orElseGet(() -> ResManager.loadKDString("无", "VirtTeamChangeServiceHelper_0", "hrmp-hbos-business", new Object[0]));

    }
}
