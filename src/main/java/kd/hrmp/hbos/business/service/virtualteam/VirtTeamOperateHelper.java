/*
 * Runs batch enable and batch delete for virtual teams and builds rows for export. batchEnable
 * loads the requested teams still pending enable ("2") and builds one change event per team, then
 * marks each team enabled. In one transaction it then saves and makes effective the history, syncs
 * team data, and adds roles and cooperation relations. batchDelete loads the same pending rows
 * and, in one transaction, physically deletes their history and the virtual team page rows.
 * getExportData turns selected rows into maps carrying a sequence number and a per-row error
 * message for the requested operation.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.business.service.virtualteam.facade.VirtTeamCoopRelFacade;
import kd.hrmp.hbos.common.constants.virtualteam.VirtTeamDefValueConstants;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @说明: 虚拟团队操作辅助类
 */
public class VirtTeamOperateHelper {
    /**
     * Shared logger for failures in the transactional blocks and in date parsing.
     */
    private static Log logger = LogFactory.getLog(VirtTeamOperateHelper.class);

    /**
     * 批量启用
     *
     * @param idList
     * @param virtTeamInfoModel
     */
    public static void batchEnable(List<Long> idList, VirtTeamInfoModel virtTeamInfoModel) {
        // Entity and page numbers all come from the model, so one helper serves any page
        // configuration the model describes.
        String eventEntityNumber = virtTeamInfoModel.getVirtTeamCHGEventPage();
        String virtTeamBasePage = virtTeamInfoModel.getVirtTeamBasePage();
        String virtualTeamPage = virtTeamInfoModel.getVirtualTeamPage();
        // 虚拟团队动态对象集合
        DynamicObject[] virtTeamBaseDys = getVirtTeamBaseByIds(idList, virtTeamBasePage);
        // 虚拟团队组织历史集合
        List<HistoryObjectInfoMdoel> historyOrgInfoModels = new ArrayList<>(virtTeamBaseDys.length);
        // Keyed by each generated event id and handed to the team sync call, which thus receives
        // every event together with its team.
        Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>(virtTeamBaseDys.length);
        List<Long> virtTeamIds = new ArrayList<>(virtTeamBaseDys.length);
        for (DynamicObject virtTeamDyObj : virtTeamBaseDys) {
            // A new event object is built per team from the event entity's metadata, so every team
            // gets its own event id.
            DynamicObject eventDynObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(eventEntityNumber));
            // 组装事件实体动态对象
            DynamicObject eventObj = genEventObj(virtTeamDyObj, eventDynObj, virtualTeamPage, eventEntityNumber);
            // 虚拟团队置为启用
            virtTeamDyObj.set("enable", "1");
            // Pairs the event with the now-enabled team and passes "startdate" as the field name
            // the history model uses.
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventObj, virtTeamDyObj,
                    "startdate");
            historyOrgInfoModels.add(model);
            virtTeamIds.add(virtTeamDyObj.getLong("id"));
            // The event id is read only after genEventObj has assigned it; reading it earlier
            // would give no usable key.
            dynamicObjectMap.put(eventObj.getLong("id"), virtTeamDyObj);
        }
        // Enable builds this facade with "id", while delete uses "virtteam".
        EntityHistoryFacade facade = new EntityHistoryFacade("1030",
                "id");
        // History saving, team sync, role creation and cooperation relations all run under this
        // one handle; any exception marks it for rollback and is rethrown, and the handle is
        // always closed.
        TXHandle txHandle = TX.required();
        try {
            // 生成历史数据
            facade.batchSaveAndEffectDataHis(virtTeamInfoModel.getVirtTeamHisPage(), historyOrgInfoModels);
            // 同步团队历史和共享数据
            OrgTeamSynFacade.addNewOrgTeam(VirtTeamDefValueConstants.TEAM_TYPE_ORG,
                    VirtTeamDefValueConstants.VIRTTEAM_COMPHISENTITY_LONG, dynamicObjectMap,
                    "startdate");
            String appId = virtTeamInfoModel.getAppId();
            // Roles and relations use the team ids collected in the loop, which cover only teams
            // that were pending.
            VirtTeamRolesHelper.addDutyerAndMemberRoles(virtTeamIds, virtTeamInfoModel, appId);
            VirtTeamCoopRelFacade.save(virtTeamIds, virtTeamInfoModel, appId);
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 批量删除虚拟团队及历史
     *
     * @param idList
     * @param virtTeamPageInfoModel
     */
    public static void batchDelete(List<Long> idList, VirtTeamInfoModel virtTeamPageInfoModel) {
        String virtTeamBasePage = virtTeamPageInfoModel.getVirtTeamBasePage();
        // 查找虚拟团队
        DynamicObject[] virtTeamBaseDys = getVirtTeamBaseByIds(idList, virtTeamBasePage);
        // Ids in idList whose rows are not pending enable are dropped by the query and left
        // untouched.
        List<Long> virtTeamIdList = new ArrayList<>(virtTeamBaseDys.length);
        Arrays.stream(virtTeamBaseDys).forEach(virtTeamDyObj -> {
            Long virtTeamId = virtTeamDyObj.getLong("id");
            virtTeamIdList.add(virtTeamId);
        });

        EntityHistoryFacade facade = new EntityHistoryFacade("1030",
                "virtteam");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtualTeamPage());
        // Removes the page rows whose linked team id is in the list.
        QFilter qFilter = new QFilter("virtteam.id", "in", virtTeamIdList);

        TXHandle txHandle = TX.required();
        try {
            // History rows go first, then page rows; a failure in either rolls back both.
            facade.batchPhysicalDeletionDataHis(virtTeamIdList);
            serviceHelper.deleteByFilter(qFilter.toArray());
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 生成事件动态对象实体
     *
     * @param virtTeamDyObj    虚拟团队动态对象
     * @param eventDyObj       事件动态对象
     * @param virtualTeamPage  虚拟团队页面编码
     * @param virtTeamCHGEvent 事件实体编码
     * @return
     */
    private static DynamicObject genEventObj(DynamicObject virtTeamDyObj, DynamicObject eventDyObj,
                                             String virtualTeamPage, String virtTeamCHGEvent) {
        // The current user is recorded as operator, creator and modifier, and one timestamp fills
        // all three date fields.
        String userId = RequestContext.get().getUserId();
        Date currentDate = getCurrentDate();
        eventDyObj.set("sourceapp", "odvta");
        eventDyObj.set("sourceentity", virtualTeamPage);
        eventDyObj.set("sourcebo", virtTeamDyObj.getLong("id"));
        eventDyObj.set("operatetype", "3");
        eventDyObj.set("operateuser", userId);
        eventDyObj.set("operatedate", currentDate);
        eventDyObj.set("eventcls", "1");
        eventDyObj.set("status", "1");
        eventDyObj.set("creator", userId);
        eventDyObj.set("modifier", userId);
        eventDyObj.set("createtime", currentDate);
        eventDyObj.set("modifytime", currentDate);
        // The primary key is generated for the event entity number so it can key dynamicObjectMap.
        eventDyObj.set("id", genPkId(virtTeamCHGEvent));
        return eventDyObj;
    }

    private static long genPkId(final String pageNumber) {
        return ORM.create().genLongId(pageNumber);
    }

    private static Date getCurrentDate() {
        // Formats now to whole seconds and parses it back, dropping milliseconds, e.g.
        // 12:00:05.789 becomes 12:00:05.000; on a parse failure it logs and returns null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * 得到导出的数据
     *
     * @param doSelectedRows
     * @param exportFields
     * @param operate
     * @return
     */
    public static List<Map<String, Object>> getExportData(DynamicObject[] doSelectedRows, String[] exportFields, String operate) {
        // Numbering starts at 1, so three selected rows get seq values 1, 2 and 3.
        List<Map<String, Object>> exportDataList = new ArrayList<>(doSelectedRows.length);
        String seq = "seq";
        int index = 1;
        for (int i = 0; i < doSelectedRows.length; i++) {
            DynamicObject row = doSelectedRows[i];
            Map<String, Object> map = createOneExportRow(row, exportFields, operate);
            map.put(seq, index++);

            exportDataList.add(map);
        }

        return exportDataList;
    }

    private static Map<String, Object> createOneExportRow(DynamicObject row, String[] exportFields, String operate) {
        Map<String, Object> map = new HashMap<>();
        // Index 0 and the last index are not read from the row; the last slot is filled with the
        // error message below.
        for (int j = 1; j < exportFields.length - 1; j++) {
            // The enable codes "1", "0" and "2" become localized labels; any other code leaves
            // that key absent from the row map.
            if (HRStringUtils.equals("enable", exportFields[j])) {
                String enable = row.getString(exportFields[j]);
                switch (enable) {
                    case "1":
                        map.put(exportFields[j], ResManager.loadKDString("已启用", "VirtTeamOperateHelper_0", "hrmp-hbos-business", new Object[]{}));
                        break;
                    case "0":
                        map.put(exportFields[j], ResManager.loadKDString("禁用", "VirtTeamOperateHelper_1", "hrmp-hbos-business", new Object[]{}));
                        break;
                    case "2":
                        map.put(exportFields[j], ResManager.loadKDString("待启用", "VirtTeamOperateHelper_2", "hrmp-hbos-business", new Object[]{}));
                        break;
                    default:
                        break;
                }
            } else {
                map.put(exportFields[j], row.get(exportFields[j]));
            }
        }
        String enable = row.getString("enable");
        String belongAdminEnable = row.getString("belongadminorg.enable");

        String errMsg = "";
        // For "delete", any row not pending gets an error; for "enable", a disabled owning admin
        // org ("0") is checked first, then pending status, e.g. enable "1" with org enable "1"
        // gets the pending-only message; other operations get no message.
        switch (operate) {
            case "delete":
                if (!HRStringUtils.equals(enable, "2")) {
                    errMsg = ResManager.loadKDString("只能删除待启用的数据！", "VirtTeamOperateHelper_4", "hrmp-hbos-business", new Object[]{});
                }
                break;
            case "enable":
                if (HRStringUtils.equals(belongAdminEnable, "0")) {
                    errMsg = ResManager.loadKDString("所属行政组织已禁用，该虚拟团队启用失败", "VirtTeamOperateHelper_3", "hrmp-hbos-business", new Object[]{});
                } else if (!HRStringUtils.equals(enable, "2")) {
                    errMsg = ResManager.loadKDString("只有待启用的数据才能操作启用！", "VirtTeamOperateHelper_5", "hrmp-hbos-business", new Object[]{});
                }
                break;
            default:
                break;
        }
        // An empty string here means the row passed the check for the operation.
        map.put(exportFields[exportFields.length - 1], errMsg);
        return map;
    }

    /**
     * 获取虚拟团队基础数据
     *
     * @param idList
     * @param virtTeamBase
     * @return
     */
    private static DynamicObject[] getVirtTeamBaseByIds(List<Long> idList, String virtTeamBase) {
        // Only rows still pending enable ("2") are returned, so both batch operations skip every
        // other id.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(virtTeamBase);
        QFilter idQfilter = new QFilter("id", "in", idList);
        // 待启用
        QFilter enableQfilter = new QFilter("enable", "=", "2");
        // The select list has spaces after its commas; it includes the enable and startdate fields
        // used by batchEnable.
        String fieldsNameListStr = "id,number, name, enable, status, startdate, masterid, index, creator, modifier," +
                " createtime, modifytime, belongadminorg, issyspreset, description, stablishmentdate, disbanddate, structnumber";
        return helper.query(fieldsNameListStr, new QFilter[]{idQfilter, enableQfilter});
    }
}
