/*
 * Turns enable and disable operations on project-role relation rows into history records and
 * stores them through a history facade. getHistoryMdoels stamps each row's state and date, asks
 * getProjRolesEventModel for an event object with a fresh id and audit fields, and pairs the two
 * in a HistoryObjectInfoMdoel. The batch methods pass such lists to a SingleEntityHistoryFacade
 * built per call from the role model's history entity, so nothing is stored until one of them
 * runs.
 */
package kd.hrmp.hbos.business.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * @description: 事件生成帮助类
 */
public class ProjectRolesEventServiceHelper {

    private static final Log logger = LogFactory.getLog(ProjectRolesEventServiceHelper.class);

    private ProjectRolesEventServiceHelper() {
    }

    /**
     * A new facade, keyed on id, is built on each call for the history entity that
     * ProjectRolesServiceHelper resolves from the role model; nothing is cached between calls.
     */
    private static SingleEntityHistoryFacade getDefaultFacade(ProjectRoleInfoModel projectRoleInfoModel) {
        return new SingleEntityHistoryFacade(ProjectRolesServiceHelper.getHistoryEntityModel(projectRoleInfoModel), "id");
    }

    /**
     * Mutates each relation row in place and returns one history model per row; any operation key
     * other than doenable or dodisable yields an empty list and leaves the rows untouched. The
     * date is taken once before the loop, so every row in a batch gets the same start or end date.
     */
    public static List<HistoryObjectInfoMdoel> getHistoryMdoels(String operateKey, final DynamicObject[] relationInfos, final Map<Long, DynamicObject> dynamicObjectMap, ProjectRoleInfoModel projectRoleInfoModel) {
        List<HistoryObjectInfoMdoel> result = new ArrayList<>();
        Date currentDate = ProjectRolesEventServiceHelper.getCurrentDate();

        if (HRStringUtils.equals(operateKey, "doenable")) {
            Arrays.stream(relationInfos).forEach(relationInfo -> {
                relationInfo.set("enable", BusinessStateEnum.ENABLE.getCode());
                relationInfo.set("startdate", currentDate);
                //生成事件
                DynamicObject eventModel = getProjRolesEventModel(relationInfo, ProjectRolesEventModel.getInstance("3"), projectRoleInfoModel, operateKey);

                // The third argument names the date field the history entry is keyed on: startdate
                // here, enddate in the disable branch.
                HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventModel, relationInfo, "startdate");
                result.add(model);
                // Only the enable branch records the event id to row pairing in the caller's map,
                // so a disable call adds nothing to it.
                dynamicObjectMap.put(eventModel.getLong("id"), relationInfo);
            });
        } else if (HRStringUtils.equals(operateKey, "dodisable")) {
            Arrays.stream(relationInfos).forEach(relationInfo -> {
                relationInfo.set("enable", BusinessStateEnum.DISABLE.getCode());
                relationInfo.set("enddate", currentDate);
                HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(getProjRolesEventModel(relationInfo, ProjectRolesEventModel.getInstance("3"), projectRoleInfoModel, operateKey), relationInfo, "enddate");
                result.add(model);
            });
        }
        return result;
    }

    /**
     * Formatting with yyyy-MM-dd drops the time of day before the string is parsed back into a
     * date. If parsing throws, the error is logged and null is returned, which then lands in the
     * row's startdate or enddate.
     */
    private static Date getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
        }
        return null;
    }

    public static void batchPhysicalDeletionDataHis(List<Long> boList, ProjectRoleInfoModel projectRoleInfoModel) {
        getDefaultFacade(projectRoleInfoModel).batchPhysicalDeletionDataHis(boList);
    }


    /**
     * Wraps the single id in a one-element list and delegates to the list overload.
     */
    public static void batchPhysicalDeletionDataHis(Long boId, ProjectRoleInfoModel projectRoleInfoModel) {
        List<Long> ids = new ArrayList<>();
        ids.add(boId);
        batchPhysicalDeletionDataHis(ids, projectRoleInfoModel);
    }

    public static void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> historyOrgInfoModels, ProjectRoleInfoModel projectRoleInfoModel) {
        batchSaveAndEffectDataHis(getDefaultFacade(projectRoleInfoModel), hisEntityNumber, historyOrgInfoModels);
    }

    public static void batchSaveAndEffectDataHis(SingleEntityHistoryFacade facade, String hisEntityNumber, List<HistoryObjectInfoMdoel> historyOrgInfoModels) {
        // A null or empty list returns before any facade call, so the empty output of
        // getHistoryMdoels for an unmatched key triggers no facade work.
        if (null == historyOrgInfoModels || historyOrgInfoModels.size() <= 0) {
            return;
        }
        facade.batchSaveAndEffectDataHis(historyOrgInfoModels);
    }

    public static void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoModels, ProjectRoleInfoModel projectRoleInfoModel) {
        if (null == historyOrgInfoModels || historyOrgInfoModels.size() <= 0) {
            return;
        }
        // Unlike the other overloads, this one calls the facade's BO-specific save method.
        getDefaultFacade(projectRoleInfoModel).batchSaveAndEffectBoDataHis(historyOrgInfoModels);
    }

    public static void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoModels, ProjectRoleInfoModel projectRoleInfoModel) {
        if (null == historyOrgInfoModels || historyOrgInfoModels.size() <= 0) {
            return;
        }
        // Calls the same facade method as batchSaveAndEffectDataHis, so modify and save follow one
        // path here.
        getDefaultFacade(projectRoleInfoModel).batchSaveAndEffectDataHis(historyOrgInfoModels);
    }

    public static void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoModels, ProjectRoleInfoModel projectRoleInfoModel) {
        if (null == historyOrgInfoModels || historyOrgInfoModels.size() <= 0) {
            return;
        }
        getDefaultFacade(projectRoleInfoModel).batchSaveAndEffectDataHis(historyOrgInfoModels);
    }

    /**
     * Builds an unsaved event object of the role model's event entity type for one relation row;
     * operation type, operation date, event class and status from eventModel are copied only when
     * non-null.
     */
    public static DynamicObject getProjRolesEventModel(DynamicObject relationInfo, ProjectRolesEventModel eventModel, ProjectRoleInfoModel projectRoleInfoModel, String operationKey) {
        String userId = RequestContext.get().getUserId();
        Date todayTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Formatting to whole seconds drops the milliseconds; if parsing fails, the error is
            // logged and the unrounded time from the line above is kept.
            todayTime = HRDateTimeUtils.parseDate(dateFormat.format(todayTime));
        } catch (ParseException e) {
            logger.error(e);
        }

        final DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(projectRoleInfoModel.getProjRolesEventPageNumber()));
        dyn.set("id", ProjectRolesEventServiceHelper.genEventId(projectRoleInfoModel));

        // The cast needs the row's entity type to be a MainEntityType, otherwise it throws
        // ClassCastException.
        dyn.set("sourceapp", ((MainEntityType) relationInfo.getDataEntityType()).getAppId());
        //判断是否为变更生效操作带过来的值
        if ("savechange".equals(operationKey)) {
            dyn.set("sourceentity", "projectrolesmod");
            dyn.set("changeoper", relationInfo.getLong("changeopertemp.id"));
            dyn.set("changedesc", relationInfo.getString("changedesctemp"));
        } else {
            dyn.set("sourceentity", projectRoleInfoModel.getProjectRolesPageNumber());
        }

        dyn.set("sourcebo", relationInfo.getLong("id"));
        if (null != eventModel.getOperateType()) {
            dyn.set("operatetype", eventModel.getOperateType());
        }
        if (null != eventModel.getOperatedate()) {
            dyn.set("operatedate", eventModel.getOperatedate());
        }
        if (null != eventModel.getEventcls()) {
            dyn.set("eventcls", eventModel.getEventcls());
        }
        if (null != eventModel.getStatus()) {
            dyn.set("status", eventModel.getStatus());
        }

        dyn.set("operateuser", userId);
        // Replaces any operatedate copied from eventModel above, so the stored operation date is
        // always the current time.
        dyn.set("operatedate", todayTime);

        //创建人、修改人、创建日期、修改日期
        dyn.set("creator", userId);
        dyn.set("modifier", userId);
        dyn.set("createtime", todayTime);
        dyn.set("modifytime", todayTime);
        return dyn;
    }

    /**
     * The id comes from the ORM sequence of the same event entity the object is typed on.
     */
    private static long genEventId(ProjectRoleInfoModel projectRoleInfoModel) {
        return ORM.create().genLongId(projectRoleInfoModel.getProjRolesEventPageNumber());
    }

}
