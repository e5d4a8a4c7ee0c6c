/*
 * Records position operations (save, enable, disable, change, update, revise, delete) as versioned
 * history through EntityHistoryFacade, then writes one change record per position and syncs duty
 * work roles. For each position an unsaved operate-event object is built with a fresh id, and its
 * status is effective or pending depending on whether effdt has arrived. The event and the
 * position are paired in a HistoryObjectInfoMdoel and routed to a facade batch call chosen by that
 * status and, in some paths, by the position's latest history version. Most public operations run
 * in the same order: write history, save change records with an operation code, then hand the
 * event-id-to-position map to the duty-role facade. Query helpers, a scheduled-effect path and
 * depth-capped parent-chain walks make up the rest.
 */
package kd.hrmp.hbos.business.service.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.common.constants.PositionConstants;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

public class PositionServiceHelper {
    /**
     * Depth cap shared by getSubPositionsById and isRing; isRing reports true once the cap is
     * reached, so a chain longer than ten hops is treated as reaching its target.
     */
    private static final int MAX_TIMES = 10;

    /**
     * Maps each position id to its current history row (islastversion = 1), with only bo and
     * adminorg loaded; positions with no history are absent from the map, which is how
     * commonPositionHis tells a brand-new business object apart.
     */
    public static Map<Long, DynamicObject> queryLastVersionPosition(DynamicObject[] positionDys, PositionPageInfoModel model) {
        HRBaseServiceHelper positionHisHelper = new HRBaseServiceHelper(model.getHisEntityNumber());
        List<Long> boIdList = new ArrayList<>(positionDys.length);
        for (DynamicObject dy : positionDys) {
            Long id = dy.getLong("id");
            boIdList.add(id);
        }
        QFilter filter = new QFilter("islastversion", "=", "1");
        QFilter idFilter = new QFilter("bo", "in", boIdList);
        DynamicObject[] positionHisDys = positionHisHelper.query("bo,adminorg",
                new QFilter[]{idFilter, filter});
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(positionHisDys.length);
        for (DynamicObject dy : positionHisDys) {
            Long id = dy.getLong("bo");
            resultMap.put(id, dy);
        }
        return resultMap;
    }

    /**
     * Copies the list into an array for commonPositionHis, writes change records with code "2",
     * and is the only path here that adds duty work roles instead of updating them.
     */
    public static void savePositionHis(List<DynamicObject> positionDyList, String operatetype, PositionPageInfoModel model) {
        DynamicObject[] positionDys = new DynamicObject[positionDyList.size()];
        for (int i = 0; i < positionDyList.size(); i++) {
            positionDys[i] = positionDyList.get(i);
        }
        Map<Long, DynamicObject> eventHisDyMap = commonPositionHis(positionDys, operatetype, model);
        // 保存岗位红冲数据
        PositionServiceHelper.savePositionRed("2", positionDyList.stream().toArray(DynamicObject[]::new), model);
        //岗位保存-生产岗位相关初始岗位角色
        PositionServiceHelper.saveDutyWorkRoles(eventHisDyMap);
    }

    public static void enablePositionHis(DynamicObject[] positionDys, String operatetype, PositionPageInfoModel model) {
        // effdt on every position is overwritten with the start of today before routing, so the
        // history is placed by today's date and not by a chosen date. savePositionRed will also
        // give these rows datastatus "1", because midnight today is never after the current
        // instant.
        Date date = PositionServiceHelper.getNowOneDate();
        Arrays.stream(positionDys).forEach(dyn -> dyn.set("effdt", date));
        Map<Long, DynamicObject> eventHisDyMap = commonPositionHis(positionDys, operatetype, model);
        // 保存岗位红冲数据
        PositionServiceHelper.savePositionRed("6", positionDys, model);
        //岗位启用-更新岗位相关初始岗位角色
        PositionServiceHelper.updateDutyWorkRoles(eventHisDyMap);
    }

    public static void disablePositionHis(DynamicObject[] positionDys, String operatetype, PositionPageInfoModel model) {
        // Same sequence as enablePositionHis, with change-record code "7" instead of "6".
        Date date = PositionServiceHelper.getNowOneDate();
        Arrays.stream(positionDys).forEach(dyn -> dyn.set("effdt", date));
        Map<Long, DynamicObject> eventHisDyMap = commonPositionHis(positionDys, operatetype, model);
        // 保存岗位红冲数据
        PositionServiceHelper.savePositionRed("7", positionDys, model);
        //岗位禁用-更新岗位相关初始岗位角色
        PositionServiceHelper.updateDutyWorkRoles(eventHisDyMap);
    }

