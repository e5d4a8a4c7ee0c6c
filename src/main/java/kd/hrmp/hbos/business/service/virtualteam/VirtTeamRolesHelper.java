/*
 * Keeps virtual-team role records and their history in step with the work-role list entity
 * "hbos_workroleslist". Creation builds one leader role and one member role per team, saves them
 * with events through a SingleEntityHistoryFacade configured by getVirtteamRoleModel, syncs duty
 * work roles, then turns the roles into work-role records with createWorkRole and saves their
 * history. Enable, discard, disable and delete move roles between the enable states "0"
 * (disabled), "1" (enabled) and "2" (pending), pairing each changed role with an event from
 * genEventObj. Parent changes re-point a team's leader role and its work role, and two export
 * helpers shape rows and headers.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.common.constants.virtualteam.VirtTeamDefValueConstants;
import kd.hrmp.hbos.common.constants.virtualteam.VirtTeamRoleConstants;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.business.service.virtualteam.util.HRDyObjectUtils;

/**
 * Holds no instance state. batchEnable, batchDiscard and batchDelete are instance methods, so they
 * need an instance even though they read no fields. Every other method is static.
 */
public class VirtTeamRolesHelper {
    /**
     * Shared logger. It records parse failures in getCurrentDate and any exception that is
     * rethrown from the transactional and parent-change methods.
     */
    private static Log logger = LogFactory.getLog(VirtTeamRolesHelper.class);

    /**
     * Disables every enabled or pending role of the given teams. Each role is set to "0" and
     * paired with a "5" event, and the batch is saved through the history facade. The work-role
     * rows for those roles that are still enabled or pending are then loaded and saved with
     * operation "6". sourceApp is not read.
     */
    public static void disableVirtteamRoles(DynamicObject[] virtteams, VirtTeamInfoModel model, String sourceApp) {
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        List<Long> disVirtTeamIds = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject virtteam : virtteams) {
            disVirtTeamIds.add(virtteam.getLong("id"));
        }
        QFilter virtteamQFilter = new QFilter("virtteamid", QCP.in, disVirtTeamIds);
        // This filter is applied twice: once to the role entity and again to the work-role list at
        // the later load. Both entities use the same "enable" codes, so one filter selects the
        // enabled and pending rows of each.
        QFilter enableQfilter = new QFilter("enable", QCP.in, new String[]{"1", "2"});

        DynamicObject[] roleDys = roleHelper.loadDynamicObjectArray(new QFilter[]{virtteamQFilter, enableQfilter});

