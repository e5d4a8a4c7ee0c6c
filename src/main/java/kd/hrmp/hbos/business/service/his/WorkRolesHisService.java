/*
 * Writes time-sliced history for work roles after an operation, split by whether each role's start
 * date has already passed. saveChange sorts the roles into effective and scheduled groups and
 * calls saveHis with event status 1 or 0. saveHis gives rows without an id a new one, builds one
 * operation event per role through WorkRolesEventService, and routes each role by operation type
 * to new, modify, change or delete calls on a SingleEntityHistoryFacade configured by genHisModel.
 * For operation 3 with a changed admin org, a copy with a new id starts its own history and
 * reporting relations, while the stored role and its relations are disabled and an old-to-new link
 * record is saved.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.reportrelation.ReportRelationServiceHelper;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

import org.apache.commons.lang3.tuple.Pair;

public class WorkRolesHisService {


    /**
     * A role is effective only when its startdate is strictly before the current time and is then
     * written with status 1; a start date equal to now or later makes it scheduled, with status 0.
     * For example, a role starting yesterday is written as effective and one starting tomorrow as
     * scheduled. Scheduled roles are processed before effective ones, and a group with no roles is
     * skipped.
     */
    public void saveChange(String opType, WorkRolesPageInfoModel info, DynamicObject... dys) {
        Date now = new Date();
        String scheduleEffect = "scheduleEffect";
        String effecting = "effecting";
        Map<String, List<DynamicObject>> effectDateGroupMap = Arrays.stream(dys).collect(Collectors.groupingBy(opDy -> {
            Date effectDate = opDy.getDate("startdate");
            if (effectDate.before(now)) {
                return effecting;
            }
            return scheduleEffect;
        }));

        List<DynamicObject> schedules = effectDateGroupMap.get(scheduleEffect);
        if (schedules != null) {
            if ("2".equals(opType)) { // 操作类型为 2 且预约生效时，将 enable 置为 1
                schedules.stream().forEach(dy -> dy.set("enable", "1"));
            }
            saveHis(opType, "0", info, schedules);
        }

        // 存在已生效的
        if (effectDateGroupMap.get(effecting) != null) {
            saveHis(opType, "1", info, effectDateGroupMap.get(effecting));
        }
    }

    /**
     * 保存历史数据
     *
     * @param opType            哪个操作引起的
     * @param eventDataStatus   事件中内容的状态
     * @param info              ui属性
     * @param list              数据
     */
    private void saveHis(String opType, String eventDataStatus, WorkRolesPageInfoModel info, List<DynamicObject> list) {
        String hisEntity = info.getHisEntityTypeId();
        // Ids must exist before the events are built, because events and the eventIdMap lookups
        // below are keyed by role id; the array holds the same objects as the list, so the ids
        // assigned here show up in the list too.
        setFieldId(list2Array(list));

        // 保存 op 事件操作
        WorkRolesEventService eventService = new WorkRolesEventService();
        Map<Long, DynamicObject> eventIdMap = eventService.addBatchOpEvent(info.getWorkRolesPageNumber(), eventDataStatus, opType, info.getRelationSaveSourceApp(), list2Array(list));

        List<HistoryObjectInfoMdoel> newBoDatas = Lists.newArrayListWithExpectedSize(list.size());
        List<HistoryObjectInfoMdoel> modifyBoDatas = Lists.newArrayListWithExpectedSize(list.size());
        List<HistoryObjectInfoMdoel> changeBoDatas = Lists.newArrayListWithExpectedSize(list.size());

        List<DynamicObject> newDys = Lists.newArrayListWithExpectedSize(list.size());
        List<HistoryObjectInfoMdoel> oldBoDatas = Lists.newArrayListWithExpectedSize(list.size());
        List<DynamicObject> records = Lists.newArrayListWithExpectedSize(list.size());
        List<Long> deleteDys = Lists.newArrayListWithExpectedSize(list.size());

        List<Long> roleIds = list.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Map<Long, Long> adminOrgsById = null;
        // Admin orgs are read from the stored hbos_workroleslist rows before anything is written,
        // so the comparison below sets the saved value against the edited one; for other
        // operations the map stays null and isChangeAdminOrg returns false.
        if ("3".equals(opType)) {
            adminOrgsById = getAdminOrgsById(roleIds);
        }

        // Each role goes to exactly one path: type 2 as new, 4 to physical deletion, 1 as modify,
        // 3 with a changed admin org as both an old role to disable and a new copy, and anything
        // else, including type 3 without an org change, as a plain change.
        for (DynamicObject dy : list) {
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventIdMap.get(dy.getLong("id")), dy, "startdate");
            if ("2".equals(opType)) {
                newBoDatas.add(model);
            } else if ("4".equals(opType)) {
                deleteDys.add(dy.getLong("id"));
            } else if ("1".equals(opType)) {
                modifyBoDatas.add(model);
            } else if ("3".equals(opType) && isChangeAdminOrg(dy, adminOrgsById)) {
                // This model still wraps the edited object; disableOldBo later puts the stored row
                // in its place.
                oldBoDatas.add(model);
                Pair<DynamicObject, HistoryObjectInfoMdoel> newBo = getNewBo(dy, eventIdMap.get(dy.getLong("id")), info.getWorkRolesPageNumber(), records);
                newDys.add(newBo.getLeft());
                newBoDatas.add(newBo.getRight());
            } else {
                changeBoDatas.add(model);
            }
        }

        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(genHisModel(hisEntity), "id");

        // Status 1 writes history that takes effect at once; any other status only adds history
        // rows, and in that branch modify rows go through the same batchAddNewDataHis call as
        // plain changes.
        if (HRStringUtils.equals(eventDataStatus, "1")) {
            notEmptyExecute(changeBoDatas, facade::batchSaveAndEffectDataHis);
            notEmptyExecute(newBoDatas, facade::batchSaveAndEffectBoDataHis);
            notEmptyExecute(modifyBoDatas, facade::batchModifyAndEffectBoDataHis);
        } else {
            notEmptyExecute(changeBoDatas, facade::batchAddNewDataHis);
            notEmptyExecute(newBoDatas, facade::batchAddNewBoDataHis);
            notEmptyExecute(modifyBoDatas, facade::batchAddNewDataHis);
        }

        // Reporting relations for the copies are created before the old roles and their relations
        // are disabled below.
        if (newDys.size() > 0) {
            createReportingRelation(newDys, info);
        }

        notEmptyExecute(deleteDys, facade::batchPhysicalDeletionDataHis);
        if (oldBoDatas.size() > 0) {
            disableOldBo(oldBoDatas, eventDataStatus, facade, info);
        }

        // Link records collected by getNewBo are saved last, after the new and old histories are
        // written.
        notEmptyExecute(records, this::saveModifyRecords);
    }

    /**
     * Tells the facade that startdate and enddate bound each version, that vid holds the version
     * and which entity stores the rows; apart from that entity number, every setting is the same
     * on each call.
     */
    public static HistoryEntityModel genHisModel(String hisEntity) {
        HistoryEntityModel hisModel = new HistoryEntityModel();
        hisModel.setBsedFieldName("startdate");
        hisModel.setBsledFieldName("enddate");
        hisModel.setEntityType("workroles");
        hisModel.setHisEntityNumber(hisEntity);
        hisModel.setHisHandlerName("kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        hisModel.setHisInfoName(ResManager.loadKDString("工作角色历史", "WorkRolesHisService_0", "hrmp-hbos-business"));
        hisModel.setHistoryType("1");
        hisModel.setHisVerFieldName("vid");
        hisModel.setIndex("999");
        hisModel.setModeType("1");
        return hisModel;
    }

    /**
     * Skips the call for an empty list, so facade batch methods are not called with nothing to do.
     */
    private <T> void notEmptyExecute(List<T> coll, Consumer<List<T>> consumer) {
        if (!CollectionUtils.isEmpty(coll)) {
            consumer.accept(coll);
        }
    }

    /**
     * Finds history rows with datastatus 1 or 2 whose role is in roleIds and whose start date is
     * in startDates. The two filters are independent, so a role can match a date passed in for
     * another role; callers check an exact pair by building the same key, such as role id 100, an
     * underscore and the formatted date. No match yields an empty map.
     */
    public Map<String, List<DynamicObject>> isOverlap(Set<Long> roleIds, Set<Date> startDates, String hisEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntity);
        QFilter dateFilter = new QFilter("startdate", "in", startDates);
        QFilter roleFilter = new QFilter("bo", "in", roleIds);
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        DynamicObject[] records = serviceHelper.query("bo,startdate", new QFilter[]{dateFilter, roleFilter, statusFilter}, "startdate desc");
        if (records != null && records.length > 0) {
            return Arrays.stream(records).collect(Collectors.groupingBy(dy -> fetchGroupKey(dy)));
        }
        return Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * Returns only rows with datastatus 0 for the given roles, reading just bo and startdate.
     */
    public static DynamicObject[] getSEDataHis(List<Long> roleIds, String hisEntity) {
        HRBaseServiceHelper hisServiceHelper = new HRBaseServiceHelper(hisEntity);
        QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
        QFilter oldHisDyFilter = new QFilter("bo", "in", roleIds);
        return hisServiceHelper.query("bo,startdate", new QFilter[]{scheduleEffectFilter, oldHisDyFilter});
    }

    /**
     * A null map means the operation is not 3, so no role counts as moved. Otherwise the edited
     * admin org id is compared with the stored one; stored 5 against edited 7 returns true.
     */
    private static boolean isChangeAdminOrg(DynamicObject dy, Map<Long, Long> adminOrgMap) {
        if (adminOrgMap == null)
            return false;
        long adminorg = dy.getLong("adminorg.id");
        long oldAdminOrg = adminOrgMap.get(dy.getLong("id"));
        if (adminorg != oldAdminOrg) {
            return true;
        }
        return false;
    }

    private void createReportingRelation(List<DynamicObject> dys, WorkRolesPageInfoModel info) {
        WorkRoleServiceHelper.createNewReportingRelations(dys, info);
    }

    /**
     * Copies the edited role into a new object with an id from the hbos_workroleslist sequence;
     * its number is the old number followed, with no separator, by the start date as yyyy-MM-dd.
     */
    private Pair<DynamicObject, HistoryObjectInfoMdoel> getNewBo(DynamicObject dy, DynamicObject eventDy, String pageNumber, List<DynamicObject> records) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        DynamicObject newDy = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(dy, newDy);
        newDy.set("id", genWorkrolesId());
        newDy.set("number", dy.getString("number") + HRDateTimeUtils.format(dy.getDate("startdate"), "yyyy-MM-dd"));
        // The event was created for the old id, whose disable history keeps it; the copy gets its
        // own event, whose sourcebo ties it to the new object's history.
        DynamicObject newEventDy = new HRBaseServiceHelper("hbos_workroles_opevent").generateEmptyDynamicObject();
        // The copied event takes the original event's values and then gets its own id from the
        // op-event sequence.
        HRDynamicObjectUtils.copy(eventDy, newEventDy);
        newEventDy.set("id", ORM.create().genLongId("hbos_workroles_opevent"));
        HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(newEventDy, newDy, "startdate");
        model.getEventDynObj().set("sourcebo", newDy.getLong("id"));
        // Links the old id to the new id with the shared start date; the record is only added to
        // the caller's list here and is saved at the end of saveHis.
        records.add(getModifyRecord(dy.getLong("id"), newDy.getLong("id"), dy.getDate("startdate")));
        return Pair.of(newDy, model);
    }

    /**
     * Reloads the stored roles, sets enable to 0 on each and puts it in place of the edited object
     * in its model, so the disable history records the stored values, including the old admin org.
     * History is written in the same effective or scheduled mode as the rest of the batch. Every
     * reporting relation pointing at these roles is then disabled from the stored role's start
     * date and passed to the relation history with operation type 3. If none of the roles is
     * found, nothing is disabled.
     */
    private void disableOldBo(List<HistoryObjectInfoMdoel> models, String eventDataStatus, SingleEntityHistoryFacade facade, WorkRolesPageInfoModel info) {
        List<Long> roleIds = models.stream().map(model -> model.getModifiedDynObj().getLong("id")).collect(Collectors.toList());
        DynamicObject[] roles = getRoleByIds(roleIds, info.getWorkRolesPageNumber());

        if (roles == null || roles.length == 0) {
            return;
        }

        // When an id appears twice, the first loaded row is kept.
        Map<Long, DynamicObject> rolesMap = Arrays.stream(roles).collect(Collectors.toMap(role -> role.getLong("id"), role -> role, (k1, k2) -> k1));

        models.forEach(model -> {
            DynamicObject oldDy = rolesMap.get(model.getModifiedDynObj().getLong("id"));
            oldDy.set("enable", "0");
            model.setModifiedDynObj(oldDy);
        });

        if (HRStringUtils.equals(eventDataStatus, "1")) {
            facade.batchSaveAndEffectDataHis(models);
        } else {
            facade.batchAddNewDataHis(models);
        }

        DynamicObject[] relations = getRelations(roleIds, info.getRelationPageNumber());
        for (DynamicObject relation : relations) {
            relation.set("enable", "0");
            relation.set("enabledate", rolesMap.get(relation.get("role.id")).get("startdate"));
        }

        ReportRelationServiceHelper.disableReportRelHis(relations, "3", info.getRelationEventPageKey(), info.getRelationHisPageKey(), info.getRelationHandlderName(), info.getRelationSaveSourceApp());
    }

    private DynamicObject[] getRelations(List<Long> roleIds, String pageNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter filter = new QFilter("role", "in", roleIds);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * Only an id of 0 counts as missing; an id that is already set is left as it is.
     */
    private void setFieldId(DynamicObject... dys) {
        for (DynamicObject dy : dys) {
            if (dy.getLong("id") == 0)
                dy.set("id", genWorkrolesId());
        }
    }

    private Long genWorkrolesId() {
        return ORM.create().genLongId("hbos_workroleslist");
    }

    /**
     * Reads only id and adminorg.id from the saved list entity; an id that has no stored row gets
     * no entry.
     */
    private static Map<Long, Long> getAdminOrgsById(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroleslist");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] roles = serviceHelper.query("id,adminorg.id", new QFilter[]{filter});
        return Arrays.stream(roles).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorg.id")));
    }

    private DynamicObject[] getRoleByIds(List<Long> ids, String pageNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        QFilter filter = new QFilter("id", "in", ids);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    public DynamicObject[] list2Array(List<DynamicObject> list) {
        return list.stream().toArray(DynamicObject[]::new);
    }

    /**
     * Builds an unsaved link from the old role to the new one, with creator and modifier both set
     * to the current user and both times set to now.
     */
    public static DynamicObject getModifyRecord(long oldRoleId, long newRoleId, Date startDate) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workrolesrefred");
        DynamicObject record = serviceHelper.generateEmptyDynamicObject();
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", new Date());
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", new Date());
        record.set("startdate", startDate);
        record.set("newrole", newRoleId);
        record.set("oldrole", oldRoleId);
        return record;
    }

    private void saveModifyRecords(List<DynamicObject> records) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workrolesrefred");
        serviceHelper.save(list2Array(records));
    }

    /**
     * Role id, an underscore and the start date formatted by HRDateTimeUtils.formatDate; isOverlap
     * groups its results by this key.
     */
    private String fetchGroupKey(DynamicObject roleHis) {
        return roleHis.getString("bo") + "_" + HRDateTimeUtils.formatDate(roleHis.getDate("startdate"));
    }


}