    /**
     * Keeps the caller's effdt, so future-dated changes become pending versions; change records
     * use code "5".
     */
    public static void changePositionHis(DynamicObject[] positionDys, String operatetype, PositionPageInfoModel model) {
        Map<Long, DynamicObject> eventHisDyMap = commonPositionHis(positionDys, operatetype, model);
        // 保存岗位红冲数据
        PositionServiceHelper.savePositionRed("5", positionDys, model);
        //岗位更新-更新岗位相关初始岗位角色
        PositionServiceHelper.updateDutyWorkRoles(eventHisDyMap);
    }

    /**
     * Physically removes history rows for the given ids; no change record or role sync follows.
     */
    public static void deletePositionHis(List<Long> positionIds, PositionPageInfoModel model) {
        EntityHistoryFacade facade = new EntityHistoryFacade(model.getHisEntityTypeId(), "id");
        facade.batchPhysicalDeletionDataHis(positionIds);
    }

    /**
     * Unlike commonPositionHis, this never checks the latest version or the admin org. Effective
     * positions go to batchModifyAndEffectBoDataHis and pending ones to batchAddNewDataHis. Change
     * records use code "3".
     */
    public static void updatePositionHis(List<DynamicObject> positionDyList, String operatetype, PositionPageInfoModel model) {
        EntityHistoryFacade facade = new EntityHistoryFacade(model.getHisEntityTypeId(), "id");
        List<HistoryObjectInfoMdoel> newhisObjList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> modifyHisObjList = new ArrayList<>();
        Map<Long, DynamicObject> eventHisDyMap = Maps.newHashMapWithExpectedSize(positionDyList.size());
        for (DynamicObject positionDy : positionDyList) {
            Long positionId = positionDy.getLong("id");
            Date effectDate = positionDy.getDate("effdt");
            boolean isEffect = isEffect(effectDate);
            // 新增操作历史 写超过生效人 目前直接获取现在时间
            DynamicObject eventDy = setOperateEvent(positionId, isEffect, model.getBillEntityNumber(), operatetype, model);
            // Keyed by the new event id rather than the position id, so a position listed twice
            // gets two entries.
            eventHisDyMap.put(eventDy.getLong("id"), positionDy);
            HistoryObjectInfoMdoel hisObjInfoModel = new HistoryObjectInfoMdoel(eventDy, positionDy, "effdt");
            if (isEffect) {
                modifyHisObjList.add(hisObjInfoModel);
            } else {
                newhisObjList.add(hisObjInfoModel);
            }
        }
        if (newhisObjList.size() != 0) {
            facade.batchAddNewDataHis(newhisObjList);
        }
        if (modifyHisObjList.size() != 0) {
            facade.batchModifyAndEffectBoDataHis(modifyHisObjList);
        }
        // 保存岗位红冲数据
        PositionServiceHelper.savePositionRed("3", positionDyList.stream().toArray(DynamicObject[]::new), model);
        //岗位更新-更新岗位相关初始岗位角色
        PositionServiceHelper.updateDutyWorkRoles(eventHisDyMap);
    }

    /**
     * Scheduled activation: finds every pending history row whose bsed is on or before midnight
     * today in the JVM zone and makes it effective. Each row's ce id is routed by isnewbo to the
     * new-business-object list or to the existing-object list.
     */
    public static void effectPosition(PositionPageInfoModel model) {
        // 生效
        LocalDate today = LocalDate.now();
        ZonedDateTime zonedDateTime = today.atStartOfDay(ZoneId.systemDefault());
        DynamicObject[] scheduleEffectDy = getPositionHisDy(Date.from(zonedDateTime.toInstant()), model);
        // No pending rows means no facade is created at all.
        if (null == scheduleEffectDy || 0 == scheduleEffectDy.length) {
            return;
        }
        List<Long> eventIdList = new ArrayList<>(16);
        List<Long> eventBoIdList = new ArrayList<>(16);
        for (DynamicObject dy : scheduleEffectDy) {
            Long ceId = dy.getLong("ce");
            boolean isNewBo = dy.getBoolean("isnewbo");
            if (isNewBo) {
                eventBoIdList.add(ceId);
            } else {
                eventIdList.add(ceId);
            }
        }
        PositionServiceHelper.effectPositionHis(eventIdList, eventBoIdList, model);

    }

