/*
 * Moves administrative-organization change bills through their lifecycle: audit, submit,
 * submit-and-effect, unsubmit and discard. Each path first sets the bill's effect and audit status
 * fields and saves the bills, then builds or discards the linked event, change-record and
 * data-history rows. On submit, department bills moving across companies go through
 * BillHisEntityMapping objects and a cross-company move strategy, and the remaining bills go
 * through a within-company move strategy. When the events are effective at once, history is saved
 * and effected and the changes are synced to the base organization data; otherwise history is only
 * added as pending. setContext must be called before any path that reads page numbers from the
 * context.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgChangeRecordService;
import kd.hrmp.hbos.business.service.his.AdminOrgChangeService;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.business.service.his.AdminOrgRefRecordService;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.OrgMoveStrategy;
import kd.hrmp.hbos.business.service.his.impl.CrossCompanyMoveStrategy;
import kd.hrmp.hbos.business.service.his.impl.WithinCompanyMoveStrategy;
import kd.hrmp.hbos.business.service.his.model.BillHisEntityMapping;
import kd.hrmp.hbos.business.service.his.model.CrossMoveParamAggregator;
import kd.hrmp.hbos.business.service.his.utils.AdminOrgDBHelper;
import kd.hrmp.hbos.business.service.his.utils.DynamicOjectValueHelper;
import kd.hrmp.hbos.business.service.his.utils.HRAdminOrgConstants;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelReportServiceHelper;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 行政组织变动调整辅助类
 *
 */
