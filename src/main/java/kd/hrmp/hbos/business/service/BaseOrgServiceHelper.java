/*
 * Copies administrative orgs and their structure rows from the base management system's
 * bos_adminorg_structure into the HR org entities. syncBaseOrgToHR writes them directly, and
 * syncBaseOrgToHRHis writes them through change bills. Both entry points query the structure rows
 * for the requested ids and take city and business address from the nearest ancestor already
 * stored in HR. Both also map each org pattern number to an HR org type and build new objects
 * keyed by long number. Any org with no pattern, or lying under a batch org with no pattern, is
 * dropped before the save, which runs in a new transaction. The direct path also writes default
 * management strategies, inheriting hrbu and source org from the nearest ancestor that already has
 * one.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.entity.operate.imp.HRMPAdminOrgOpInnerService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 基础管理系统组织同步至人力云ServiceHelper
 */
public class BaseOrgServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(BaseOrgServiceHelper.class);

    /**
     * 基础管理系统组织关系实体编号
     */
    public static final String BASEENTITY_ORG_STRUCT = "bos_adminorg_structure";

    /**
     * 基础管理系统组织性质
     */
    public static final String BASEENTITY_ORGPATTERN = "bos_org_pattern";

    /**
     * 序号默认值999
     */
    public static final String VALUE_SORTCODE = "999";

    /**
     * 组织启用状态默认值
     */
    public static final String VALUE_STRING_TOW = "2";

    /**
     * @description 获取基础管理系统基础组织信息，传递过滤条件
     */
    public static DynamicObjectCollection getBaseOrgstructColl(QFilter[] filters) {

        // Reads the structure rows with the org's id, name, number and pattern joined in; callers
        // read these exact field paths back by name, so this list and those getters must stay in
        // step.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BASEENTITY_ORG_STRUCT);
        String selectFields = "id, org.id, org.name, org.number, longnumber,fullname, org.orgpattern.number, org.orgpattern.name, parent, startdate";

        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection(selectFields, filters);
        return orgColl;
    }

    /**
     * @description 将基础管理系统组织性质通过number匹配人力云组织类型，返回基础管理系统组织性质的number和人力云组织类型id的map
     */
    public static Map<String, Long> changeOrgpatternToOrgType() {

        // Keyed by pattern number; if two types that pass the status and enable filters share a
        // pattern number, the one read later overwrites the earlier.
        Map<String, Long> typeMap = new HashMap<>();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorgtype");
        QFilter filter_status = new QFilter("status", "=", "C");
        QFilter filter_enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection orgTypeColl = serviceHelper.queryOriginalCollection("id, orgpattern.number",
                new QFilter[]{filter_status, filter_enable});
        for (DynamicObject orgType : orgTypeColl) {
            Long typeId = orgType.getLong("id");
            String patternNumber = orgType.getString("orgpattern.number");
            typeMap.put(patternNumber, typeId);
        }

        return typeMap;
    }

    /**
     * @description 获取基础管理系统所有启用的组织性质编码
     */
    public static List<String> getAllOrgpatternNumber() {

        // Collects the number of each pattern whose enable flag is "1", in query order.
        List<String> allOrgPatternNumber = new ArrayList<>();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BASEENTITY_ORGPATTERN);
        QFilter filter_enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection patternColl = serviceHelper.queryOriginalCollection("number",
                new QFilter[]{filter_enable});
        for (DynamicObject pattern : patternColl) {
            String number = pattern.getString("number");
            allOrgPatternNumber.add(number);
        }

        return allOrgPatternNumber;
    }

    /**
     * @param syncOrgIds 要同步组织id集合
     * @description 组织从基础管理系统同步至人力云，返回未同步的组织名称
     */
    public static List<String> syncBaseOrgToHR(List<Long> syncOrgIds) {

        // Parent ids outside the requested set, each listed once; saveDefManageStratgy reads their
        // stored strategies as the starting points for inheritance.
        List<Long> oldOrgList = new ArrayList<>();
        // Child id to parent id for each org that gets built; entries are removed in the second
        // pass for orgs under an unsynced ancestor, so saveDefManageStratgy only builds strategies
        // for orgs that are actually saved.
        Map<Long, Long> structRel = new HashMap<>();

        List<String> unSyncOrgName = new ArrayList<>();
        QFilter idFilter = new QFilter("org.id", "in", syncOrgIds);
        // Only structure rows in view "01" are read.
        QFilter viewFilters = new QFilter("view", "=", "01");
        DynamicObjectCollection baseOrgStructColl = getBaseOrgstructColl(new QFilter[]{idFilter, viewFilters});
        // Built once for the batch: long number of each nearest outside ancestor mapped to its
        // stored hbos_adminorg row, used below to inherit city and business address.
        Map<String, DynamicObject> parentInfoMap = getParentInfo(baseOrgStructColl);
        DynamicObjectCollection orgStructColl = new DynamicObjectCollection();
        DynamicObjectCollection orgColl = new DynamicObjectCollection();

        Map<String, Long> typeMap = changeOrgpatternToOrgType();
        MainEntityType orgStructEntityType = MetadataServiceHelper.getDataEntityType("hbos_adminstruct");
        MainEntityType adminOrgEntityType = MetadataServiceHelper.getDataEntityType("hbos_adminorg");

        Map<String, DynamicObject> orgStructMap = new HashMap<>();
        Map<String, DynamicObject> orgMap = new HashMap<>();

        // Long numbers of batch orgs without a pattern; the second pass drops every org whose
        // ancestor chain contains one of them.
        List<String> unSyncOrgLongNumber = new ArrayList<>();

        Date date = new Date();
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        for (DynamicObject baseOrgStruct : baseOrgStructColl) {
            Long orgId = baseOrgStruct.getLong("org.id");
            String orgName = baseOrgStruct.getString("org.name");
            String orgNumber = baseOrgStruct.getString("org.number");
            String longNumber = baseOrgStruct.getString("longnumber");
            Long parentId = baseOrgStruct.getLong("parent");
            String orgPatternNumber = baseOrgStruct.getString("org.orgpattern.number");
            String fullName = baseOrgStruct.getString("fullname");
            Long structId = baseOrgStruct.getLong("id");

            Date startDate = getStartDateIfAbsent(baseOrgStruct);

            //忽略没有组织性质的组织及其子组织
            if (orgPatternNumber == null) {
                unSyncOrgName.add(orgName);
                unSyncOrgLongNumber.add(longNumber);
                continue;
            }

            //关系同步
            DynamicObject orgStruct = new DynamicObject(orgStructEntityType);
            orgStruct.set("id", structId);
            orgStruct.set("longnumber", longNumber);
            orgStruct.set("adminorg", orgId);
            orgStruct.set("parent", parentId);
            orgStruct.set("fullname", fullName);
            // Level is the count of "!"-separated segments, so "A!B!C" gives level 3.
            orgStruct.set("level", getOrgLevel(longNumber));
            // Both maps use the long number as key, so the second pass can pair each org with its
            // structure row.
            orgStructMap.put(longNumber, orgStruct);

            //组织同步
            DynamicObject adminorg = new DynamicObject(adminOrgEntityType);
            adminorg.set("id", orgId);
            adminorg.set("name", orgName);
            adminorg.set("simplename", orgName);
            adminorg.set("number", orgNumber);
            adminorg.set("establishmentdate", startDate);
            adminorg.set("effdt", startDate);
            adminorg.set("isbaseorg", true);
            adminorg.set("index", VALUE_SORTCODE);
            adminorg.set("parent", parentId);
            // Null when no enabled type matches the pattern; the org is still built and saved.
            adminorg.set("adminorgtype", typeMap.get(orgPatternNumber));
            adminorg.set("status", "A");
            adminorg.set("enable", VALUE_STRING_TOW);
            adminorg.set("createtime", date);
            adminorg.set("creator", userId);
            DynamicObject parentInfo = getParentInfo(longNumber, parentInfoMap);
            // City and business address stay unset when no ancestor with stored data was found.
            setCityAndBusinessaddressByParentOrg(adminorg, parentInfo);
            orgMap.put(longNumber, adminorg);
            // The org with id 100000 gets its strategy written here, during the loop and before
            // the transaction below is opened; saveDefManageStratgy skips this id.
            if (orgId.equals(100000L)) {
                saveRootDefManage(orgId, startDate);
            }

            putOldOrgIdIfNotSync(syncOrgIds, oldOrgList, parentId);
            structRel.put(orgId, parentId);
        }

        // Second pass walks each long number up one segment at a time. Example "A!B!C": checks
        // "A!B", then "A"; stripping "A" changes nothing, so the chain is clear and the org and
        // structure row are queued. Had "A!B" been unsynced, C would be reported by name instead.
        // Only unsynced orgs from this batch are detected. Queue order follows HashMap iteration,
        // not query order.
        for (Map.Entry<String, DynamicObject> orgEntry : orgMap.entrySet()) {
            String longNumber = orgEntry.getKey();
            DynamicObject orgStruct = orgStructMap.get(longNumber);
            DynamicObject adminorg = orgEntry.getValue();

            // 根据父组织，逐级查询上级组织 以及是否继续循环
            while (!HRStringUtils.isEmpty(longNumber)) {
                String oldLongNumber = longNumber;
                longNumber = HRStringUtils.substringBeforeLast(longNumber, "!");
                if (HRStringUtils.equals(longNumber, oldLongNumber)) {
                    //父节点找寻到最尽头,跳出循环
                    orgStructColl.add(orgStruct);
                    orgColl.add(adminorg);
                    break;
                }
                if (unSyncOrgLongNumber.contains(longNumber)) {
                    //当前长编码属于未同步组织,该组织忽略，不再同步
                    unSyncOrgName.add(adminorg.getString("name"));
                    // Nor does it get a strategy.
                    structRel.remove(adminorg.getLong("id"));
                    break;
                }
            }
        }

        // Org and structure rows and the strategies share one new transaction. An exception marks
        // it for rollback and is rethrown, so a save failure reaches the caller.
        TXHandle h = TX.requiresNew();
        try {
            saveOrgInfo(orgColl, orgStructColl);
            saveDefManageStratgy(baseOrgStructColl, oldOrgList, structRel);
        } catch (Exception exception) {
            LOGGER.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }

        return unSyncOrgName;
    }

    /**
     * Adds the parent only if it is not itself being synced and is not already listed, so each
     * outside parent appears once.
     */
    private static void putOldOrgIdIfNotSync(List<Long> syncOrgIds, List<Long> oldOrgList, Long parentId) {
        if (!syncOrgIds.contains(parentId) && !oldOrgList.contains(parentId)) {
            oldOrgList.add(parentId);
        }
    }

    /**
     * Copies the two fields from the ancestor's stored org; with no ancestor the target keeps them
     * unset.
     */
    private static void setCityAndBusinessaddressByParentOrg(DynamicObject adminorg, DynamicObject parentInfo) {
        if (parentInfo != null) {
            adminorg.set("city", parentInfo.get("city"));
            adminorg.set("businessaddress", parentInfo.get("businessaddress"));
        }
    }

    /**
     * Uses the structure row's start date and, when it is absent, HRDateTimeUtils.getBeforeDay
     * applied to the current time. saveDefManageStratgy reads the raw start date and falls back to
     * the current time on its own.
     */
    private static Date getStartDateIfAbsent(DynamicObject baseOrgStruct) {
        Date startDate = baseOrgStruct.getDate("startdate");
        if (startDate == null) {
            startDate = new Date();
            startDate = HRDateTimeUtils.getBeforeDay(startDate);
        }
        return startDate;
    }


    /**
     * @param syncOrgIds 要同步组织id集合
     * @description (从基础管理系统)组织同步至(人力云)历史，返回未同步的组织名称
     */
    public static List<String> syncBaseOrgToHRHis(List<Long> syncOrgIds, String billEntityNumber, String hisEntityTypeId) {
        List<String> unSyncOrgName = new ArrayList<>();
        QFilter idFilter = new QFilter("org.id", "in", syncOrgIds);
        QFilter viewFilters = new QFilter("view", "=", "01");
        DynamicObjectCollection baseOrgStructColl = getBaseOrgstructColl(new QFilter[]{idFilter, viewFilters});
        // Left null for an empty batch; it is only touched inside the loop, which then never runs.
        List<Long> oldOrgList = null;

        LOGGER.info("baseOrgStructColl sizs is:" + baseOrgStructColl.size());

        if (!ObjectUtils.isEmpty(baseOrgStructColl)) {
            oldOrgList = new ArrayList<>(baseOrgStructColl.size());
        }

        Map<String, DynamicObject> parentInfoMap = getParentInfo(baseOrgStructColl);
        DynamicObjectCollection orgColl = new DynamicObjectCollection();

        Map<String, Long> typeMap = changeOrgpatternToOrgType();
        // The bill entity is chosen by the caller, and every field set below must exist on it.
        MainEntityType orgEntityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        Map<String, DynamicObject> orgMap = new HashMap<>();
        List<String> unSyncOrgLongNumber = new ArrayList<>();

        Date date = new Date();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (DynamicObject baseOrgStruct : baseOrgStructColl) {
            Long orgId = baseOrgStruct.getLong("org.id");
            String orgName = baseOrgStruct.getString("org.name");
            String orgNumber = baseOrgStruct.getString("org.number");
            String longNumber = baseOrgStruct.getString("longnumber");
            Long parentId = baseOrgStruct.getLong("parent");
            String orgPatternNumber = baseOrgStruct.getString("org.orgpattern.number");
            Date startDate = getStartDateIfAbsent(baseOrgStruct);

            //忽略没有组织性质的组织及其子组织
            if (orgPatternNumber == null) {
                unSyncOrgName.add(orgName);
                unSyncOrgLongNumber.add(longNumber);
                continue;
            }
            // 组织同步
            DynamicObject orgDyn = new DynamicObject(orgEntityType);
            orgDyn.set("adminorg", orgId);
            orgDyn.set("parent", parentId);
            orgDyn.set("name", orgName);
            orgDyn.set("simplename", orgName);
            orgDyn.set("number", orgNumber);
            orgDyn.set("establishmentdate", startDate);
            orgDyn.set("effdt", startDate);
            orgDyn.set("index", VALUE_SORTCODE);
            orgDyn.set("adminorgtype", typeMap.get(orgPatternNumber));
            orgDyn.set("status", "A");
            orgDyn.set("enable", VALUE_STRING_TOW);
            orgDyn.set("createtime", date);
            orgDyn.set("creator", userId);
            // Looks up the parent in hbos_adminorg, so the parent must already be stored there for
            // company to be set.
            setCompany(parentId, orgDyn);
            orgDyn.set("changeoper", 1010L);
            orgDyn.set("effectstatus", "1");
            orgDyn.set("tracepeople", userId);
            orgDyn.set("changedesc", ResManager.loadKDString("组织新增", "AdminOrgChangeBillEdit_8",
                    "hrmp-haos-formplugin", new Object[0]));
            DynamicObject parentInfo = getParentInfo(longNumber, parentInfoMap);
            setCityAndBusinessaddressByParentOrg(orgDyn, parentInfo);
            orgMap.put(longNumber, orgDyn);
            putOldOrgIdIfNotSync(syncOrgIds, oldOrgList, parentId);
        }

        // Same ancestor check as in syncBaseOrgToHR, without structure rows or strategy
        // bookkeeping.
        String longNumber = null;
        DynamicObject adminorg = null;
        for (Map.Entry<String, DynamicObject> orgEntry : orgMap.entrySet()) {
            longNumber = orgEntry.getKey();
            adminorg = orgEntry.getValue();

            // 根据父组织，逐级查询上级组织 以及是否继续循环
            while (!HRStringUtils.isEmpty(longNumber)) {
                String oldLongNumber = longNumber;
                longNumber = HRStringUtils.substringBeforeLast(longNumber, "!");
                if (HRStringUtils.equals(longNumber, oldLongNumber)) {
                    //父节点找寻到最尽头,跳出循环
                    orgColl.add(adminorg);
                    break;
                }
                if (unSyncOrgLongNumber.contains(longNumber)) {
                    //当前长编码属于未同步组织,该组织忽略，不再同步
                    unSyncOrgName.add(adminorg.getString("name"));
                    break;
                }
            }
        }

        // An exception, or an error that the add reports, marks the transaction for rollback and
        // reaches the caller.
        TXHandle h = TX.requiresNew();
        try {
            saveOrgInfoHis(orgColl, billEntityNumber, hisEntityTypeId);
        } catch (Exception exception) {
            LOGGER.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }

        return unSyncOrgName;
    }

    /**
     * Org 100000 is its own company. Otherwise the parent's type standard number decides: "1010_S"
     * or "1020_S" makes the parent the company, and any other value copies the parent's company.
     * If the parent is not found, company stays unset.
     */
    private static void setCompany(Long parentId, DynamicObject orgDyn) {
        String companyKey = "company";

        //组织id
        Long orgId = orgDyn.getLong("adminorg");
        if (orgId.equals(100000L)) {
            orgDyn.set(companyKey, orgId);
            return;
        }
        QFilter filter = new QFilter("id", "=", parentId);
        DynamicObject orgTypeDy = QueryServiceHelper.queryOne("hbos_adminorg", "adminorgtype.adminorgtypest.number, company.id", new QFilter[]{filter});
        if (orgTypeDy != null) {
            String stdNumber = orgTypeDy.getString("adminorgtype.adminorgtypest.number");
            if ("1010_S".equals(stdNumber) || "1020_S".equals(stdNumber)) {
                orgDyn.set(companyKey, parentId);
            } else {
                // 取父组织公司
                Long companyId = orgTypeDy.getLong("company.id");
                orgDyn.set(companyKey, companyId);
            }
        }
    }

    /**
     * 在map里面查找当前组织的最近原有父组织的信息
     *
     * @param longNumber    长编码
     * @param parentInfoMap key:长编码
     */
    private static DynamicObject getParentInfo(String longNumber, Map<String, DynamicObject> parentInfoMap) {
        // Example "A!B!C": looks up "A!B", then "A". On the next round stripping "A" yields "A"
        // again, the lookup repeats, and if it still misses, the equal strings end the walk with
        // null. The org's own long number is never looked up.
        DynamicObject parentInfo = null;
        // 根据父组织，逐级查询上级组织 以及是否继续循环
        while (!HRStringUtils.isEmpty(longNumber)) {
            String lastNumber = longNumber;
            longNumber = HRStringUtils.substringBeforeLast(longNumber, "!");
            parentInfo = parentInfoMap.get(longNumber);
            if (parentInfo != null)
                return parentInfo;
            // 父节点找寻到最尽头,跳出循环
            if (HRStringUtils.equals(lastNumber, longNumber))
                return parentInfo;
        }
        return parentInfo;
    }

    /**
     * 获取父组织的信息
     *
     * @param baseOrgStructColl 基础管理系统组织关系集合
     */
    private static Map<String, DynamicObject> getParentInfo(DynamicObjectCollection baseOrgStructColl) {
        // Only the nearest ancestor outside the batch is taken per org, so the map holds just
        // those ancestors that also exist in hbos_adminstruct.
        List<String> longNumbers = getLongNumberList(baseOrgStructColl);
        List<String> parentLongNumbers = getParentLongNumber(longNumbers);

        QFilter longNumberFilter = new QFilter("longnumber", "in", parentLongNumbers);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        DynamicObject[] orgStructs = serviceHelper.query("adminorg.id, longnumber", new QFilter[]{longNumberFilter});

        // Two queries: structure rows give the org id for each long number, then org rows give
        // city and business address; longNumberMap joins the results back to long numbers.
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(orgStructs.length);
        Map<Long, String> longNumberMap = Maps.newHashMapWithExpectedSize(orgStructs.length);
        for (DynamicObject orgStruct : orgStructs) {
            Long orgId = orgStruct.getLong("adminorg.id");
            String longNumber = orgStruct.getString("longnumber");
            longNumberMap.put(orgId, longNumber);
            orgIds.add(orgId);
        }

        QFilter idFilter = new QFilter("id", "in", orgIds);
        serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        DynamicObject[] adminOrgs = serviceHelper.query("city, businessaddress", new QFilter[]{idFilter});

        Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(adminOrgs.length);
        for (DynamicObject adminOrg : adminOrgs) {
            Long orgId = adminOrg.getLong("id");
            String longNumber = longNumberMap.get(orgId);
            result.put(longNumber, adminOrg);
        }

        return result;
    }

    private static List<String> getLongNumberList(DynamicObjectCollection baseOrgStructColl) {
        List<String> longNumberList = new ArrayList<>();
        for (DynamicObject org : baseOrgStructColl) {
            String longNumber = org.getString("longnumber");
            longNumberList.add(longNumber);
        }
        return longNumberList;
    }

    /**
     * Strips one segment at a time until the prefix is not itself in the batch, then records that
     * prefix. Example batch "A!B", "A!B!C": "A!B!C" passes "A!B" and records "A"; "A!B" records
     * "A" again, so duplicates occur. A root "A" in the batch strips to itself and records
     * nothing.
     */
    private static List<String> getParentLongNumber(List<String> longNumbers) {
        List<String> parentLongNumbers = new ArrayList<>();
        for (String longNumber : longNumbers) {
            // 根据父组织，逐级查询上级组织 以及是否继续循环
            while (!HRStringUtils.isEmpty(longNumber)) {
                String lastNumber = longNumber;
                longNumber = HRStringUtils.substringBeforeLast(longNumber, "!");
                if (!longNumbers.contains(longNumber)) {
                    parentLongNumbers.add(longNumber);
                    break;
                }
                //父节点找寻到最尽头,跳出循环
                if (HRStringUtils.equals(lastNumber, longNumber))
                    break;
            }
        }
        return parentLongNumbers;
    }

    /**
     * Root strategy: the org is its own hrbu, source and inherited org, with type "3" instead of
     * the "0" used for all other orgs.
     */
    private static void saveRootDefManage(Long orgId, Date startDate) {
        DynamicObject stratgy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_defmanagestratgy"));
        stratgy.set("adminorg", orgId);
        stratgy.set("effdt", startDate);
        stratgy.set("hrbu", orgId);
        stratgy.set("sourceorg", orgId);
        stratgy.set("inheritedorg", orgId);
        stratgy.set("stratgytype", "3");
        stratgy.set("enable", "1");
        StratgyServiceHelper.saveDefManageRelStratgy(stratgy);
    }

    private static int getOrgLevel(String longNumber) {
        String[] numbers = HRStringUtils.split(longNumber, "!");
        return numbers.length;
    }

    /**
     * Org rows are saved before structure rows; both saves run inside the caller's transaction.
     */
    private static void saveOrgInfo(DynamicObjectCollection orgColl, DynamicObjectCollection orgStructColl) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        serviceHelper.save(orgColl);
        serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        serviceHelper.save(orgStructColl);
    }

    private static void saveOrgInfoHis(DynamicObjectCollection orgColl, String billEntityNumber, String hisEntityTypeId) {
        LOGGER.info("--------------------saveOrgInfoHis begin--------------------");
        // Saves through the org operation service, with "haos_orgbillchgevent" as the event entity
        // and the caller's history type.
        HRMPAdminOrgOpInnerService service = new HRMPAdminOrgOpInnerService(billEntityNumber, "haos_orgbillchgevent", hisEntityTypeId);
        service.setFromService("no");
        OperationResult result = service.addNew(orgColl.toArray(new DynamicObject[0]));
        List<OperateErrorInfo> errorInfoList = result.getAllErrorInfo();
        // The error list is logged at error level on every call, even when it is empty.
        LOGGER.error(errorInfoList.toString());
        // A failed result becomes a KDBizException carrying the result message, which the caller's
        // catch turns into a rollback.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        LOGGER.info("--------------------saveOrgInfoHis end--------------------");
    }

    private static void saveDefManageStratgy(DynamicObjectCollection baseOrgStructColl,
                                             List<Long> oldOrgList, Map<Long, Long> structRel) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_defmanagestratgy");
        // Stored strategies of the outside parents in oldOrgList, keyed by org id; these are the
        // only rows inheritance can start from.
        QFilter idFilter = new QFilter("adminorg", "in", oldOrgList);
        DynamicObject[] defManageStratgys = serviceHelper.query("adminorg.id, sourceorg.id, hrbu.id", new QFilter[]{idFilter});

        Map<Long, DynamicObject> sourceMap = Maps.newHashMapWithExpectedSize(defManageStratgys.length);
        for (DynamicObject defManageStratgy : defManageStratgys) {
            sourceMap.put(defManageStratgy.getLong("adminorg.id"), defManageStratgy);
        }

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("haos_defmanagestratgy");
        DynamicObjectCollection stratgys = new DynamicObjectCollection();
        for (DynamicObject baseOrgStruct : baseOrgStructColl) {
            Long orgId = baseOrgStruct.getLong("org.id");
            Long parentId = baseOrgStruct.getLong("parent");
            Date startDate = baseOrgStruct.getDate("startdate");
            if (startDate == null) {
                startDate = new Date();
            }

            // Skipped because saveRootDefManage already wrote this org's strategy in
            // syncBaseOrgToHR, or because the org itself was not synced (no pattern, or below one
            // without).
            if (orgId.equals(100000L) || !structRel.containsKey(orgId)) {
                continue;
            }

            DynamicObject source = findSourceOrg(structRel, sourceMap, parentId);
            // Both hrbu and source org default to 100000 when no ancestor has a stored strategy.
            Long hrbu = 100000L, sourceOrg = 100000L;
            if (source != null) {
                hrbu = source.getLong("hrbu.id");
                sourceOrg = source.getLong("sourceorg.id");
            }

            DynamicObject stratgy = new DynamicObject(mainEntityType);
            stratgy.set("adminorg", orgId);
            stratgy.set("effdt", startDate);
            stratgy.set("hrbu", hrbu);
            stratgy.set("sourceorg", sourceOrg);
            // inheritedorg is always the direct parent, while hrbu and source org come from the
            // nearest ancestor with a stored strategy.
            stratgy.set("inheritedorg", parentId);
            stratgy.set("stratgytype", "0");
            stratgy.set("enable", "1");
            stratgys.add(stratgy);
        }

        StratgyServiceHelper.saveDefManageRelStratgys(stratgys);
    }


    private static DynamicObject findSourceOrg(Map<Long, Long> structRel, Map<Long, DynamicObject> sourceMap, Long parentId) {
        // Example: batch org C has parent B in the batch, and B's parent A is outside with a
        // stored strategy. sourceMap misses B, structRel gives A, and A's row is found and stored
        // under B too. Later children of B then hit it directly. An unresolved climb ends with a
        // null parent, which HashMap accepts as a key.
        DynamicObject source = sourceMap.get(parentId);
        if (source == null && parentId != null && !parentId.equals(100000L)) {
            // Climbs through batch parents via structRel until a stored strategy is found, 100000
            // is reached or the parent is neither in the batch nor stored.
            source = findSourceOrg(structRel, sourceMap, structRel.get(parentId));
        }
        // Caches the result under the parent id, including a null result.
        sourceMap.put(parentId, source);
        return source;
    }
}