        SingleEntityHistoryFacade historyFacade = new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(model), "id");

        ArrayList<HistoryObjectInfoMdoel> modelList = Lists.newArrayListWithExpectedSize(roleDys.length);
        Date currentDate = new Date();
        List<Long> roleIdList = Lists.newArrayListWithExpectedSize(roleDys.length);
        for (DynamicObject role : roleDys) {
            // The flag is changed before the event and history model are built. This way the role
            // object passed to the facade already carries the disabled state.
            role.set("enable", "0");
            DynamicObject eventDyObj = genEventObj(role, currentDate, "5", model);
            HistoryObjectInfoMdoel modelDutyModel = new HistoryObjectInfoMdoel(eventDyObj, role, "startdate");
            modelList.add(modelDutyModel);
            roleIdList.add(role.getLong("id"));
        }
        historyFacade.batchSaveAndEffectDataHis(modelList);
        HRBaseServiceHelper workRolesListHelper = new HRBaseServiceHelper("hbos_workroleslist");
        // Work rows are matched through their "position" reference, which holds the virtual team
        // role id. This is the same link that createWorkRole sets up.
        QFilter idFilter = new QFilter("position", QCP.in, roleIdList);
        DynamicObject[] workRoles = workRolesListHelper.loadDynamicObjectArray(new QFilter[]{idFilter, enableQfilter});
        saveWorkRolesHisOrThrow("6", workRoles);

    }

    /**
     * 为虚拟团队新增负责人角色和成员角色，并同步岗位定义表
     */
    public static void addDutyerAndMemberRoles(List<Long> virtteamIdList, VirtTeamInfoModel model, String sourceApp) {
        // One timestamp is shared by all events of this call, so every new role's event records
        // the same operate date.
        Date currentDate = new Date();
        HRBaseServiceHelper roleTypeHelper = new HRBaseServiceHelper("hbss_roletype");
        // Both role types are resolved before anything is built. A missing number throws
        // KDBizException before any record is created or saved.
        DynamicObject dutyRoleType = roleTypeHelper.queryOne("id", new QFilter[]{new QFilter("number", QCP.equals, "1010_S")});
        if (null == dutyRoleType) {
            throw new KDBizException(ResManager.loadKDString("找不到1010_S的角色类型", "VirtteamRolesHelper_5", "hrmp-hbos-business", new Object[0]));
        }
        DynamicObject memberRoleType = roleTypeHelper.queryOne("id", new QFilter[]{new QFilter("number", QCP.equals, "1020_S")});
        if (null == memberRoleType) {
            throw new KDBizException(ResManager.loadKDString("找不到1020_S的角色类型", "VirtteamRolesHelper_6", "hrmp-hbos-business", new Object[0]));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getVirtTeamBasePage());
        QFilter qFilter = new QFilter("id", QCP.in, virtteamIdList);
        // Only ids that exist are loaded. The later arrays and loop are sized by
        // virtteamBases.length; virtteamIdList.size() only serves as a capacity hint.
        DynamicObject[] virtteamBases = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        List<Long> virtteamBaseIdList = Lists.newArrayListWithExpectedSize(virtteamBases.length);
        for (DynamicObject virtteamBase : virtteamBases) {
            virtteamBaseIdList.add(virtteamBase.getLong("id"));
        }
        HRBaseServiceHelper virtteamStructHelper = new HRBaseServiceHelper(model.getVirtTeamStructPage());
        QFilter idQFilter = new QFilter("virtteam", QCP.in, virtteamBaseIdList);
        DynamicObject[] virtteamStructs = virtteamStructHelper.query("parent,virtteam", new QFilter[]{idQFilter});
        List<Long> parentVirtteamBaseIdList = Lists.newArrayListWithExpectedSize(virtteamBases.length);
        Map<Long, Long> toParentMap = Maps.newHashMapWithExpectedSize(virtteamStructs.length);
        for (DynamicObject virtteamStruct : virtteamStructs) {
            // Only teams with a parent get a map entry. For a team without one, toParentMap has no
            // key, and setDutyRole leaves its parentid unset.
            if (virtteamStruct.getDynamicObject("parent") != null) {
                parentVirtteamBaseIdList.add(virtteamStruct.getLong("parent.id"));
                toParentMap.put(virtteamStruct.getLong("virtteam.id"), virtteamStruct.getLong("parent.id"));
            }
        }
        QFilter virtteamQfilter = new QFilter("virtteamid", QCP.in, parentVirtteamBaseIdList);
        QFilter isdutypersQfilter = new QFilter("isdutypers", QCP.equals, true);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        // Loads the leader roles of the parent teams so each new leader role can point at its
        // parent team's leader.
        DynamicObject[] parentRoles = roleHelper.loadDynamicObjectArray(new QFilter[]{virtteamQfilter, isdutypersQfilter});
        Map<Long, DynamicObject> roleMap = Maps.newHashMapWithExpectedSize(parentRoles.length);
        for (DynamicObject parentRole : parentRoles) {
            // The map is keyed by team id. If a parent team has several leader roles, the last one
            // loaded wins.
            roleMap.put(parentRole.getLong("virtteamid.id"), parentRole);
        }
        ArrayList<HistoryObjectInfoMdoel> newModelList = Lists.newArrayListWithExpectedSize(virtteamIdList.size() * 2);
        // Team k uses slot 2k for its leader role and slot 2k+1 for its member role. For example,
        // three teams fill six slots, and team 1 uses slots 2 and 3. Because each leader precedes
        // its member, createWorkRole can find the member's parent among earlier entries before
        // either is saved.
        DynamicObject[] dyArray = new DynamicObject[virtteamBases.length * 2];
        //事件id -> 角色
        Map<Long, DynamicObject> dynamicObjectMap = Maps.newHashMapWithExpectedSize(virtteamIdList.size() * 2);
        // i advances by two, and i / 2 picks the team. For example, i = 0 gives team 0 and i = 2
        // gives team 1.
        for (int i = 0; i < virtteamBases.length * 2; i += 2) {
            DynamicObject dutyRole = new DynamicObject(MetadataServiceHelper.getDataEntityType(model.getVirtTeamRolesPage()));
            setDutyRole(dutyRole, virtteamBases[i / 2], model, dutyRoleType, toParentMap, roleMap);

            DynamicObject dutyEventDyObj = genEventObj(dutyRole, currentDate, "2", model);
            // The event id keys the role so that addNewDutyWorkRoles can tie each new duty work
            // role to its creation event.
            dynamicObjectMap.put(dutyEventDyObj.getLong("id"), dutyRole);
            HistoryObjectInfoMdoel modelDutyModel = new HistoryObjectInfoMdoel(dutyEventDyObj, dutyRole, "startdate");
            newModelList.add(modelDutyModel);
            dyArray[i] = dutyRole;

            DynamicObject memberRole = new DynamicObject(MetadataServiceHelper.getDataEntityType(model.getVirtTeamRolesPage()));
            // The member role takes the leader role just built as its parentid. This nests the
            // member under the leader of the same team.
            setMemberRole(memberRole, virtteamBases[i / 2], model, memberRoleType, dutyRole);

            DynamicObject memberEventDyObj = genEventObj(memberRole, currentDate, "2", model);
            HistoryObjectInfoMdoel memberDutyModel = new HistoryObjectInfoMdoel(memberEventDyObj, memberRole, "startdate");
            dynamicObjectMap.put(memberEventDyObj.getLong("id"), memberRole);
            newModelList.add(memberDutyModel);
            dyArray[i + 1] = memberRole;
        }
        SingleEntityHistoryFacade historyFacade = new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(model), "id");
        // New roles and their events are saved before the duty work roles and work-role list are
        // synced. The later steps then reference role ids that already have history.
        historyFacade.batchSaveAndEffectBoDataHis(newModelList);
        DutyWorkRolesSynFacade.addNewDutyWorkRoles(VirtTeamRoleConstants.TEAM_TYPE_ID, VirtTeamRoleConstants.ORG_TYPE_ID, dynamicObjectMap, "startdate");
        /**
         * 同步下岗位定义表
         */
        DynamicObject[] newWorkRoles = VirtTeamRolesHelper.createWorkRole(dyArray, model);
        saveWorkRolesHisOrThrow("2", newWorkRoles);
    }

    /**
     * Turns an unsuccessful OperationResult into a KDBizException carrying its message. Inside the
     * transactional methods this triggers the rollback path. The varargs form lets
     * changeVirtteamRoleParent pass a single record.
     */
    private static void saveWorkRolesHisOrThrow(String opType, DynamicObject... workRoles) {
        OperationResult saveWorkRolesHisOpResult = WorkRoleServiceHelper.saveWorkRolesHis(opType, workRoles);
        if (!saveWorkRolesHisOpResult.isSuccess()) {
            throw new KDBizException(saveWorkRolesHisOpResult.getMessage());
        }
    }

    /**
     * Fills a fresh leader role. It gets a new ORM id, a "role" number from NumberGenerater, a
     * localized leader name, enable "1", issyspreset "1", isdutypers "1" and index "0". When the
     * parent team's leader is known, that leader becomes parentid.
     */
    private static void setDutyRole(DynamicObject dutyrole, DynamicObject virtteam, VirtTeamInfoModel model, DynamicObject roleType, Map<Long, Long> toParentMap, Map<Long, DynamicObject> roleMap) {
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        dutyrole.set("id", genPkId(model.getVirtTeamRolesPage()));
        dutyrole.set("number", NumberGenerater.getInstance().generaterNextNumber(now, "role"));
        LocaleString leaderLocale = new LocaleString();
        // Builds the name with one entry per enabled language. Each entry is the prompt word for
        // that language's code, so the name resolves in every enabled language.
        List<EnabledLang> enabledLangList = ServiceFactory.getService(IInteService.class).getEnabledLang();
        String systemType = "hrmp-hbos-business";
        for (EnabledLang enabledLang : enabledLangList) {
            String promptWord = PromptWordCacheNew.getPromptWord("团队负责人", "VirtteamRolesHelper_7", Lang.from(enabledLang.getNumber()), systemType, new Object[0]);
            leaderLocale.setItem(enabledLang.getNumber(), promptWord);
        }
        dutyrole.set("name", leaderLocale);
        dutyrole.set("status", "C");
        dutyrole.set("creator", userId);
        dutyrole.set("modifier", userId);
        dutyrole.set("enable", "1");
        dutyrole.set("createtime", now);
        dutyrole.set("modifytime", now);
        dutyrole.set("issyspreset", "1");
        dutyrole.set("virtteamid", virtteam);
        dutyrole.set("rolestypeid", roleType);
        dutyrole.set("isdutypers", "1");
        if (toParentMap.get(virtteam.getLong("id")) != null) {
            Long parentVirtteamId = toParentMap.get(virtteam.getLong("id"));
            // If the team has a parent but roleMap holds no leader for it, the lookup returns null
            // and parentid is set to null.
            dutyrole.set("parentid", roleMap.get(parentVirtteamId));
        }
        dutyrole.set("index", "0");
        // startdate is today's date with no time of day, while createtime and modifytime keep the
        // full timestamp from now.
        dutyrole.set("startdate", getCurrentDate());

    }

    /**
     * Mirrors setDutyRole for the member role, with three differences: isdutypers is "0", index is
     * "1", and parentid is always the given leader role.
     */
    private static void setMemberRole(DynamicObject memberRole, DynamicObject virtteam, VirtTeamInfoModel model, DynamicObject roleType, DynamicObject dutyRole) {
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        memberRole.set("id", genPkId(model.getVirtTeamRolesPage()));
        memberRole.set("number", NumberGenerater.getInstance().generaterNextNumber(now, "role"));
        LocaleString memberLocale = new LocaleString();
        List<EnabledLang> enabledLangList = ServiceFactory.getService(IInteService.class).getEnabledLang();
        String systemType = "hrmp-hbos-business";
        for (EnabledLang enabledLang : enabledLangList) {
            String promptWord = PromptWordCacheNew.getPromptWord("团队成员", "VirtteamRolesHelper_8", Lang.from(enabledLang.getNumber()), systemType, new Object[0]);
            memberLocale.setItem(enabledLang.getNumber(), promptWord);
        }
        memberRole.set("name", memberLocale);
        memberRole.set("status", "C");
        memberRole.set("creator", userId);
        memberRole.set("modifier", userId);
        memberRole.set("enable", "1");
        memberRole.set("createtime", now);
        memberRole.set("modifytime", now);
        memberRole.set("issyspreset", "1");
        memberRole.set("virtteamid", virtteam);
        memberRole.set("rolestypeid", roleType);
        memberRole.set("isdutypers", "0");
        memberRole.set("parentid", dutyRole);
        memberRole.set("index", "1");
        memberRole.set("startdate", getCurrentDate());
    }

    /**
     * Formats the current time as yyyy-MM-dd and parses it back, which drops the time of day. For
     * example, 14:35 becomes 00:00 of the same day. On ParseException the error is logged and null
     * is returned, so callers would store a null date.
     */
    private static Date getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * 业务操作-启用
     */
    public void batchEnable(List<Long> idList, VirtTeamInfoModel model) {
        // Only roles whose own team is enabled ("virtteamid.enable" = "1") are considered. Ids in
        // idList that are already enabled match neither load and are ignored.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        QFilter idQfilter = new QFilter("id", QCP.in, idList);
        QFilter noUsingQfilter = new QFilter("enable", QCP.in, new String[]{"2"});
        QFilter discardQfilter = new QFilter("enable", QCP.in, new String[]{"0"});
        QFilter virtteamEnableQfilter = new QFilter("virtteamid.enable", QCP.in, new String[]{"1"});
        // Pending roles never had a work-role record, so they get new ones. Disabled roles already
        // have one and only have it re-enabled.
        DynamicObject[] noUsingVirtteamRoles = helper.loadDynamicObjectArray(new QFilter[]{idQfilter, noUsingQfilter, virtteamEnableQfilter});
        DynamicObject[] discardVirtteamRoles = helper.loadDynamicObjectArray(new QFilter[]{idQfilter, discardQfilter, virtteamEnableQfilter});

        Date currentDate = getCurrentDate();
        Map<Long, DynamicObject> noUsingDynamicObjectMap = Maps.newHashMapWithExpectedSize(noUsingVirtteamRoles.length);
        ArrayList<HistoryObjectInfoMdoel> historyObjectInfoModels = Lists.newArrayListWithExpectedSize(idList.size());
        for (DynamicObject role : noUsingVirtteamRoles) {
            role.set("startdate", currentDate);
            role.set("enable", "1");
            DynamicObject eventDyObj = genEventObj(role, currentDate, "2", model);
            HistoryObjectInfoMdoel historyModel = new HistoryObjectInfoMdoel(eventDyObj, role, "startdate");
            historyObjectInfoModels.add(historyModel);
            // Only pending roles enter this map because only they get new work roles and duty-role
            // snapshots through addNewDutyWorkRoles.
            noUsingDynamicObjectMap.put(eventDyObj.getLong("id"), role);
        }

        for (DynamicObject role : discardVirtteamRoles) {
            role.set("startdate", currentDate);
            role.set("enable", "1");
            // Clearing enddate makes the re-enabled role open-ended again in the time-series
            // history.
            role.set("enddate", null);
            DynamicObject eventDyObj = genEventObj(role, currentDate, "5", model);
            HistoryObjectInfoMdoel historyModel = new HistoryObjectInfoMdoel(eventDyObj, role, "startdate");
            historyObjectInfoModels.add(historyModel);
        }
        // createWorkRole returns null for an empty array, which is why both results are checked
        // before saving.
        DynamicObject[] newWorkRoles = VirtTeamRolesHelper.createWorkRole(noUsingVirtteamRoles, model);
        HRBaseServiceHelper workRolesHelper = new HRBaseServiceHelper("hbos_workroleslist");
        QFilter positionQFilter = new QFilter("position", QCP.in, Arrays.stream(discardVirtteamRoles).map(role -> role.getLong("id")).collect(Collectors.toList()));
        // discardQfilter is reused on the work-role list, so it picks only those disabled roles'
        // work rows whose own flag is "0".
        DynamicObject[] oldWorkRoles = workRolesHelper.loadDynamicObjectArray(new QFilter[]{positionQFilter, discardQfilter});
        SingleEntityHistoryFacade historyFacade = new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(model), "id");

        // Failures inside the transaction are logged, marked for rollback and rethrown.
        TXHandle txHandle = TX.required();
        try {
            // New work roles and their snapshots are written first. The disabled rows are saved
            // next with operation "5", and the role history comes last. All three steps share one
            // transaction handle, so a failure in any of them rolls back all of them.
            if (newWorkRoles != null && newWorkRoles.length > 0) {
                saveWorkRolesHisOrThrow("2", newWorkRoles);
                /**
                 * 写入岗快照
                 */
                DutyWorkRolesSynFacade.addNewDutyWorkRoles(VirtTeamRoleConstants.TEAM_TYPE_ID, VirtTeamRoleConstants.ORG_TYPE_ID, noUsingDynamicObjectMap, "startdate");
            }
            if (oldWorkRoles != null && oldWorkRoles.length > 0) {
                saveWorkRolesHisOrThrow("5", oldWorkRoles);
            }
            /**
             * 启用新快照
             */
            historyFacade.batchSaveAndEffectDataHis(historyObjectInfoModels);
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }

    }

    /**
     * 业务操作-停用，只停用非负责人角色
     */
    public void batchDiscard(List<Long> idList, VirtTeamInfoModel model) {
        // Leader roles (isdutypers true) are excluded by the filter. Passing a leader role id is
        // silently skipped rather than rejected.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        QFilter idQfilter = new QFilter("id", QCP.in, idList);
        QFilter enableQfilter = new QFilter("enable", QCP.equals, "1");
        QFilter isDutyperQfilter = new QFilter("isdutypers", QCP.equals, 0);
        String fieldsNameListStr = HistoryEntityUtils.getFieldsNamesString(model.getVirtTeamRolesPage());
        // query is given the full history field list so each row carries every field the history
        // facade will store.
        DynamicObject[] virtteamRoles = helper.query(fieldsNameListStr, new QFilter[]{idQfilter, enableQfilter, isDutyperQfilter});

        HRBaseServiceHelper workHelper = new HRBaseServiceHelper("hbos_workroleslist");
        QFilter pQfilter = new QFilter("position", QCP.in, Arrays.stream(virtteamRoles).map(role -> role.getLong("id")).collect(Collectors.toList()));
        // enableQfilter ("1") is reused on the work-role list to take only the still-enabled work
        // rows of the selected roles.
        DynamicObject[] oldWorkRoles = workHelper.loadDynamicObjectArray(new QFilter[]{pQfilter, enableQfilter});

        SingleEntityHistoryFacade historyFacade = new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(model), "id");
        ArrayList<HistoryObjectInfoMdoel> historyObjectInfoModels = Lists.newArrayListWithExpectedSize(idList.size());
        for (DynamicObject role : virtteamRoles) {
            // Each role gets today's date as both its enddate and its event date, paired with a
            // "5" event.
            Date currentDate = getCurrentDate();
            role.set("enable", "0");
            role.set("enddate", currentDate);
            DynamicObject eventDyObj = genEventObj(role, currentDate, "5", model);
            HistoryObjectInfoMdoel historyModel = new HistoryObjectInfoMdoel(eventDyObj, role, "startdate");
            historyObjectInfoModels.add(historyModel);
        }
        TXHandle txHandle = TX.required();
        try {
            historyFacade.batchSaveAndEffectDataHis(historyObjectInfoModels);
            // Role history is written before the work-role history with operation "6". Both are
            // inside the same transaction, so a failed work-role save also rolls back the role
            // history.
            saveWorkRolesHisOrThrow("6", oldWorkRoles);
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 业务操作-删除，只删除待启用且非系统预置的角色
     */
    public void batchDelete(List<Long> idList, VirtTeamInfoModel model) {
        // Only pending roles with issyspreset 0 are deleted. The leader and member roles made by
        // addDutyerAndMemberRoles have issyspreset "1", so this method never deletes them.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        QFilter idQfilter = new QFilter("id", QCP.in, idList);
        QFilter enableQfilter = new QFilter("enable", QCP.equals, "2");
        QFilter isSysSetQfilter = new QFilter("issyspreset", QCP.equals, 0);
        String fieldsNameListStr = HistoryEntityUtils.getFieldsNamesString(model.getVirtTeamRolesPage());
        DynamicObject[] virtteamRoles = helper.query(fieldsNameListStr, new QFilter[]{idQfilter, enableQfilter, isSysSetQfilter});
        SingleEntityHistoryFacade historyFacade = new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(model), "id");
        List<Long> deleteIdList = Lists.newArrayListWithExpectedSize(idList.size());
        for (DynamicObject virtteamRole : virtteamRoles) {
            deleteIdList.add(virtteamRole.getLong("id"));
        }
        // Failures are logged, marked for rollback and rethrown.
        TXHandle txHandle = TX.required();
        try {
            // The deletion is logical and goes through the history facade. If no id matched the
            // filters, the list passed here is empty.
            historyFacade.batchLogicDeletionDataHis(deleteIdList);
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Builds an unsaved event record in the model's event entity. It gets a new id, sourcebo set
     * to the role's id, the given operation code, the current user, and currentDate as operate,
     * create and modify time. The role must already have its id, which setDutyRole and
     * setMemberRole assign first. Callers pair the event with the role in a
     * HistoryObjectInfoMdoel.
     */
    public static DynamicObject genEventObj(DynamicObject role, Date currentDate, String operate, VirtTeamInfoModel model) {
        DynamicObject eventDyObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(model.getVirtRolesEventPage()));
        Long eventId = genPkId(model.getVirtRolesEventPage());
        String userId = RequestContext.get().getUserId();
        eventDyObj.set("id", eventId);
        eventDyObj.set("sourceapp", model.getAppId());
        eventDyObj.set("sourceentity", "virtteam");
        eventDyObj.set("sourcebo", role.getLong("id"));
        eventDyObj.set("operatetype", operate);
        eventDyObj.set("operateuser", userId);
        eventDyObj.set("operatedate", currentDate);
        eventDyObj.set("eventcls", "1");
        eventDyObj.set("status", "1");
        eventDyObj.set("creator", userId);
        eventDyObj.set("modifier", userId);
        eventDyObj.set("createtime", currentDate);
        eventDyObj.set("modifytime", currentDate);
        return eventDyObj;
    }

    /**
     * Ids are drawn from the ORM before saving. This lets events, member roles and work roles
     * reference a new role in the same batch.
     */
    private static Long genPkId(String entityNumber) {
        return ORM.create().genLongId(entityNumber);
    }

    /**
     * Returns null when the two arrays differ in length or are empty. Otherwise it builds one
     * header per index, with the field key as column id and the display name as alias. For
     * example, ["name","enable"] with two names gives two headers in that order.
     */
    public static List<HRExportHeadObject> getHeadData(String[] exportFields, String[] exportFieldsName) {
        if (exportFields.length != exportFieldsName.length || exportFields.length <= 0) {
            return null;
        }
        List<HRExportHeadObject> result = Lists.newArrayListWithExpectedSize(exportFields.length);
        HRExportHeadObject headInfo = null;
        for (int i = 0; i < exportFields.length; i++) {
            headInfo = new HRExportHeadObject();
            headInfo.setColumnId(exportFields[i]);
            headInfo.setColumnAlias(exportFieldsName[i]);
            result.add(headInfo);
        }
        return result;
    }

    /**
     * 封装导出的数据 返回list
     * 这里的判断是为了 适配 是否负责人、启用状态的值
     */
    public static List<Map<String, Object>> getExportData(Map<Long, Map<String, Object>> doSelectedMap, String[] exportFields) {
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(doSelectedMap.size());
        Map<String, Object> map = null;
        for (Map.Entry<Long, Map<String, Object>> entry : doSelectedMap.entrySet()) {
            // The map is sized for every export field, so each row holds one entry per requested
            // field.
            map = Maps.newHashMapWithExpectedSize(exportFields.length + 1);
            for (int j = 0; j < exportFields.length; j++) {
                if (exportFields[j].equals("isdutypers")) {
                    // The Boolean leader flag is shown as a localized yes or no. The enable code
                    // is shown as disabled for "0", enabled for "1", and pending for any other
                    // value, including "2" and null.
                    Boolean isdutypers = (Boolean) entry.getValue().get(exportFields[j]);
                    if (isdutypers) {
                        map.put(exportFields[j], ResManager.loadKDString("是", "VirtteamRolesHelper_0", "hrmp-hbos-business", new Object[0]));
                    } else {
                        map.put(exportFields[j], ResManager.loadKDString("否", "VirtteamRolesHelper_1", "hrmp-hbos-business", new Object[0]));
                    }
                } else if (exportFields[j].equals("enable")) {
                    String enable = (String) entry.getValue().get(exportFields[j]);
                    if ("0".equals(enable)) {
                        map.put(exportFields[j], ResManager.loadKDString("禁用", "VirtteamRolesHelper_2", "hrmp-hbos-business", new Object[0]));
                    } else if ("1".equals(enable)) {
                        map.put(exportFields[j], ResManager.loadKDString("已启用", "VirtteamRolesHelper_3", "hrmp-hbos-business", new Object[0]));
                    } else {
                        map.put(exportFields[j], ResManager.loadKDString("待启用", "VirtteamRolesHelper_4", "hrmp-hbos-business", new Object[0]));
                    }
                } else {
                    //其它情况
                    map.put(exportFields[j], entry.getValue().get(exportFields[j]));
                }
            }
            exportDataList.add(map);
        }
        return exportDataList;
    }

    /**
     * Describes the role history for SingleEntityHistoryFacade. startdate and enddate bound each
     * version, "vid" holds the version, and the history entity number comes from the model. A new
     * instance is built on each call.
     */
    public static HistoryEntityModel getVirtteamRoleModel(VirtTeamInfoModel model) {
        HistoryEntityModel historyEntityModel = new HistoryEntityModel();
        historyEntityModel.setEntityType("virtteamroles");
        historyEntityModel.setHisInfoName("虚拟团队角色时序性历史");
        historyEntityModel.setHisEntityNumber(model.getVirtTeamRolesHisPage());
        historyEntityModel.setBsedFieldName("startdate");
        historyEntityModel.setBsledFieldName("enddate");
        historyEntityModel.setModeType("1");
        historyEntityModel.setHistoryType("1");
        historyEntityModel.setHisHandlerName("kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        historyEntityModel.setIndex("50");
        historyEntityModel.setHisVerFieldName("vid");
        return historyEntityModel;
    }

    /**
     * Converts role records into new, unsaved work-role records. The fields in createTransMap are
     * copied unchanged. The team becomes adminorg, the leader flag becomes mainpeoincharge, and
     * the role type becomes roletype. position is an id-only reference to the role itself. Returns
     * null for an empty input.
     */
    public static DynamicObject[] createWorkRole(DynamicObject[] datas, VirtTeamInfoModel model) {
        if (datas.length <= 0) {
            return null;
        }
        DynamicObject[] workRoles = new DynamicObject[datas.length];
        Map<String, String> transKeyMap = createTransMap();
        List<Long> parentIdList = Lists.newArrayListWithExpectedSize(datas.length);
        for (int i = 0; i < datas.length; i++) {
            DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_workroleslist"));
            HRDynamicObjectUtils.copy(datas[i], dyn, transKeyMap);
            dyn.set("enable", "1");
            dyn.set("adminorg", datas[i].get("virtteamid"));
            dyn.set("mainpeoincharge", datas[i].get("isdutypers"));
            dyn.set("roletype", datas[i].get("rolestypeid"));
            dyn.set("rolesourcetype", "1040");
            dyn.set("orgtype", VirtTeamDefValueConstants.ORGTYPE_VIRTTEAM);
            DynamicObject dutyWorkRoles = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_dutyworkroles"));
            // These objects carry only an id, which is enough for a reference field. position
            // takes the role's own id, and teamtype takes TEAM_TYPE_ORG.
            dutyWorkRoles.set("id", datas[i].get("id"));
            dyn.set("position", dutyWorkRoles);
            DynamicObject teamtype = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_dutyworkroles"));
            teamtype.set("id", VirtTeamDefValueConstants.TEAM_TYPE_ORG);
            dyn.set("teamtype", teamtype);
            workRoles[i] = dyn;
            // 需要调整上级岗位。都查上级virteamRole
            if (datas[i].getLong("parentid.id") != 0) {
                parentIdList.add(datas[i].getLong("parentid.id"));
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        QFilter idQFilter = new QFilter("id", QCP.in, parentIdList);
        DynamicObject[] parentRoles = helper.query("virtteamid", new QFilter[]{idQFilter});
        HRBaseServiceHelper workhelper = new HRBaseServiceHelper("hbos_workroleslist");
        QFilter positionQFilter = new QFilter("position", QCP.in, parentIdList);
        DynamicObject[] parentWorkRoles = workhelper.loadDynamicObjectArray(new QFilter[]{positionQFilter});
        for (int i = 0; i < datas.length; i++) {
            long parentId = datas[i].getLong("parentid.id");
            //上级角色所在团队
            for (DynamicObject parentRole : parentRoles) {
                if (parentId == parentRole.getLong("id")) {
                    workRoles[i].set("parentorg", parentRole.get("virtteamid"));
                }
            }
            for (DynamicObject parentWorkRole : parentWorkRoles) {
                //当前上级岗位在数据库找到了，就赋值给父岗位
                if (parentId == parentWorkRole.getLong("position.id")) {
                    // A parent role that already has a saved work-role row is linked to that row.
                    workRoles[i].set("parentrole", parentWorkRole);
                }
            }
            //走到这一步说明需要将本次新增的岗位集合中的数据取出
            if (workRoles[i].get("parentrole") == null) {
                // The fallback scans only earlier indexes, so a parent must come before its child
                // in datas. For example, with [leader0, member0], member0's parent has no saved
                // row yet, j = 0 matches, and member0 takes workRoles[0] as its parentrole.
                for (int j = 0; j < i; j++) {
                    if (parentId == datas[j].getLong("id")) {
                        workRoles[i].set("parentrole", workRoles[j]);
                    }
                }
            }
        }
        return workRoles;
    }

    /**
     * Reloads the work row of an existing role and overwrites only the fields in
     * createChangeTransMap plus the org, leader flag, role type and position. Creation-time fields
     * such as creator, createtime and issyspreset are kept. Returns null when the role has no work
     * row. The result is not saved here.
     */
    public static DynamicObject changeWorkRole(DynamicObject virtTeamRole, VirtTeamInfoModel model) {
        HRBaseServiceHelper workRolesHelper = new HRBaseServiceHelper("hbos_workroleslist");
        QFilter qFilter = new QFilter("position", QCP.equals, virtTeamRole.getLong("id"));
        DynamicObject oldWorkRole = workRolesHelper.loadDynamicObject(new QFilter[]{qFilter});
        if (null == oldWorkRole) {
            return null;
        }
        Long oldWorkRoleId = oldWorkRole.getLong("id");
        Map<String, String> transKeyMap = createChangeTransMap();
        DynamicObject dutyWorkRoles = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_dutyworkroles"));
        HRDynamicObjectUtils.copy(virtTeamRole, oldWorkRole, transKeyMap);
        // The id is set back to the loaded value after the copy, so the returned object still
        // refers to the same work-role row.
        oldWorkRole.set("id", oldWorkRoleId);
        oldWorkRole.set("adminorg", virtTeamRole.get("virtteamid"));
        oldWorkRole.set("mainpeoincharge", virtTeamRole.get("isdutypers"));
        oldWorkRole.set("roletype", virtTeamRole.get("rolestypeid"));
        dutyWorkRoles.set("id", virtTeamRole.get("id"));
        oldWorkRole.set("position", dutyWorkRoles);
        Long parentId = virtTeamRole.getLong("parentid.id");
        // With a parent, parentorg comes from the parent role's team, and parentrole comes from
        // the parent's work row. If no such row exists, parentrole is set to null.
        if (null != parentId && parentId != 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
            QFilter idQFilter = new QFilter("id", QCP.equals, parentId);
            DynamicObject parentRole = helper.queryOne("virtteamid", new QFilter[]{idQFilter});
            oldWorkRole.set("parentorg", parentRole.get("virtteamid"));
            HRBaseServiceHelper workhelper = new HRBaseServiceHelper("hbos_workroleslist");
            QFilter positionQFilter = new QFilter("position", QCP.equals, parentId);
            DynamicObject parentWorkRole = workhelper.loadDynamicObject(new QFilter[]{positionQFilter});
            oldWorkRole.set("parentrole", parentWorkRole);
        }
        return oldWorkRole;
    }

    /**
     * An identity mapping of the field names copied from a role into a new work role. It covers
     * creation, status and disable fields as well as dates and texts.
     */
    private static Map<String, String> createTransMap() {
        Map<String, String> transKeyMap = new HashMap<>();
        transKeyMap.put("number", "number");
        transKeyMap.put("name", "name");
        transKeyMap.put("status", "status");
        transKeyMap.put("creator", "creator");
        transKeyMap.put("modifier", "modifier");
        transKeyMap.put("createtime", "createtime");
        transKeyMap.put("modifytime", "modifytime");
        transKeyMap.put("masterid", "masterid");
        transKeyMap.put("disabler", "disabler");
        transKeyMap.put("disabledate", "disabledate");
        transKeyMap.put("index", "index");
        transKeyMap.put("issyspreset", "issyspreset");
        transKeyMap.put("simplename", "simplename");
        transKeyMap.put("description", "description");
        transKeyMap.put("startdate", "startdate");
        transKeyMap.put("enddate", "enddate");
        return transKeyMap;
    }

    /**
     * The subset used on change. It leaves status, creator, createtime, masterid, issyspreset and
     * the disable fields of the existing work row untouched.
     */
    private static Map<String, String> createChangeTransMap() {
        Map<String, String> transKeyMap = new HashMap<>();
        transKeyMap.put("number", "number");
        transKeyMap.put("name", "name");
        transKeyMap.put("modifier", "modifier");
        transKeyMap.put("modifytime", "modifytime");
        transKeyMap.put("index", "index");
        transKeyMap.put("simplename", "simplename");
        transKeyMap.put("description", "description");
        transKeyMap.put("startdate", "startdate");
        transKeyMap.put("enddate", "enddate");
        return transKeyMap;
    }

    /**
     * Collects the non-null ids of the given roles and returns every work row whose position
     * matches, whatever its enable state. Returns null for an empty input.
     */
    public static DynamicObject[] getOldData(DynamicObject[] datas, VirtTeamInfoModel model) {
        int size = datas.length;
        if (size <= 0) {
            return null;
        }
        List<Long> idList = Lists.newArrayListWithExpectedSize(datas.length);
        for (int i = 0; i < size; i++) {
            Long id = datas[i].getLong("id");
            if (null != id) {
                idList.add(id);
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_workroleslist");
        QFilter pQfilter = new QFilter("position", QCP.in, idList);
        DynamicObject[] workRoles = helper.loadDynamicObjectArray(new QFilter[]{pQfilter});
        return workRoles;
    }

    /**
     * 虚拟团队的上级调整，岗位的上级岗位重新调整成对应负责人。
     *
     * @param virtteamChg 已经调整上级后的虚拟团队
     */
    public static void changeVirtteamRoleParent(DynamicObject virtteamChg, DynamicObject parentVirtteam, VirtTeamInfoModel model, String sourceApp) {
        // virtteamChg must carry a "virtteam" reference, because getVirtteamDutyer reads
        // "virtteam.id". The parent is used through its own id. A team without a leader role is
        // left unchanged.
        DynamicObject dutyperRole = getVirtteamDutyer(virtteamChg, model);
        if (null == dutyperRole) {
            return;
        }
        try {
            DynamicObject parentDutyperRole = getParentVirtteamDutyer(parentVirtteam, model);
            if (parentDutyperRole == null) {
                return;
            }
            DynamicObject oldSuperroles = dutyperRole.getDynamicObject("parentid");
            // Returns early when the current parent equals the new parent leader, so no event or
            // work-role change is written when nothing moved.
            if (HRDyObjectUtils.compareDyValue(oldSuperroles, parentDutyperRole, null)) {
                return;
            }
            // The leader's new parent is saved with a "3" event through the history facade. After
            // that, the leader's work row is pointed at the parent leader's work row.
            dutyperRole.set("parentid", parentDutyperRole);
            List<HistoryObjectInfoMdoel> historyOrgInfoModels = Lists.newArrayListWithExpectedSize(1);
            Date currentDate = new Date();
            DynamicObject eventObj = genEventObj(dutyperRole, currentDate, "3", model);
            HistoryObjectInfoMdoel modelDutyModel = new HistoryObjectInfoMdoel(eventObj, dutyperRole, "startdate");
            historyOrgInfoModels.add(modelDutyModel);
            SingleEntityHistoryFacade historyFacade = new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(model), "id");
            historyFacade.batchSaveAndEffectDataHis(historyOrgInfoModels);
            HRBaseServiceHelper workRolesListHelper = new HRBaseServiceHelper("hbos_workroleslist");
            QFilter dutyperIdFilter = new QFilter("position", QCP.in, dutyperRole.get("id"));
            DynamicObject workRole = workRolesListHelper.loadDynamicObject(new QFilter[]{dutyperIdFilter});
            QFilter parentIdFilter = new QFilter("position", QCP.in, parentDutyperRole.get("id"));
            DynamicObject parentRole = workRolesListHelper.loadDynamicObject(new QFilter[]{parentIdFilter});
            workRole.set("parentrole", parentRole);
            saveWorkRolesHisOrThrow("3", workRole);
        } catch (Exception e) {
            // The error is logged and rethrown unchanged. There is no transaction handle here, so
            // the role history saved before a failure is not rolled back by this method.
            logger.error(e);
            throw e;
        }
    }

    /**
     * Returns the first leader role of the team referenced by the argument's "virtteam" field.
     * Returns null for a null argument or when the team has no leader role.
     */
    public static DynamicObject getVirtteamDutyer(DynamicObject virtteam, VirtTeamInfoModel model) {
        if (null == virtteam) {
            return null;
        }
        QFilter virtteamQfilter = new QFilter("virtteamid", QCP.equals, virtteam.getLong("virtteam.id"));
        QFilter isdutypersQfilter = new QFilter("isdutypers", QCP.equals, Boolean.TRUE);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        DynamicObject[] datas = roleHelper.loadDynamicObjectArray(new QFilter[]{virtteamQfilter, isdutypersQfilter});
        if (datas.length > 0) {
            return datas[0];
        }
        return null;
    }

    /**
     * Same lookup as getVirtteamDutyer, but it filters by the argument's own id, so the caller
     * passes the team record itself.
     */
    public static DynamicObject getParentVirtteamDutyer(DynamicObject parentVirtteam, VirtTeamInfoModel model) {
        if (null == parentVirtteam) {
            return null;
        }
        QFilter virtteamQfilter = new QFilter("virtteamid", QCP.equals, parentVirtteam.getLong("id"));
        QFilter isdutypersQfilter = new QFilter("isdutypers", QCP.equals, Boolean.TRUE);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        DynamicObject[] datas = roleHelper.loadDynamicObjectArray(new QFilter[]{virtteamQfilter, isdutypersQfilter});
        if (datas.length > 0) {
            return datas[0];
        }
        return null;
    }

}