    /**
     * Each batch is skipped when its list is empty, so calling with two empty lists is a no-op.
     */
    public static void effectPositionHis(List<Long> eventList, List<Long> eventBoList, PositionPageInfoModel model) {
        EntityHistoryFacade facade = new EntityHistoryFacade(model.getHisEntityTypeId(), "id");
        if (eventList.size() != 0) {
            facade.batchEffectDataHis(eventList);
        }
        if (eventBoList.size() != 0) {
            facade.batchEffectBoDataHis(eventBoList);
        }

    }

    /**
     * Has no bo filter: it covers pending rows (datastatus "0") of every position in the history
     * entity.
     */
    private static DynamicObject[] getPositionHisDy(Date effectDate, PositionPageInfoModel model) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getHisEntityNumber());
        QFilter dateFilter = new QFilter("bsed", "<=", effectDate);
        QFilter statusFilter = new QFilter("datastatus", "=", "0");
        return helper.query("ce,isnewbo", new QFilter[]{statusFilter, dateFilter});
    }

    /**
     * Routes each position into one of four lists. With no prior history it is a new business
     * object. With prior history in the same admin org it is a new version of that object. With
     * prior history in a different admin org it is routed like a new business object. Within each
     * case, effective and pending are split. Example: history in org 100, position now in org 100
     * with effdt tomorrow, goes to hisObjList; the same position moved to org 200 goes to
     * newBohisObjList.
     */
    public static Map<Long, DynamicObject> commonPositionHis(DynamicObject[] positionDys, String operatetype, PositionPageInfoModel model) {
        List<HistoryObjectInfoMdoel> hisObjList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> newBohisObjList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> effectHisObjList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> effectBohisObjList = new ArrayList<>();

        Map<Long, DynamicObject> positionHisMap = queryLastVersionPosition(positionDys, model);
        Map<Long, DynamicObject> eventHisDyMap = Maps.newHashMapWithExpectedSize(positionDys.length);
        for (DynamicObject positionDy : positionDys) {
            Long positionId = positionDy.getLong("id");
            Date effectDate = positionDy.getDate("effdt");
            boolean isEffect = isEffect(effectDate);
            // 新增操作历史 写超过生效人 目前直接获取现在时间
            DynamicObject eventDy = setOperateEvent(positionId, isEffect, model.getBillEntityNumber(), operatetype, model);
            HistoryObjectInfoMdoel hisObjInfoModel = new HistoryObjectInfoMdoel(eventDy, positionDy, "effdt");
            eventHisDyMap.put(eventDy.getLong("id"), positionDy);
            if (null == positionHisMap.get(positionId)) {
                if (isEffect) {
                    effectBohisObjList.add(hisObjInfoModel);
                } else {
                    newBohisObjList.add(hisObjInfoModel);
                }
            } else {
                // 是否横切
                DynamicObject positionHisDy = positionHisMap.get(positionId);
                Long hisAdminOrgId = positionHisDy.getLong("adminorg.id");
                Long adminOrgId = positionDy.getLong("adminorg.id");
                // Both ids are unboxed here, so adminorg must be present on the position and on
                // its history row.
                if (Long.compare(adminOrgId, hisAdminOrgId) == 0 && isEffect) {
                    effectHisObjList.add(hisObjInfoModel);
                } else if (Long.compare(adminOrgId, hisAdminOrgId) == 0 && !isEffect) {
                    hisObjList.add(hisObjInfoModel);
                } else {
                    if (isEffect) {
                        effectBohisObjList.add(hisObjInfoModel);
                    } else {
                        newBohisObjList.add(hisObjInfoModel);
                    }
                }
            }
        }

        // 组织facade
        setFacadeList(hisObjList, newBohisObjList, effectHisObjList, effectBohisObjList, model);

        return eventHisDyMap;
    }

    /**
     * Revision rewrites history from scratch: all existing history of each position is logically
     * deleted, then every position is re-added as a new business object, effective or pending by
     * its own effdt. Change records use code "5".
     */
    public static void saveRevisePosition(DynamicObject[] positionDys, String operatetype, PositionPageInfoModel model) {
        List<HistoryObjectInfoMdoel> newBohisObjList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> effectBohisObjList = new ArrayList<>();
        List<Long> boList = Lists.newArrayListWithExpectedSize(positionDys.length);
        Map<Long, DynamicObject> eventHisDyMap = Maps.newHashMapWithExpectedSize(positionDys.length);
        for (DynamicObject positionDy : positionDys) {
            Long positionId = positionDy.getLong("id");
            Date effectDate = positionDy.getDate("effdt");
            boolean isEffect = isEffect(effectDate);
            // 新增操作历史 写超过生效人 目前直接获取现在时间
            DynamicObject eventDy = setOperateEvent(positionId, isEffect, model.getBillEntityNumber(), operatetype, model);
            eventHisDyMap.put(eventDy.getLong("id"), positionDy);
            HistoryObjectInfoMdoel hisObjInfoModel = new HistoryObjectInfoMdoel(eventDy, positionDy, "effdt");
            if (isEffect) {
                effectBohisObjList.add(hisObjInfoModel);
            } else {
                newBohisObjList.add(hisObjInfoModel);
            }
            boList.add(positionId);
        }

        EntityHistoryFacade facade = new EntityHistoryFacade(model.getHisEntityTypeId(), "id");
        // Runs before any re-add, so the versions written below follow the deletion of the old
        // ones.
        facade.batchLogicDeletionDataHis(boList);
        if (newBohisObjList.size() != 0) {
            //更新待生效事件单的操作类型
            PositionServiceHelper.updatePositionEvent(newBohisObjList, model);
            facade.batchAddNewBoDataHis(newBohisObjList);
        }
        if (effectBohisObjList.size() != 0) {
            facade.batchSaveAndEffectBoDataHis(effectBohisObjList);
        }
        // 保存岗位红冲数据
        PositionServiceHelper.savePositionRed("5", positionDys, model);
        //岗位更新-更新岗位相关初始岗位角色
        PositionServiceHelper.updateDutyWorkRoles(eventHisDyMap);
    }

    /**
     * 保存岗位历史以及岗位红冲后 生产岗位角色
     */
    public static void saveDutyWorkRoles(Map<Long, DynamicObject> eventHisDyMap) {
        // Passes the position team type as both type arguments, with effdt as the date field read
        // from each mapped position.
        DutyWorkRolesSynFacade.addNewDutyWorkRoles(PositionConstants.ORGTEAM_TEAMTYPE_POSITION,
                PositionConstants.ORGTEAM_TEAMTYPE_POSITION, eventHisDyMap, "effdt");
    }

    /**
     * 更新岗位历史以及岗位红冲后 生产岗位角色
     */
    public static void updateDutyWorkRoles(Map<Long, DynamicObject> eventHisDyMap) {
        DutyWorkRolesSynFacade.updateDutyWorkRoles(PositionConstants.ORGTEAM_TEAMTYPE_POSITION,
                PositionConstants.ORGTEAM_TEAMTYPE_POSITION, eventHisDyMap, "effdt");
    }

    /**
     * Marks every stored pending event of the given positions with operatetype "3" and writes them
     * back in one update. Position ids come from the modified object of each history model.
     */
    private static void updatePositionEvent(List<HistoryObjectInfoMdoel> newBohisObjList, PositionPageInfoModel model) {
        List<Long> idList = new ArrayList<>(newBohisObjList.size());
        DynamicObject positionDy;
        for (HistoryObjectInfoMdoel hisObjInfoMdoel : newBohisObjList) {
            positionDy = hisObjInfoMdoel.getModifiedDynObj();
            Long positionId = positionDy.getLong("id");
            idList.add(positionId);
        }
        DynamicObject[] eventDys = queryWaitEffectEventBySourceBo(idList, model);
        for (DynamicObject dy : eventDys) {
            dy.set("operatetype", "3");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getPositionopevent());
        helper.update(eventDys);
    }

    /**
     * Status "0" is the pending value that setOperateEvent assigns. Only operatetype is loaded,
     * which is all updatePositionEvent changes.
     */
    public static DynamicObject[] queryWaitEffectEventBySourceBo(List<Long> idList, PositionPageInfoModel model) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getPositionopevent());
        QFilter boFilter = new QFilter("sourcebo", "in", idList);
        QFilter filter = new QFilter("status", "=", "0");
        return helper.query("operatetype", new QFilter[]{boFilter, filter});
    }

    /**
     * Calls the facade in a fixed order: effective versions of existing objects, effective new
     * objects, pending versions, then pending new objects. Each step is skipped when its list is
     * empty.
     */
    private static void setFacadeList(List<HistoryObjectInfoMdoel> hisObjList, List<HistoryObjectInfoMdoel> newBohisObjList,
                                      List<HistoryObjectInfoMdoel> effectHisObjList, List<HistoryObjectInfoMdoel> effectBohisObjList, PositionPageInfoModel model) {
        EntityHistoryFacade facade = new EntityHistoryFacade(model.getHisEntityTypeId(), "id");

        if (effectHisObjList.size() != 0) {
            facade.batchSaveAndEffectDataHis(effectHisObjList);
        }
        if (effectBohisObjList.size() != 0) {
            facade.batchSaveAndEffectBoDataHis(effectBohisObjList);
        }
        if (hisObjList.size() != 0) {
            facade.batchAddNewDataHis(hisObjList);
        }
        if (newBohisObjList.size() != 0) {
            facade.batchAddNewBoDataHis(newBohisObjList);
        }
    }

    /**
     * A positive dateDiff from the start of today to the effective date means the date is still
     * ahead, so the position is pending. Zero or negative means it is already effective.
     */
    private static boolean isEffect(Date effectDate) {
        boolean isEffect = true;
        Date nowDate = new Date();
        // Truncating now to midnight means the time of day does not matter. An effdt of today
        // gives a zero difference and counts as effective, while tomorrow gives a positive
        // difference and counts as pending.
        nowDate = HRDateTimeUtils.getTrancateDateFromDate(nowDate);
        if (HRDateTimeUtils.dateDiff(nowDate, effectDate) > 0) {
            isEffect = false;
        } else {
            isEffect = true;
        }
        return isEffect;
    }

    /**
     * 构建岗位操作事件单
     */
    public static DynamicObject setOperateEvent(Long pkId, boolean isEffect, String pageEntity, String operatetype, PositionPageInfoModel model) {
        // Builds the event in memory without saving it. Its generated id becomes the key of the
        // event-history maps, and the HistoryObjectInfoMdoel carries it to the facade. Creator,
        // modifier and operator are all the current user. Status "1"/"0" mirrors isEffect, and
        // queryWaitEffectEventBySourceBo later filters on it.
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(model.getPositionopevent()));
        Long eventId = DBServiceHelper.genGlobalLongId();
        String userId = RequestContext.get().getUserId();
        Date curDate = new Date();
        dyn.set("id", eventId);
        dyn.set("creator", userId);
        dyn.set("createtime", curDate);
        dyn.set("modifier", userId);
        dyn.set("modifytime", curDate);
        dyn.set("operateuser", userId);
        dyn.set("operatedate", curDate);
        dyn.set("sourceapp", model.getAppId());
        dyn.set("sourceentity", pageEntity);
        dyn.set("sourcebo", pkId);
        dyn.set("operatetype", operatetype);
        dyn.set("eventcls", "1");
        if (isEffect) {
            // 已生效
            dyn.set("status", "1");
        } else {
            // 待生效
            dyn.set("status", "0");
        }
        return dyn;
    }

    /**
     * 根据生效时间获取对应的岗位历史记录
     */
    public static DynamicObject queryPositionHisByEffectTime(Date effectTime, Object pkId, PositionPageInfoModel model) throws ParseException {
        // Format then parse with yyyy-MM-dd drops the time part in the default zone, so the
        // equality filter on bsed matches by calendar day. Only rows with datastatus "1" or "2"
        // are considered.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String s = sdf.format(effectTime);
        Date date = sdf.parse(s);
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(model.getHisEntityNumber());
        QFilter boFilter = new QFilter("bo", "=", pkId);
        QFilter filter = new QFilter("bsed", "=", date);
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        return hisHelper.queryOne(new QFilter[]{boFilter, filter, statusFilter});
    }

    /**
     * 根据生效时间获取对应的岗位历史记录
     */
    public static DynamicObject queryPositionHisByEffectTime(Date effectTime, Object pkId) throws ParseException {
        // Same day truncation as the overload above, but on the fixed hbos_positionhis entity and
        // without any datastatus filter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String s = sdf.format(effectTime);
        Date date = sdf.parse(s);
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("hbos_positionhis");
        QFilter boFilter = new QFilter("bo", "=", pkId);
        QFilter filter = new QFilter("bsed", "=", date);
        return hisHelper.queryOne(new QFilter[]{boFilter, filter});
    }

    /**
     * Loads one row by primary key with the given fields; identical in behavior to
     * getPositionRecordById.
     */
    public static DynamicObject getPositionHisById(String entityName, String selectFields, Long boId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.queryOne(selectFields, boId);
    }

    /**
     * Returns at most two rows of the business object whose modifytime is on or before effdt or
     * unset, newest first, so callers can compare the latest version with the one before it.
     */
    public static DynamicObject[] getPositionHis(
            String entityName, Object boId, String selectFields, Date effdt) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter("modifytime", "<=", effdt);
        // or() widens qFilter in place, so the array below holds (modifytime <= effdt OR
        // modifytime null) AND bo = boId.
        qFilter.or(new QFilter("modifytime", "is null", null));
        QFilter orgFilter = new QFilter("bo", "=", boId);
        QFilter[] qFilterArr = {qFilter, orgFilter};
        String orderby = "modifytime desc";
        return serviceHelper.query(selectFields, qFilterArr, orderby, 2);
    }

    public static DynamicObject getPositionRecordById(String entityName, String selectFields, Long boId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.queryOne(selectFields, boId);
    }

    /**
     * Mirrors getPositionHis on operatedate and the position field, the same two fields
     * savePositionRed writes on each change record.
     */
    public static DynamicObject[] getPositionRecord(
            String entityName, Object boId, String selectFields, Date effdt) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter("operatedate", "<=", effdt);
        qFilter.or(new QFilter("operatedate", "is null", null));
        QFilter orgFilter = new QFilter("position", "=", boId);
        QFilter[] qFilterArr = {qFilter, orgFilter};
        String orderby = "operatedate desc";
        return serviceHelper.query(selectFields, qFilterArr, orderby, 2);
    }

    public static DynamicObject[] queryPositionsById(List<Long> ids) {
        // No field list is given, so the query relies on the helper's defaults; an empty id list
        // simply matches nothing.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_position");
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query(new QFilter[]{idFilter});
    }

    /**
     * Walks descendants one level per call: it queries children of ids, adds them to result
     * (mutating the caller's set), and recurses on their ids with times + 1. It stops when a level
     * is empty or times equals MAX_TIMES. The query at the capped level runs but is discarded, so
     * starting at 0 collects at most ten levels.
     */
    public static Set<DynamicObject> getSubPositionsById(Set<DynamicObject> result, List<Long> ids, int times) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_position");
        QFilter idFilter = new QFilter("parent", "in", ids);

        DynamicObject[] subs = serviceHelper.query("id,number,name,parent,enable,status", new QFilter[]{idFilter});
        if (times == PositionServiceHelper.MAX_TIMES) {
            return getUnique(result);
        }
        if (subs != null && subs.length > 0) {
            result.addAll(Arrays.asList(subs));
            List<Long> recuIds = Arrays.stream(subs).map(s -> s.getLong("id")).collect(Collectors.toList());
            return getSubPositionsById(result, recuIds, times + 1);
        }
        return getUnique(result);
    }

    /**
     * Deduplicates by id through a TreeSet ordered on id, keeping the first object met for each
     * id, then copies the survivors into a new HashSet.
     */
    private static Set<DynamicObject> getUnique(Set<DynamicObject> param) {
        return param.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(
                        () -> new TreeSet<>(Comparator.comparing(
                                t -> t.getLong("id")))), HashSet::new));
    }

    /**
     * For each position, collects every position in the collection whose parent chain reaches it.
     * Example: A (no parent), B (parent A), C (parent B) gives A → {B, C}, B → {C}, C → {}. toMap
     * throws if two positions share an id. The check is pairwise, so cost grows with the square of
     * the collection size.
     */
    public static Map<Long, Set<Long>> getSup2Subs(Collection<DynamicObject> positions) {
        Map<Long, Long> parentMap = positions.stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getLong("parent.id")));
        Map<Long, Set<Long>> sup2Subs = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : positions) {
            long id = dy.getLong("id");
            Set<Long> subs = sup2Subs.getOrDefault(id, new HashSet<>());
            for (DynamicObject pos : positions) {
                long parentId = pos.getLong("parent.id");
                // A parent id of 0 means top level, so that position is never added as anyone's
                // descendant.
                if (parentId != 0 && isRing(parentMap, id, parentId, 0)) {
                    subs.add(pos.getLong("id"));
                }
            }
            sup2Subs.put(id, subs);
        }
        return sup2Subs;
    }

    /**
     * Climbs from parentId through parentMap. It returns true on reaching positionId or after
     * MAX_TIMES hops, and false when the next parent is unknown or 0. Parents outside the
     * collection end the walk.
     */
    public static boolean isRing(Map<Long, Long> parentMap, Long positionId, Long parentId, int times) {
        if (positionId.equals(parentId) || times == PositionServiceHelper.MAX_TIMES) {
            return true;
        } else if (parentMap.get(parentId) == null || parentMap.get(parentId) == 0) {
            return false;
        } else {
            parentId = parentMap.get(parentId);
            return isRing(parentMap, positionId, parentId, times + 1);
        }
    }

    /**
     * 保存岗位的同时生成红冲岗位.
     */
    private static void savePositionRed(String opType, DynamicObject[] dys, PositionPageInfoModel model) {
        // Writes one change-record row per position, copied field by field from the position, with
        // ids preallocated in array order. Callers pass "2" save, "3" update, "5" change or
        // revise, "6" enable and "7" disable. All rows are saved in one call at the end.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getPositionChangeRedNumber());
        long[] longIds = DBServiceHelper.genLongIds(model.getPositionChangeRedNumber(), dys.length);
        List<DynamicObject> records = Lists.newArrayListWithCapacity(dys.length);
        DynamicObject empty = serviceHelper.generateEmptyDynamicObject();
        for (int i = 0; i < dys.length; i++) {
            DynamicObject dy = dys[i];
            DynamicObject red = new DynamicObject(empty.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dy, red);
            // Compares with the current instant, not midnight: an effdt later than now gives
            // datastatus "0", otherwise "1".
            if (dy.getDate("effdt").after(new Date())) {
                red.set("datastatus", "0");
            } else {
                red.set("datastatus", "1");
            }
            // 禁用/启用：上级岗位
            if ("6".equals(opType) || "7".equals(opType)) {
                DynamicObject role = dy.getDynamicObject("workrole");
                if (role != null) {
                    red.set("rolename", role.getString("name"));
                    red.set("roledescription", role.getString("description"));
                    red.set("roletype", role.get("roletype"));
                    red.set("mainpeoincharge", role.get("mainpeoincharge"));
                    red.set("parentrole", PositionServiceHelper.getParentRole(role.getLong("id"), role.getString("enable")));
                }
            }
            red.set("operatetype", opType);
            red.set("position", dy.get("id"));
            red.set("operator", RequestContext.get().getUserId());
            red.set("operatedate", new Date());
            // Set after the copy, so the copied position id is replaced by the preallocated id,
            // while position keeps a reference to the source.
            red.set("id", longIds[i]);
            records.add(red);
        }
        serviceHelper.save(records.stream().toArray(DynamicObject[]::new));
    }

    private static DynamicObject getParentRole(long roleId, String enable) {
        // Looks up the reporting relation of the role for its enable value and returns that row's
        // parent, or null when no relation exists.
        DynamicObject repRel = WorkRoleServiceHelper.getRepRelByRoleIdAndEnable(roleId, enable, "hbos_reportingrelation");
        if (repRel != null) {
            return repRel.getDynamicObject("parent");
        }
        return null;
    }

    /**
     * Midnight at the start of today in the JVM default zone; effectPosition computes the same
     * instant for its bsed cutoff.
     */
    public static Date getNowOneDate() {
        ZonedDateTime zonedDateTime = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        return Date.from(zonedDateTime.toInstant());
    }
}
