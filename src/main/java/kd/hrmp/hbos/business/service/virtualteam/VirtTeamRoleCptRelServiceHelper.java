/*
 * Static helpers for role-to-position cooperation relation records. Save, update, enable and
 * disable hand the records to ReportRelationServiceHelper with an operation code and a fixed set
 * of event entity, history entity, attach-service class and app keys. Enable and disable first
 * load the current rows by id and rebuild them through genRelations with the new status and dates.
 * The remaining methods look up single records, generate ids, map status codes to localized
 * labels, compute today's date, and build the history model used for physical deletion of history
 * rows.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.reportrelation.ReportRelationServiceHelper;

public class VirtTeamRoleCptRelServiceHelper {
    /**
     * Used only by getDate, to log a date parse failure.
     */
    private static final Log logger = LogFactory.getLog(VirtTeamRoleCptRelServiceHelper.class);

    /**
     * 保存实体数据，保存历史
     *
     * @param dys
     */
    public static void saveRelations(DynamicObject[] dys) {
        // Save passes operation code "2", while update, enable and disable all pass "3"; the event
        // entity, history entity, attach-service class name and app key are the same in all four.
        ReportRelationServiceHelper.saveReportRelHis(Arrays.asList(dys), "2",
                "hbos_reportrelopevent", "hbos_reportrelhis", "kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService", "hbos");
    }

    /**
     * 更新实体数据，保存/更新历史
     *
     * @param dys
     */
    public static void updateRelations(DynamicObject[] dys) {
        ReportRelationServiceHelper.updateReportRelHis(Arrays.asList(dys), "3",
                "hbos_reportrelopevent", "hbos_reportrelhis", "kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService", "hbos");
    }

    /**
     * 启用实体数据，更新历史
     *
     * @param ids
     */
    public static void enableRelations(List<Long> ids, String entityKey) {
        // Loads the stored rows for the ids, rebuilds them with status "1" and no disable date,
        // then records the change in history.
        ReportRelationServiceHelper.
                enableReportRelHis(genRelations(getRelationsById(ids, entityKey), "enable", entityKey),
                        "3",
                        "hbos_reportrelopevent", "hbos_reportrelhis", "kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService", "hbos");
    }

    /**
     * 禁用实体数据，更新历史
     *
     * @param ids
     */
    public static void disableRelations(List<Long> ids, String entityKey) {
        // Uses the same enableReportRelHis call as enableRelations; only the "disable" operation
        // type differs, which gives status "0" and today's disable date.
        ReportRelationServiceHelper.enableReportRelHis(genRelations(getRelationsById(ids, entityKey), "disable", entityKey),
                "3",
                "hbos_reportrelopevent", "hbos_reportrelhis", "kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService", "hbos");
    }

    /**
     * 特殊处理 调用服务前，需要根据前台传来值生成实体
     *
     * @param dys
     */
    public static DynamicObject[] genRelations(DynamicObject[] dys, String operateType, String entityKey) {
        // The result has one object per input row, in input order, so an empty input gives an
        // empty array.
        DynamicObject[] dycList = new DynamicObject[dys.length];
        int index=0;
        for (DynamicObject dynamicObject : dys) {
            // A new object is built instead of changing the loaded one, so only id, the two dates,
            // enable and the seven reference fields below reach the history service; any other
            // field of the loaded row is not copied.
            DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject(entityKey);
            dyc.set("id", dynamicObject.getString("id"));
            if ("enable".equals(operateType)) {
                dyc.set("enabledate", dynamicObject.getDate("enabledate"));
                // Enabling clears any earlier disable date.
                dyc.set("disabledate", null);
                dyc.set("enable", "1");
            } else if ("disable".equals(operateType)) {
                dyc.set("enabledate", dynamicObject.getDate("enabledate"));
                // The disable date is today's date from getDate, which is null if parsing failed
                // there.
                dyc.set("disabledate", getDate());
                dyc.set("enable", "0");
            } else {
                // Any operation type other than "enable" or "disable" keeps both stored dates and
                // sets status "2", which getEnableNameByCode shows as pending.
                dyc.set("enabledate", dynamicObject.getDate("enabledate"));
                dyc.set("disabledate", dynamicObject.getDate("disabledate"));
                dyc.set("enable", "2");
            }
            dyc.set("role", dynamicObject.getDynamicObject("role"));
            dyc.set("adminorg", dynamicObject.getDynamicObject("adminorg"));
            dyc.set("position", dynamicObject.getDynamicObject("position"));
            dyc.set("reportingtype", dynamicObject.getDynamicObject("reportingtype"));
            dyc.set("parent", dynamicObject.getDynamicObject("parent"));
            dyc.set("parentadmin", dynamicObject.getDynamicObject("parentadmin"));
            dyc.set("parentposition", dynamicObject.getDynamicObject("parentposition"));
            dycList[index++] = dyc;
        }
        return dycList;
    }

    /**
     * 根据id查询是否存在该实体
     *
     * @param id
     * @return
     */
    public static boolean isExists(Long id){
        // Always checks haos_projrolerelation, whatever entity the other methods were given; the
        // result is true only when a row with this id is found.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_projrolerelation");
        QFilter filter = new QFilter("id", QCP.in, id);
        DynamicObject dyc = hrBaseServiceHelper.queryOriginalOne("id", filter);
        if(dyc != null){
            return true;
        }
        return false;
    }

    /**
     * 生成项目角色-岗位关系的id
     *
     * @return long
     */
    public static long genRoleCptRelationId() {
        // Only reserves a new long id from the ORM generator for haos_projrolerelation; no record
        // is written here.
        return ORM.create().genLongId("haos_projrolerelation");
    }

    public static void deleteRelations(List<Long> list,String entityKey,String attachService) {
        // Physically deletes the history rows for the given ids. The history model uses entityKey
        // as the history entity number and attachService as the handler.
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(getHistoryEntityModel(entityKey,attachService), "id");
        singleEntityHistoryFacade.batchPhysicalDeletionDataHis(list);
    }

    public static DynamicObject[] getRelationsById(List<Long> ids, String entityKey) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityKey);
        // Full objects are loaded, not a field subset, because genRelations reads the dates and
        // reference objects from them.
        QFilter filter = new QFilter("id", QCP.in, ids);
        return hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 通过id值获取角色-岗位关系
     * @param id
     * @return
     */
    public static DynamicObject getRelationsById(Long id) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_projrolerelation");
        // Same lookup as the list overload, but for one id and always against
        // haos_projrolerelation.
        QFilter filter = new QFilter("id", QCP.equals, id);
        return hrBaseServiceHelper.loadDynamicObject(new QFilter[]{filter});
    }


    /**
     * 获取虚拟团队岗位角色信息
     * @param dutyWorkRoleId
     * @param entityKey
     * @return
     */
    public static DynamicObject getVirtTeamRoleInfo(long dutyWorkRoleId,String entityKey) {
        HRBaseServiceHelper hrbaseServiceHelper = new HRBaseServiceHelper(entityKey);
        QFilter roleFilter = new QFilter("id", QCP.equals, dutyWorkRoleId);
        QFilter filterArray[] = {roleFilter};
        // Reads only id, name, number, the owning virtual team id and enable from the given
        // entity.
        return hrbaseServiceHelper.queryOriginalOne("id,name,number,virtteamid.id,enable", filterArray);
    }

    /**
     * 获取虚拟团队岗位岗位维度工作角色
     * @param projTeamRoleId
     * @return
     */
    public static DynamicObject getVirtTeamWorkRoleInfo(long projTeamRoleId) {
        HRBaseServiceHelper hrbaseServiceHelper = new HRBaseServiceHelper("hbss_workroleslist");
        // The given id is matched against the position.id field of hbss_workroleslist, and only
        // the listed fields of the matching row are read.
        QFilter parentTeamFilter = new QFilter("position.id", QCP.equals, projTeamRoleId);
        QFilter filterArray[] = {parentTeamFilter};
        return hrbaseServiceHelper.queryOriginalOne("id,adminorg.id,position.id,enable,name", filterArray);
    }


    /**
     * Maps "1" to enabled, "2" to pending and "0" to disabled; any other code returns null, and a
     * null code throws NullPointerException because Java switch on a String requires a non-null
     * value.
     */
    public static String getEnableNameByCode(String code) {
        String enableName = null;
        switch (code) {
            case "1":
                enableName = ResManager.loadKDString("已启用", "VirtTeamRoleCptRelHelper_15", "hrmp-haos-formplugin", new Object[0]);
                break;
            case "2":
                enableName = ResManager.loadKDString("待启用", "VirtTeamRoleCptRelHelper_16", "hrmp-haos-formplugin", new Object[0]);
                break;
            case "0":
                enableName = ResManager.loadKDString("已禁用", "VirtTeamRoleCptRelHelper_17", "hrmp-haos-formplugin", new Object[0]);
                break;
        }
        return enableName;
    }

    public static Date getDate() {
        // Formats the current time as yyyy-MM-dd and parses that text back with
        // HRDateTimeUtils.parseDate, so only the calendar day is kept; on ParseException the error
        // is logged and null is returned.
        SimpleDateFormat spdFm = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = HRDateTimeUtils.parseDate(spdFm.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
        }
        return date;
    }

    public static HistoryEntityModel getHistoryEntityModel(String entityKey,String attachService) {
        HistoryEntityModel historyEntityModel = new HistoryEntityModel();
        // enabledate and disabledate serve as the validity start and end fields and vid as the
        // version field; the entity type, history type, index and mode codes are fixed.
        historyEntityModel.setBsedFieldName("enabledate");
        historyEntityModel.setBsledFieldName("disabledate");
        historyEntityModel.setEntityType("rolecptrel");
        historyEntityModel.setHisEntityNumber(entityKey);
        historyEntityModel.setHisHandlerName(attachService);
        historyEntityModel.setHisInfoName("角色协作关系");
        historyEntityModel.setHistoryType("1");
        historyEntityModel.setHisVerFieldName("vid");
        historyEntityModel.setIndex("5");
        historyEntityModel.setModeType("1");
        return historyEntityModel;
    }
}