public class AdminOrgChangeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgChangeServiceHelper.class);

    /**
     * Supplies the page entity numbers and operate options. saveBillDyList, syncOrg,
     * syncDisableOrg and updateAdminOrgStatus read it without a null check, while
     * submitAndEffectBillDyList tolerates null; it is set through setContext, not the constructor.
     */
    private AdminOrgValidContext context;

    /**
     * Carries the entity type, the bill entity number and the from-service flag; each service and
     * helper built in this class is created from it.
     */
    private OpInvocationParams opParam;

    public AdminOrgChangeServiceHelper(OpInvocationParams opParam) {
        this.opParam = opParam;
    }

    /**
     * 审核通过：按生效日期设置变动单生效状态
     *
     * @param billDyList
     */
    public void auditPassBillDyList(DynamicObject... billDyList) {

        // The clock is read once so that every bill in the call is compared against the same
        // instant.
        Date now = new Date();
        Arrays.stream(billDyList).filter(Objects::nonNull).forEach(billDy -> {

            Date effectdate = billDy.getDate("effectdate");

            // Only an effect date strictly before now counts as effective. An effect date of
            // yesterday gives "1", while a date of tomorrow or exactly now gives "0".
            String billStatus = effectdate.before(now) ? "1" : "0";

            // 变动单
            handleBillDyList(billStatus, "C", billDy);

        });

        // 保存变动单
        saveBillDyList(billDyList);

    }

    /**
     * 作废
     *
     * @param billDyList
     */
    public void discardBillDyList(DynamicObject... billDyList) {

        // 重新查询BillList
        DynamicObject[] billDyArr = AdminOrgDBHelper.query(serviceHelper -> {
            // Only the ids of the incoming bills are used; the status change and save below work
            // on freshly queried rows that hold just id and effectstatus.
            List<Long> billIdList = Arrays.stream(billDyList).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            String selectFields = "id,effectstatus";
            QFilter idFilter = new QFilter("id", "in", billIdList);
            // The returned array replaces the caller's bills for every later step of the discard.
            return serviceHelper.query(selectFields, new QFilter[]{idFilter});
        });

        // 变动单
        handleBillDyList("-1", null, billDyArr);

        // 保存变动单
        saveBillDyList(billDyArr);

        // 红记录、事件记录
        discardRedAndEvent(billDyArr);

    }

    /**
     * 撤销提交
     *
     * @param billDyList
     */
    public void unSubmitBillDyList(DynamicObject... billDyList) {

        // 变动单
        handleBillDyList("0", "G", billDyList);

        // 保存变动单
        saveBillDyList(billDyList);

        // 红记录、事件记录
        discardRedAndEvent(billDyList);

    }

    /**
     * 作废|撤销提交 对应 删除 变动日志 【变动单】 【红记录】 【事件记录】 【数据历史】
     *
     * @param billDyList
     */
    private void discardRedAndEvent(DynamicObject... billDyList) {

        // Both services share the operation parameters, so the record and event deletions act on
        // the same bill entity.
        AdminOrgEventService eventService = new AdminOrgEventService(opParam);
        AdminOrgChangeRecordService recordService = new AdminOrgChangeRecordService(opParam);

        // 删除[变动日志] [变动单] [红记录]
        List<Long> eventIdList = recordService.discardBatchRecord(billDyList);

        // 删除[红记录] [事件记录]
        eventService.discardBatchEvent(eventIdList);

        // 删除[数据历史]
        EntityHistoryFacade facade = new EntityHistoryFacade(opParam.getEntityType(), "adminorg");
        // The record service must run first because it returns the event ids that drive both the
        // event deletion and this data-history deletion.
        facade.batchDiscardDataHis(eventIdList);

    }

    /**
     * 提交
     *
     * @param billDyList
     */
    public void submitBillDyList(AdminOrgPageInfoModel adminOrgPageInfoModel, DynamicObject... billDyList) {

        // A submit marks the bill as not effective ("0") with audit status "B", saves it, and then
        // builds the pending ("0", "0") records and history.
        handleBillDyList("0", "B", billDyList);

        // 保存变动单
        saveBillDyList(billDyList);

        // 红记录、事件记录、历史
        composeRedAndEventAndHis("0", "0", adminOrgPageInfoModel, billDyList);

    }

    /**
     * 红记录、事件记录
     *
     * @param redDataStatus
     * @param eventDataStatus
     * @param adminOrgPageInfoModel
     * @param billDyList
     */
    private void composeRedAndEventAndHis(String redDataStatus, String eventDataStatus, AdminOrgPageInfoModel adminOrgPageInfoModel, DynamicObject... billDyList) {

        // The event rows are created first because the returned map, keyed by bill id, supplies
        // each bill's event to the change records and to every history model built below.
        AdminOrgEventService eventService = new AdminOrgEventService(opParam);
        AdminOrgChangeRecordService recordService = new AdminOrgChangeRecordService(opParam);

        // 事件
        Map<Long, DynamicObject> billIdAndEventIdMap = eventService.addBatchNewEvent(opParam.getBillEntityNumber(), eventDataStatus, billDyList);

        // 变动日志 +红记录
        recordService.addBatchNewRecord(redDataStatus, billIdAndEventIdMap, billDyList);

        // 历史

        String mainEntityField = "adminorg";
        // The history facade is keyed by the entity type and the adminorg main field, the same
        // pair the history helper uses.
        EntityHistoryFacade facade = new EntityHistoryFacade(opParam.getEntityType(), mainEntityField);

        // Collects one history model per bill that has no mapping, built directly from the bill
        // and its event.
        List<HistoryObjectInfoMdoel> historyOrgInfoModels = Lists.newArrayListWithExpectedSize(billDyList.length);

        // 操作辅助类
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(opParam.getEntityType(), opParam.getBillEntityNumber());
        OrgHistoryHelper historyHelper = new OrgHistoryHelper(opParam.getEntityType(), mainEntityField);

        // 变动单构造
        AdminOrgChangeService service = new AdminOrgChangeService(convertHelper, historyHelper);
        // The bills returned by the change service become the candidates for move handling; the
        // cross-company split and the within-company move list are both taken from this list.
        List<DynamicObject> orgBillListForEvent = service.judgeOrgChangeParent(adminOrgPageInfoModel, Lists.newArrayList(billDyList));
        
        // 部门跨公司调动 分开处理
        // 变动单构造 和处理逻辑
        List<DynamicObject> depCrossCompanyOrgList = service.judgeCrossCompanyDyList(adminOrgPageInfoModel, orgBillListForEvent).stream()
                .filter( billDy -> {
                    // The type id comes from adminorgtype.id and falls back to the standard type's
                    // id when that is null, so a bill is still classified when only the standard
                    // type is filled.
                    String adminTypeId = billDy.getString("adminorgtype.id");
                    if (Objects.isNull(adminTypeId)) {
                        adminTypeId = billDy.getString("adminorgtype.adminorgtypest.id");
                    }
                    // 部门类型：1040
                    return HRStringUtils.equals(adminTypeId, "1040");
                }).collect(Collectors.toList());
        // These ids are later removed from orgBillListForEvent, so a cross-company department bill
        // is never also passed to the within-company move or team strategy.
        List<Long> crossBillIds = depCrossCompanyOrgList.stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        
        // Mappings are built only for the cross-company department bills. Each one carries before
        // and after organization lists, reference records, moved statuses and an optional move
        // aggregator.
        List<BillHisEntityMapping> mappings = service.hanldeOrgStruct(adminOrgPageInfoModel, depCrossCompanyOrgList);

        // 构造所需数据
        // 维护实体 + 历史对象信息
        orgBillListForEvent = orgBillListForEvent.stream()
                .filter(dy -> !crossBillIds.contains(dy.getLong("id"))).collect(Collectors.toList());
        
        // Failures in the strategy call and the team cooperation update are logged and swallowed,
        // so history and moves still proceed. Only the first remaining bill is passed to the
        // strategy service.
        try {
            if (! CollectionUtils.isEmpty(orgBillListForEvent)) {
                // 策略分配
                handleStragyEntry(orgBillListForEvent.get(0));
            }
            // 行政组织团队成员关系变更
            notEmptyExecute(orgBillListForEvent, this::changeTeamCoopRel);
        } catch (Exception e) {
            // Only the exception's string form is logged, not its stack trace.
            LOGGER.error("handleStragyEntry is Exception.msg=" + e);
        }

        // These lists are filled per bill in the loop below; boDataHisList holds after-move
        // organizations and disableOrgList holds before-move organizations.
        List<HistoryObjectInfoMdoel> boDataHisList = Lists.newArrayListWithExpectedSize(mappings.size());
        // 停用
        List<HistoryObjectInfoMdoel> disableOrgList = Lists.newArrayListWithExpectedSize(mappings.size());
        // 移动
        List<HistoryObjectInfoMdoel> moveOrgList = Lists.newArrayListWithExpectedSize(mappings.size());
        // 停用|移动 -> 红记录
        List<DynamicObject> orgRefRecordList = Lists.newArrayListWithExpectedSize(mappings.size());
        // 跨公司
        Map<Long, String> movedAdminOrgStatusMap = Maps.newHashMapWithExpectedSize(16);
        // Filled from each mapping that yields an aggregator; consumed only by the cross-company
        // move strategy.
        List<CrossMoveParamAggregator> aggregatorList = Lists.newArrayListWithExpectedSize(16);

        Arrays.stream(billDyList).forEach( billDy -> {

            // The event is looked up by the bill id in the map returned by addBatchNewEvent.
            DynamicObject event = billIdAndEventIdMap.get(billDy.getLong("id"));

            // Mappings are matched to the bill by adminorg id, so every mapping whose source bill
            // shares this bill's organization is collected.
            List<BillHisEntityMapping> mappingsOfBill = filterByBill(mappings, billDy);

            // 没有停用
            if (CollectionUtils.isEmpty(mappingsOfBill)) {
                // A bill without mappings gets one history model from the bill itself, using its
                // effectdate as the effective date.
                HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(event, billDy, "effectdate");
                historyOrgInfoModels.add(model);
            } else {
                // The left list, from the mappings' after organizations, goes to business-object
                // history; the right list, from the before organizations, goes to the disable
                // list.
                Pair<List<HistoryObjectInfoMdoel>, List<HistoryObjectInfoMdoel>> pair = convertMappingList(mappingsOfBill, event, "effectdate");
                boDataHisList.addAll(pair.getLeft());
                disableOrgList.addAll(pair.getRight());
                moveOrgList.addAll(
                        mappingsOfBill.stream().map( mapping -> mapping.convetToMoveHistoryObjectInfoMdoel(event, "effectdate")).flatMap(Collection::stream).collect(Collectors.toList()));
            }

            // For a bill with no mappings this loop does nothing.
            mappingsOfBill.stream().forEach( m -> {
                orgRefRecordList.addAll(m.getOrgRefRecords());
                m.buildCrossMoveParamAggregator().ifPresent( aggregatorList::add);
                // putAll lets a later mapping overwrite the status of an organization id that an
                // earlier mapping already set.
                movedAdminOrgStatusMap.putAll(m.getMovedAdminOrgStatus());
            });
        });

        // Each remaining bill becomes one within-company move request: its organization as the
        // source, the bill's parent as the new parent, and the bill's effect date.
        List<OrgMoveParamModel> withinCompanyMove = orgBillListForEvent.stream().map( dy -> {
            OrgMoveParamModel paramModel = new OrgMoveParamModel();
            paramModel.setSourceId(dy.getLong("adminorg.id"));
            paramModel.setDestParentId(dy.getLong("parent.id"));
            paramModel.setEffectDate(dy.getDate("effectdate"));
            return paramModel;
        })
        .collect(Collectors.toList());

        // 跨公司移动的红记录单独保存
        notEmptyExecute(orgRefRecordList, coll -> {
            // 保存引用记录
            AdminOrgRefRecordService refService = new AdminOrgRefRecordService();
            // Reference records are saved before the cross-company move runs. The move is guarded
            // by orgRefRecordList being non-empty, not by aggregatorList.
            refService.saveRefRecord(coll.toArray(new DynamicObject[0]));
            // 执行跨公司组织移动
            OrgMoveStrategy move = new CrossCompanyMoveStrategy(aggregatorList, adminOrgPageInfoModel.getWorkRolesPageInfoModel(),
                    adminOrgPageInfoModel.getPositionPageInfoModel());
            move.moveOrg();
        });

        // The consumer ignores its argument and uses the captured withinCompanyMove list, which is
        // the same list.
        notEmptyExecute(withinCompanyMove, coll -> {
            OrgMoveStrategy move = new WithinCompanyMoveStrategy(withinCompanyMove, adminOrgPageInfoModel.getWorkRolesPageInfoModel());
            move.moveOrg();
        });

        // Status "1" arrives only from handleEffecting; submit and handleToBeEffected pass "0" and
        // take the pending branch.
        if (HRStringUtils.equals(eventDataStatus, "1")) {

            // Effective branch order: bill history, then after-organization history, then disable
            // sync before the disabled organizations' history, then move history changes, and
            // finally the sync of after-move organizations.
            notEmptyExecute(historyOrgInfoModels, facade::batchSaveAndEffectDataHis);

            notEmptyExecute(boDataHisList, facade::batchSaveAndEffectBoDataHis);
            
            // The disable operation on the base organizations runs before their history rows are
            // saved and effected on the next step.
            notEmptyExecute(disableOrgList, this::syncDisableOrg);
            
            notEmptyExecute(disableOrgList, facade::batchSaveAndEffectDataHis);
            
            // Move history is changed through the modify path rather than added, and only in the
            // effective branch.
            notEmptyExecute(moveOrgList, facade::batchModifyAndEffectBoDataHis);
            
            // Runs last, after all history writes, and syncs the after-move organizations into
            // base organization data in a new transaction.
            notEmptyExecute(boDataHisList, this::syncOrg);
        } else {

            // The pending branch only adds history rows; no organization sync runs, and
            // moveOrgList is not used.
            notEmptyExecute(historyOrgInfoModels, facade::batchAddNewDataHis);

            notEmptyExecute(boDataHisList, facade::batchAddNewBoDataHis);

            notEmptyExecute(disableOrgList, facade::batchAddNewDataHis);

        }

        // 跨公司移动修改组织状态
        updateAdminOrgStatus(movedAdminOrgStatusMap);
    }

    /**
     * 跨公司移动修改组织状态
     *
     * @param movedAdminOrgStatusMap
     */
    private void updateAdminOrgStatus(Map<Long, String> movedAdminOrgStatusMap) {
        // An empty map returns before the context is read, so submits without cross-company moves
        // do not need page numbers for this step.
        if (CollectionUtils.isEmpty(movedAdminOrgStatusMap)) {
            return;
        }
        String pageAdminorgNumber = context.getAdminOrgPageInfoModel().getAdminOrgPageNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageAdminorgNumber);
        QFilter idQFilter = new QFilter("id", "in", movedAdminOrgStatusMap.keySet());
        // Only id and status are loaded. A status is overwritten only when the map holds a
        // non-empty value for that id, but every queried row is written back by update.
        DynamicObject[] adminOrgArr = serviceHelper.query("id,status", new QFilter[] { idQFilter });
        if (Objects.nonNull(adminOrgArr)) {
            for (DynamicObject dy : adminOrgArr) {
                String status = movedAdminOrgStatusMap.get(dy.getLong("id"));
                if (!HRStringUtils.isEmpty(status)) {
                    dy.set("status", status);
                }
            }
            serviceHelper.update(adminOrgArr);
        }
    }

    /**
     * 生成行政组织 对象
     *
     * @param serviceHelper
     * @param fieldsList
     * @param billFieldsList
     * @param orgBill
     * @return
     */
    private DynamicObject generateAdminOrgDyn(HRBaseServiceHelper serviceHelper, List<String> fieldsList, List<String> billFieldsList, DynamicObject orgBill) {
        // The empty object belongs to the organization page entity. Only fields named on both
        // pages are copied: with organization fields [name, number, effdt] and bill fields [name,
        // number, effectdate], only name and number are copied.
        DynamicObject orgDyn = serviceHelper.generateEmptyDynamicObject();
        fieldsList.forEach( fieldName -> {
            if (billFieldsList.contains(fieldName)) {
                orgDyn.set(fieldName, orgBill.get(fieldName));
            }
        });
        // The bill's own id is replaced with the referenced organization id, so the object stands
        // for the organization rather than the bill.
        orgDyn.set("id", HistoryEntityUtils.getDynamicObjectFieldId(orgBill, "adminorg"));

        return orgDyn;
    }

    /**
     * 行政组织停用同步至行政组织
     *
     * @param coll
     */
    private void syncDisableOrg(List<HistoryObjectInfoMdoel> coll) {

        // Both field lists are read once here and reused for every model in the batch.
        String pageAdminorgNumber = context.getAdminOrgPageInfoModel().getAdminOrgPageNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageAdminorgNumber);

        // 行政组织页面字段
        List<String> orgFieldsList = HistoryEntityUtils.getFieldsNameList(pageAdminorgNumber);
        // 变动单页面字段
        List<String> billFieldsList = HistoryEntityUtils.getFieldsNameList(context.getAdminOrgPageInfoModel().getAdminOrgchangeBillPageNumber());
        // [团队事件 - 行政组织对象]
        List<Map<Long, DynamicObject>> orgTeamList = Lists.newArrayListWithExpectedSize(coll.size());

        // The first map adds one team-sync entry per model, keyed by event id, as a side effect;
        // the second map turns the bill into an organization object for the disable operation.
        DynamicObject[] adminOrgObjs = coll.stream().map(model -> {
            Map<Long, DynamicObject> orgTeamMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObject orgBill = model.getModifiedDynObj();
            // 事件
            DynamicObject eventDyn = model.getEventDynObj();

            DynamicObject orgDyn = generateAdminOrgDyn(serviceHelper, orgFieldsList, billFieldsList, orgBill);
            // effdt takes the bill's effectdate, and "effdt" is the date field name given to the
            // team sync.
            orgDyn.set("effdt", model.getModifiedDynObj().get("effectdate"));
            orgTeamMap.put(eventDyn.getLong("id"), orgDyn);
            orgTeamList.add(orgTeamMap);

            return model.getModifiedDynObj();
        }).map(dy -> {
            DynamicObject adminorgDy = serviceHelper.generateEmptyDynamicObject();
            // After the generic copy, id, type and parent are set again, so they always come from
            // the bill's organization id and its own type and parent values.
            HRDynamicObjectUtils.copy(dy, adminorgDy);
            adminorgDy.set("id", DynamicOjectValueHelper.getIDValue(dy, "adminorg"));
            adminorgDy.set("adminorgtype", dy.get("adminorgtype"));
            adminorgDy.set("parent", dy.get("parent"));
            return adminorgDy;
        }).toArray(DynamicObject[]::new);

        // 同步团队事件
        orgTeamList.forEach( orgTeamMap -> OrgTeamSynFacade.updateOrgTeam(HBOSAdminOrgConstants.ORGTEAM_TEAMTYPE_ADMINORG, HBOSAdminOrgConstants.ORGTEAM_ORGTYPE_NORMAL, orgTeamMap, "effdt"));

        // Disabling is a two-step call: the before step returns a result model whose record log
        // ids must be passed to the begin step.
        AdminOrgOperationResultModel resultModel = AdminorgOperateService.getInstance().beforeExecuteOperationTransaction(adminOrgObjs,"disable");
        AdminorgOperateService.getInstance().beginOperationTransaction(adminOrgObjs,"disable",resultModel.getRecLogIdList());
    }

    /**
     * 生效执行变动时手动调用同步接口，和停用类似
     *
     * @param coll
     */
    private void syncOrg(List<HistoryObjectInfoMdoel> coll) {

        // Same preparation as syncDisableOrg, but the team entries are added as new, and the
        // organizations are ordered parent-first before syncing.
        String pageAdminorgNumber = context.getAdminOrgPageInfoModel().getAdminOrgPageNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageAdminorgNumber);

        // 行政组织页面字段
        List<String> orgFieldsList = HistoryEntityUtils.getFieldsNameList(pageAdminorgNumber);
        // 变动单页面字段
        List<String> billFieldsList = HistoryEntityUtils.getFieldsNameList(context.getAdminOrgPageInfoModel().getAdminOrgchangeBillPageNumber());
        // [团队事件 - 行政组织对象]
        List<Map<Long, DynamicObject>> orgteamList = Lists.newArrayListWithExpectedSize(coll.size());
        // [行政组织 - 父部门]
        Map<Long, Long> orgAndParentOrgMap = Maps.newLinkedHashMapWithExpectedSize(coll.size());

        List<DynamicObject> orgList = coll.stream().map( model -> {

            Map<Long, DynamicObject> orgTeamMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObject orgBill = model.getModifiedDynObj();
            // 事件
            DynamicObject eventDyn = model.getEventDynObj();

            DynamicObject orgDyn = generateAdminOrgDyn(serviceHelper, orgFieldsList, billFieldsList, orgBill);
            orgDyn.set("effdt", model.getModifiedDynObj().get("effectdate"));
            orgTeamMap.put(eventDyn.getLong("id"), orgDyn);
            orgteamList.add(orgTeamMap);
            return model.getModifiedDynObj();

        }).map(dy -> {
            DynamicObject adminorgDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dy, adminorgDy);
            adminorgDy.set("id", DynamicOjectValueHelper.getIDValue(dy, "adminorg"));
            adminorgDy.set("adminorgtype", dy.get("adminorgtype"));
            // The parent is read as a DynamicObject here, while syncDisableOrg copies the raw
            // value.
            adminorgDy.set("parent", dy.getDynamicObject("parent"));

            // Maps each organization id to its parent id; the linked map keeps the batch order for
            // later root detection.
            orgAndParentOrgMap.put(DynamicOjectValueHelper.getIDValue(dy, "adminorg")
                    , DynamicOjectValueHelper.getIDValue(dy, "parent"));
            return adminorgDy;
        }).collect(Collectors.toList());

        // 同步团队事件
        orgteamList.forEach( orgTeamMap -> OrgTeamSynFacade.addNewOrgTeam(HBOSAdminOrgConstants.ORGTEAM_TEAMTYPE_ADMINORG, HBOSAdminOrgConstants.ORGTEAM_ORGTYPE_NORMAL, orgTeamMap, "effdt"));

        // 父部门，确定变动目录树的顶层
        Set<Long> rootSet = Sets.difference(Sets.newHashSet(orgAndParentOrgMap.values()), orgAndParentOrgMap.keySet())
                .copyInto(Sets.newHashSetWithExpectedSize(16));

        // 按树从上到下排序，上级组织优先同步
        List<DynamicObject> sortedList = Lists.newArrayListWithExpectedSize(orgList.size());

        // 遍历树
        rootSet.stream().forEach( rootId -> makeTree(orgList, rootId, sortedList));
        // Roots are parent ids that are not themselves organizations in this batch. With A under P
        // and B under A, the parents {P, A} minus the keys {A, B} leave {P}; makeTree(P) adds A,
        // then B, so A syncs before B.
        DynamicObject[] orgArr = sortedList.stream().toArray(DynamicObject[]::new);

        // The sync runs in its own new transaction; the first failed result marks it for rollback
        // and throws, which stops the remaining results from being checked.
        try (TXHandle handle = TX.requiresNew()) {
            List<OrgParam> syncResultList = AdminOrgSyncBusinessHelper.addNewOrgUnit(orgArr);
            syncResultList.forEach( syncResult -> {
                if (!syncResult.isSuccess()) {
                    LOGGER.warn(syncResult.getMsg());
                    handle.markRollback();
                    throw new KDBizException(ResManager.loadKDString("行政组织同步到“系统云-基础服务-行政组织”失败，原因",
                            "AdminOrgChangeServiceHelper_0", "hrmp-hbos-business") + syncResult.getMsg());
                }
            });
        }
    }

    /**
     * 递归生成树
     *
     * @param dyList
     * @param rootId
     * @param sortedList
     */
    private void makeTree(List<DynamicObject> dyList, Long rootId, List<DynamicObject> sortedList) {
        // Children are matched by parent.id against rootId, and each level is appended before any
        // deeper level, giving a breadth-by-branch order.
        List<DynamicObject> childrenList = dyList.stream().filter(dy -> Objects.equals(dy.getLong("parent.id"), rootId)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(childrenList)) {
            return;
        }

        sortedList.addAll(childrenList);

        // 后继
        List<DynamicObject> successorList = dyList.stream().filter(dy -> !Objects.equals(dy.getLong("parent.id"), rootId)).collect(Collectors.toList());
        // Each recursion gets only the objects not under the current root, so the list shrinks at
        // every level and the walk ends once nothing is left.
        if (CollectionUtils.isEmpty(successorList)) {
            return;
        }

        // The child ids are organization ids (set from adminorg), so they match the parent.id
        // values at the next level.
        childrenList.forEach( child -> makeTree(successorList, child.getLong("id"), sortedList));
    }

    /**
     * 非空 执行
     *
     * @param coll
     * @param consumer
     * @param <T>
     */
    private <T> void notEmptyExecute(List<T> coll, Consumer<List<T>> consumer) {

        // Every batch call in this class goes through this guard, so consumers never run on an
        // empty list.
        if (!CollectionUtils.isEmpty(coll)) {
            consumer.accept(coll);
        }
    }

    /**
     * 构造 停用对象
     *
     * @param mappingsOfBill
     * @param event
     * @param prepareEffectDateFieldName
     * @return
     */
    private Pair<List<HistoryObjectInfoMdoel>, List<HistoryObjectInfoMdoel>> convertMappingList(List<BillHisEntityMapping> mappingsOfBill, DynamicObject event, String prepareEffectDateFieldName) {

        // The pairs of all mappings are concatenated in mapping order into one after list and one
        // before list.
        List<HistoryObjectInfoMdoel> boDataHisList = Lists.newArrayListWithExpectedSize(mappingsOfBill.size());
        List<HistoryObjectInfoMdoel> disableOrgList = Lists.newArrayListWithExpectedSize(mappingsOfBill.size());

        mappingsOfBill.stream().forEach( mapping -> {
            Pair<List<HistoryObjectInfoMdoel>, List<HistoryObjectInfoMdoel>> pair = convertMapping(mapping, event, prepareEffectDateFieldName);
            boDataHisList.addAll(pair.getLeft());
            disableOrgList.addAll(pair.getRight());
        });

        return Pair.of(boDataHisList, disableOrgList);
    }

    /**
     * 构造 单个HistoryObjectInfoModel
     *
     * @param mapping
     * @param event
     * @param prepareEffectDateFieldName
     * @return
     */
    private Pair<List<HistoryObjectInfoMdoel>, List<HistoryObjectInfoMdoel>> convertMapping(BillHisEntityMapping mapping, DynamicObject event, String prepareEffectDateFieldName) {

        // Every after organization gets its own history model that shares the same event and
        // effective-date field name.
        List<HistoryObjectInfoMdoel> boDataHisList = mapping.getAfterBillOfOrgList().stream()
                .map(dy -> new HistoryObjectInfoMdoel(event, dy, prepareEffectDateFieldName)).collect(Collectors.toList());

        // Before organizations become the disable list, again with one model each.
        List<HistoryObjectInfoMdoel> disableOrgList = mapping.getBeforeBillOfOrgList().stream()
                .map(dy -> new HistoryObjectInfoMdoel(event, dy, prepareEffectDateFieldName)).collect(Collectors.toList());

        return Pair.of(boDataHisList, disableOrgList);
    }

    /**
     * 按照变动单匹配停用对象
     *
     * @param mappings
     * @param billDy
     * @return
     */
    private List<BillHisEntityMapping> filterByBill(List<BillHisEntityMapping> mappings, DynamicObject billDy) {
        // Returns an empty list when no mapping shares the bill's organization id.
        return mappings.stream()
                .filter( m -> Objects.equals(billDy.getLong("adminorg.id"), m.getBillDy().getLong("adminorg.id")))
                .collect(Collectors.toList());
    }

    /**
     * 提交并生效
     *
     * @param billDyList
     */
    public void submitAndEffectBillDyList(AdminOrgPageInfoModel adminOrgPageInfoModel, DynamicObject... billDyList) {

        // The context is optional here; an operate option of "0" for BILL_NOTHING_CHANGE ends the
        // call before any bill is touched.
        Optional<String> billChangeFlag = Optional.ofNullable(context)
                .map(validatorContext -> validatorContext.getOperateOptionMapValue(HRAdminOrgConstants.BILL_NOTHING_CHANGE));
        if (HRStringUtils.equals("0", billChangeFlag.orElse(null))) {
            LOGGER.info("import nothing had changed.");
            return;
        }

        Date now = new Date();
        String scheduleEffect = "scheduleEffect";
        String effecting = "effecting";

        // A group is missing from the map when no bill falls into it, so get returns null; both
        // handlers return early on null.
        Map<String, List<DynamicObject>> effectDateGroupMap = Arrays.stream(billDyList).collect(
                Collectors.groupingBy( billDy -> {
                    Date effectDate = billDy.getDate("effectdate");
                    // A past effect date puts the bill in the effecting group, which sets effect
                    // status "1"; now or a later date puts it in the scheduled group with "0".
                    if (effectDate.before(now)) {
                        return effecting;
                    }
                    return scheduleEffect;
                }));

        // 待生效
        handleToBeEffected(effectDateGroupMap.get(scheduleEffect), adminOrgPageInfoModel);

        // 生效中
        handleEffecting(effectDateGroupMap.get(effecting), adminOrgPageInfoModel);

    }

    /**
     * 处理团队事件策略
     *
     * @param billDy
     */
    public static void handleStragyEntry(DynamicObject billDy) {
        // The bill's organization and parent ids are sent to the remote hbss service in a single
        // call.
        Long orgteamId = billDy.getLong("adminorg.id");
        Long parentId = billDy.getLong("parent.id");
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "handleAdminOrgStrategyEntry", new Object[] { orgteamId, parentId });
    }

    /**
     * 处理跨公司团队事件策略
     *
     * @param orgChangeMaps
     */
    @SuppressWarnings("unused")
	private void handleCrossStragyEntry(List<Map<Long, Long>> orgChangeMaps) {
        // The whole list of organization-change maps is sent to the remote service in one call.
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "handleAdminOrgCrossStrategyEntry", new Object[]{orgChangeMaps});
    }
    
    /**
     * 组织移动调整团队成员关系
     * @param billList
     */
    void changeTeamCoopRel(List<DynamicObject> billList){
    	// Builds one team cooperation record per bill, linking the organization to its parent's
    	// team and marking the record enabled.
    	DynamicObjectCollection collect = new DynamicObjectCollection();
    	billList.forEach(billDyn->{
    		DynamicObject dyc = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_teamcooprel"));
    		dyc.set("org", TeamCoopRelReportServiceHelper.genDycObject("hbss_adminorg", billDyn.get("adminorg_id")));
    		dyc.set("cooporgteamid", TeamCoopRelReportServiceHelper.genDycObject("hbss_orgteam", billDyn.get("parent.id")));
    		dyc.set("enable", "1");
    		collect.add(dyc);
    	});
    	// All records are passed in one call for the cooperation relation entity and the
    	// organization entity.
    	TeamCoopRelReportServiceHelper.changeReportTeamCoopRel("hbos_teamcooprel", "hbss_adminorg", collect.toArray(new DynamicObject[0]));
    }

    /**
     * 生效中 变动单：1生效
     *
     * @param billDyList
     */
    private void handleEffecting(List<DynamicObject> billDyList, AdminOrgPageInfoModel adminOrgPageInfoModel) {
        // Null means no bill had a past effect date.
        if (Objects.isNull(billDyList)) {
            return;
        }

        // Effective bills get effect status "1" and audit "C", are saved, and then get effective
        // records and history ("1", "1").
        DynamicObject[] billDyArr = billDyList.toArray(new DynamicObject[0]);

        // 变动单
        handleBillDyList("1", "C", billDyArr);

        // 保存变动单
        saveBillDyList(billDyArr);

        //红记录、事件记录 生效1
        composeRedAndEventAndHis("1", "1", adminOrgPageInfoModel, billDyArr);
    }

    /**
     * 待生效 变动单：0未生效
     *
     * @param billDyList
     */
    private void handleToBeEffected(List<DynamicObject> billDyList, AdminOrgPageInfoModel adminOrgPageInfoModel) {
        if (Objects.isNull(billDyList)) {
            return;
        }

        // Scheduled bills get audit "C" like effective ones, unlike a plain submit's "B", but keep
        // effect status "0" and pending records.
        DynamicObject[] billDyArr = billDyList.toArray(new DynamicObject[0]);

        // 变动单
        handleBillDyList("0", "C", billDyArr);

        // 保存变动单
        saveBillDyList(billDyArr);

        //红记录、事件记录 待生效0
        composeRedAndEventAndHis("0", "0", adminOrgPageInfoModel, billDyArr);

    }

    /**
     * 设置[变动单]状态
     *
     * @param billStatus
     * @param auditStatus
     * @param billDyList
     */
    private void handleBillDyList(String billStatus, String auditStatus, DynamicObject... billDyList) {

        // An empty or null status leaves that field unchanged; discard passes null for audit, so
        // only effectstatus changes there.
        Arrays.stream(billDyList).forEach( billDy -> {
            if (!HRStringUtils.isEmpty(billStatus)) {
                // 生效状态
                billDy.set("effectstatus", billStatus);
            }
            if (!HRStringUtils.isEmpty(auditStatus)) {
                billDy.set("auditstatus", auditStatus);
            }
        });

    }

    /**
     * 保存[变动单]
     *
     * @param billDyList
     */
    private void saveBillDyList(DynamicObject... billDyList) {
        // Calls from a service return here, so the status changes stay only on the passed objects
        // and nothing is saved in this method.
        if (opParam.isFromService()) {
            return;
        }
        String pageOrgchangebillNumber = context.getAdminOrgPageInfoModel().getAdminOrgchangeBillPageNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageOrgchangebillNumber);
        // The bills are saved through the change-bill page entity named in the context.
        serviceHelper.save(billDyList);

    }

    /**
     * Must be called before submit, audit, discard or unsubmit whenever saving or syncing reads
     * page numbers from the context.
     */
    public void setContext(AdminOrgValidContext context) {

        this.context = context;
    }

}
