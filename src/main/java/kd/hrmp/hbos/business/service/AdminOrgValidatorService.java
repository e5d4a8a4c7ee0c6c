/*
 * Checks a batch of administrative-organisation records before an operation and reports, under
 * string error keys, the ids that fail each check. The singleton's validator entry picks one
 * private check set by operation key. Each check reads fields from the passed objects and queries
 * stored organisations, structure rows, positions or organisation types through
 * HRBaseServiceHelper. Several checks build id maps from the batch and walk them recursively,
 * capped at 20 levels, so a parent or child link inside the batch can carry a pass or a block from
 * one record to another. The id 100000 is treated as the group root and is exempt from many of the
 * failures.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgValidatorService {

    /**
     * Created eagerly. The private constructor leaves getInstance as the only way to reach it, and
     * the class keeps no per-call state, so one instance serves every caller.
     */
    private static final AdminOrgValidatorService adminOrgValidatorService = new AdminOrgValidatorService();

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(AdminOrgValidatorService.class);

    public static AdminOrgValidatorService getInstance() {
        return adminOrgValidatorService;
    }

    private AdminOrgValidatorService() {
    }

    /**
     * 操作前校验
     * 
     * @param adminObjs
     * @param operateKey
     * @return
     */
    public Map<String, List<Long>> validator(DynamicObject[] adminObjs, String operateKey) {

        // Each key is an error code and its value lists the ids that failed that check; an empty
        // list means the check passed for the whole batch. An operation key that matches no case
        // leaves this empty map as the result.
        Map<String, List<Long>> result = new HashMap<>();

        switch (operateKey) {
            case "enable":
                // 启用
                result = enableValidator(adminObjs);
                break;
            case "disable":
                // 禁用
                result = disableValidator(adminObjs);
                break;
            case "save":
                // 保存
                result = saveBillValidator(adminObjs);
                break;
            case "submit":
                // 提交
                result = submitValidator(adminObjs);
                break;
            case "unsubmit":
                // 撤销
                result = unsubmitValidator(adminObjs);
                break;
            case "audit":
                // 审核
                result = auditValidator(adminObjs);
                break;
            case "unaudit":
                // 反审核
                result = unauditValidator(adminObjs);
                break;
            case "delete":
                // 删除
                result = deleteValidator(adminObjs);
                break;
            default:
                break;
        }

        return result;
    }

    private Map<String, List<Long>> enableValidator(DynamicObject[] adminObjs) {
        Map<String, List<Long>> result = new HashMap<>();

        // Enabling reports a single key, "parentUnEnable".
        List<Long> failedIds = checkParentOrgEnableStatus(adminObjs);

        result.put("parentUnEnable", failedIds);

        return result;
    }

    private Map<String, List<Long>> disableValidator(DynamicObject[] adminObjs) {

        Map<String, List<Long>> result = new HashMap<>();

        // Disabling can be blocked in two ways, reported under separate keys: by enabled child
        // organisations that are not in the batch, and by positions still attached to the
        // organisation.
        List<Long> hasSubOrgs = checkSubAdminOrgEnableStatus(adminObjs);

        result.put("hasSubOrgs", hasSubOrgs);

        List<Long> hasPositions = checkSubPositionEnableStatus(adminObjs);

        result.put("hasPosition", hasPositions);

        return result;
    }

    private Map<String, List<Long>> saveBillValidator(DynamicObject[] adminObjs) {

        Map<String, List<Long>> result = new HashMap<>();

        // The first map becomes the result and the later maps are merged into it. Their keys are
        // all distinct, so putAll never overwrites an earlier list.
        result = checkBillOrgInfos(adminObjs);
        result.putAll(validateBillAdminOrgTypeWithParentAdminOrg(adminObjs));
        result.putAll(validateBillAdminOrgNameDuplicate(adminObjs));
        result.putAll(validateBillAdminOrgNumberDuplicate(adminObjs));
        return result;
    }

    private Map<String, List<Long>> deleteValidator(DynamicObject[] adminObjs) {
        // Deletion is checked only for child organisations. See checkExistSubAdminOrg for which
        // records are considered at all.
        return checkExistSubAdminOrg(adminObjs);
    }

    /**
     * 提交校验
     *
     * @param adminObjs 组织数据
     * @return
     */
    private Map<String, List<Long>> submitValidator(DynamicObject[] adminObjs) {
        // Submit, unsubmit, audit and unaudit all report under the same "submit" key; only the
        // required status code differs ("A" here, "B" for unsubmit and audit, "C" for unaudit).
        Map<String, List<Long>> result = new HashMap<>();

        // 行政组织状态为暂存
        result.put("submit", statusValidator(adminObjs, "A"));

        return result;
    }

    /**
     * 撤销校验
     *
     * @param adminObjs 行政组织数据
     * @return
     */
    private Map<String, List<Long>> unsubmitValidator(DynamicObject[] adminObjs) {
        Map<String, List<Long>> result = new HashMap<>();

        // 行政组织状态为提交
        result.put("submit", statusValidator(adminObjs, "B"));

        return result;
    }

    /**
     * 审核校验
     *
     * @param adminObjs 行政组织数据
     * @return
     */
    private Map<String, List<Long>> auditValidator(DynamicObject[] adminObjs) {
        Map<String, List<Long>> result = new HashMap<>();
        // 行政组织状态为提交
        result.put("submit", statusValidator(adminObjs, "B"));

        return result;
    }

    /**
     * 反审核校验
     *
     * @param adminObjs 行政组织数据
     * @return
     */
    private Map<String, List<Long>> unauditValidator(DynamicObject[] adminObjs) {
        Map<String, List<Long>> result = new HashMap<>();
        result.put("submit", statusValidator(adminObjs, "C"));

        return result;
    }

    /**
     * 验证行政组织状态为是否为某类型
     *
     * @param adminObjs 行政组织DynamicObject[]
     * @param status 行政组织状态
     * @return 组织ID集合
     */
    private List<Long> statusValidator(DynamicObject[] adminObjs, String status) {
        // Records whose status differs from the expected code are reported, so the list holds
        // failures, not matches; an empty batch gives an empty list. The status is read with
        // toString, so it must be set on every record.
        List<Long> failedIds = new ArrayList<>();

        for (DynamicObject adminObj : adminObjs) {
            // 状态验证
            if (!status.equals(adminObj.get("status").toString())) {
                Long orgId = adminObj.getLong("id");
                failedIds.add(orgId);
            }
        }

        return failedIds;
    }

    /**
     * 存在下级行政组织
     *
     * @param adminObjs
     */
    private Map<String, List<Long>> checkExistSubAdminOrg(DynamicObject[] adminObjs) {
        // Only records with status "A" and enable "2" are checked; other records are neither
        // checked nor reported. The root id goes into its own "root" list instead of being
        // checked.
        List<Long> rootId = new ArrayList<>(), orgIds = new ArrayList<>();
        // 记录行政组织能否删除
        Map<Long, Boolean> canDeleteMap = new HashMap<>();
        for (DynamicObject orgObj : adminObjs) {
            handleOrgByStatusAndEnable(rootId, orgIds, canDeleteMap, orgObj);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        // A single query fetches the stored children of every candidate.
        QFilter idFilter = new QFilter("parent", "in", orgIds);
        DynamicObject[] childAdminOrgs = serviceHelper.query("id, parent.id", new QFilter[] {idFilter});
        List<Long> canNotDeleteIds = new ArrayList<>();
        Map<Long, List<Long>> parentIdMap = new HashMap<>();
        for (DynamicObject childAdminOrg : childAdminOrgs) {
            Long parentId = childAdminOrg.getLong("parent.id");
            Long orgId = childAdminOrg.getLong("id");
            // A child outside the batch blocks its parent at once. A child that is itself in the
            // batch is only recorded here, so the block can be passed up the tree afterwards.
            if (!orgIds.contains(orgId)) {
                if (!canNotDeleteIds.contains(parentId)) {
                    canNotDeleteIds.add(parentId);
                    canDeleteMap.put(parentId, Boolean.FALSE);
                }
            } else {
                addChildrenOrgId(parentIdMap, parentId, orgId);
            }
        }
        // Example: the batch holds A and its child B, and B has a stored child C that is not in
        // the batch. C blocks B (B set to false) and B is recorded under A. The walk then finds
        // A's child B blocked and adds A, so hasSubOrgs is [B, A].
        filterCanNotDisabledIds(orgIds, canDeleteMap, canNotDeleteIds, parentIdMap);
        Map<String, List<Long>> result = new HashMap<>();
        result.put("root", rootId);
        result.put("hasSubOrgs", canNotDeleteIds);
        return result;

    }

    /**
     * Only status "A" with enable "2" qualifies. The root id 100000 goes to rootId; any other
     * qualifying id goes to orgIds and defaults to deletable.
     */
    private void handleOrgByStatusAndEnable(List<Long> rootId, List<Long> orgIds, Map<Long, Boolean> canDeleteMap,
        DynamicObject orgObj) {
        Long orgId = orgObj.getLong("id");
        String status = orgObj.getString("status");
        String enable = orgObj.getString("enable");
        if ("A".equals(status) && HRStringUtils.equals(enable, "2")) {
            if (orgId == 100000L) {
                rootId.add(orgId);
            } else {
                orgIds.add(orgId);
                // 默认可删除
                canDeleteMap.put(orgId, Boolean.TRUE);
            }
        }
    }

    /**
     * Creates the child list on first use. The re-put is needed for a new list and harmless for an
     * existing one.
     */
    private void addChildrenOrgId(Map<Long, List<Long>> parentIdMap, Long parentId, Long orgId) {
        List<Long> childrenIds = parentIdMap.get(parentId);
        if (childrenIds == null) {
            childrenIds = new ArrayList<>();
        }
        childrenIds.add(orgId);
        parentIdMap.put(parentId, childrenIds);
    }

    /**
     * 组织单据校验（名称、时间、上级组织等校验）
     *
     * @param adminObjs 行政组织DynamicObject[]
     */
    private Map<String, List<Long>> checkBillOrgInfos(DynamicObject[] adminObjs) {
        // Each list collects ids for one error key. The ids are the referenced adminorg ids, not
        // the ids of the bill records.
        List<Long> effDateAfters = Lists.newArrayListWithExpectedSize(adminObjs.length),
            curDateAfters = Lists.newArrayListWithExpectedSize(adminObjs.length),
            noParentIds = Lists.newArrayListWithExpectedSize(adminObjs.length),
            selfIds = Lists.newArrayListWithExpectedSize(adminObjs.length),
            errorName = Lists.newArrayListWithExpectedSize(adminObjs.length);
        // Taken once, so every record is compared against the same moment.
        Date curDate = new Date();
        for (DynamicObject orgObj : adminObjs) {
            Date establishmentdate = (Date)orgObj.get("establishmentdate"), effdt = (Date)orgObj.get("effdt");
            Long orgId = orgObj.getLong("adminorg");
            // The root skips every check in this loop, including the parent checks, so a root bill
            // without a parent is not reported here.
            if (!orgId.equals(100000L)) {
                String name = orgObj.getString("name");
                // Only an index above 0 is reported, so a name that starts with an underscore
                // passes this check.
                int index = HRStringUtils.indexOfIgnoreCase(name, "_");
                if (index > 0) {
                    errorName.add(orgId);
                }
                // 成立日期开始时间大于生效时间
                if (HRDateTimeUtils.dayAfter(establishmentdate, effdt)) {
                    effDateAfters.add(orgId);
                }
                // 成立日期开始时间大于当前时间
                if (HRDateTimeUtils.dayAfter(establishmentdate, curDate)) {
                    curDateAfters.add(orgId);
                }
                // Read through HistoryEntityUtils; a null result means no parent is set.
                Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(orgObj, "parent");
                // 上级组织不能为空
                if (parentId == null && !orgId.equals(100000L)) {
                    noParentIds.add(orgId);
                } else if (orgId.equals(parentId)) {// 上级组织不能是自身
                    selfIds.add(orgId);
                }
            }
        }
        // Parents that are set but cannot be found are reported under the same noParent key as
        // missing parents.
        noParentIds.addAll(checkParentOrg(adminObjs));
        Map<String, List<Long>> result = new HashMap<>();
        result.put("effDateAfter", effDateAfters);
        result.put("curDateAfter", curDateAfters);
        result.put("noParent", noParentIds);
        result.put("parentSelf", selfIds);
        result.put("errorName", errorName);

        return result;
    }

    /**
     * Finds bills whose parent is neither stored nor in the same batch, and reports them together
     * with all their descendants in the batch.
     */
    private List<Long> checkParentOrg(DynamicObject[] adminObjs) {
        List<Long> noParentIds = Lists.newArrayListWithExpectedSize(adminObjs.length),
            parentIds = Lists.newArrayListWithExpectedSize(adminObjs.length);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(adminObjs.length);
        Map<Long, List<Long>> subOrgIdMap = new HashMap<>();
        for (DynamicObject orgObj : adminObjs) {
            // Bills with no parent are skipped because checkBillOrgInfos already reports them.
            Long parentId = (Long)orgObj.get("parent.id"), orgId = orgObj.getLong("adminorg");
            if (parentId != null) {// 上级组织为空的数据由另外的校验提示
                parentIds.add(parentId);
                orgIds.add(orgId);
                List<Long> subOrgIds = subOrgIdMap.get(parentId);
                if (subOrgIds == null) {
                    subOrgIds = new ArrayList<>();
                }
                subOrgIds.add(orgId);
                subOrgIdMap.put(parentId, subOrgIds);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter idFilter = new QFilter("id", "in", parentIds);
        // Each parent found in storage is then removed from parentIds, so what remains are parents
        // that are not stored yet.
        DynamicObject[] parentOrgObjs = serviceHelper.queryOriginalArray("id, name, number", new QFilter[] {idFilter});
        // 找出不存在的组织
        for (DynamicObject parentOrg : parentOrgObjs) {
            Long orgId = parentOrg.getLong("id");
            // Several orgs may share a parent, so every occurrence of a found parent is dropped.
            parentIds.removeIf(orgId::equals);
        }
        // A missing parent that is itself a bill in this batch is accepted, since it is saved
        // together with its child.
        List<Long> failedParentIds = filterNotExistsOrg(parentIds, orgIds);
        for (Long id : failedParentIds) {
            List<Long> failedOrgIds = subOrgIdMap.get(id);
            if (failedOrgIds == null) {
                failedOrgIds = new ArrayList<>();
            }
            // Example: parent X is neither stored nor in the batch, bill B has parent X, and bill
            // C has parent B. subOrgIdMap holds X→[B] and B→[C], so both B and C are reported.
            noParentIds.addAll(getFailedOrgIds(failedOrgIds, subOrgIdMap, 0));
        }
        return noParentIds;
    }

    /**
     * Keeps the parent ids that are not also bill ids in the batch. An empty list gives an empty
     * result.
     */
    private List<Long> filterNotExistsOrg(List<Long> parentIds, Set<Long> orgIds) {
        List<Long> failedParentIds = Lists.newArrayListWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(parentIds)) {
            for (Long parentId : parentIds) {
                if (!orgIds.contains(parentId)) {
                    failedParentIds.add(parentId);
                }
            }
        }
        return failedParentIds;
    }

    /**
     * Returns the given ids and, depth first, every descendant found in subOrgIdMap. Past 20
     * levels it adds nothing more, so a parent cycle among the bills ends instead of recursing
     * forever.
     */
    private List<Long> getFailedOrgIds(List<Long> failedOrgIds, Map<Long, List<Long>> subOrgIdMap, int level) {
        List<Long> orgIds = new ArrayList<>();
        if (level > 20) {// parent递归超过20层，有可能陷入死循环
            return orgIds;
        }
        orgIds.addAll(failedOrgIds);
        for (Long orgId : failedOrgIds) {
            List<Long> subOrgIds = subOrgIdMap.get(orgId);
            if (subOrgIds != null && subOrgIds.size() > 0) {
                orgIds.addAll(getFailedOrgIds(subOrgIds, subOrgIdMap, level + 1));
            }
        }
        return orgIds;
    }

    /**
     * Checks each bill against its stored parent: type compatibility by standard type, and that
     * the bill is not established before the parent. Parents are looked up only among stored
     * organisations, so a bill whose parent is new in the same batch skips both checks.
     */
    private Map<String, List<Long>> validateBillAdminOrgTypeWithParentAdminOrg(DynamicObject[] orgObjs) {
        Map<String, List<Long>> result = new HashMap<>();
        Map<Long, Long> parentMap = Maps.newHashMapWithExpectedSize(orgObjs.length);
        Map<Long, String> curObjTypeIdMap = Maps.newHashMapWithExpectedSize(orgObjs.length);
        List<Long> parentIds = Lists.newArrayListWithExpectedSize(orgObjs.length);
        for (DynamicObject orgObj : orgObjs) {
            // The maps are keyed by adminorg id, so two bills for the same organisation keep only
            // the later bill's parent and type.
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(orgObj, "parent"),
                orgId = orgObj.getLong("adminorg");
            Long typeId = HistoryEntityUtils.getDynamicObjectFieldId(orgObj, "adminorgtype");
            parentMap.put(orgId, parentId);
            // The type must be set, since toString is called on it directly. Type ids are kept as
            // strings to match the keys of the type maps built below.
            curObjTypeIdMap.put(orgId, typeId.toString());
            // A bill with no parent finds no entry in the parent maps below, so both checks are
            // skipped for it.
            parentIds.add(parentId);
        }
        // 所有父组织的ID及其组织性质ID的集合
        Map<Long, Date> parentEstablishmentDateMap = Maps.newHashMapWithExpectedSize(parentIds.size());
        // Also fills parentEstablishmentDateMap, so both maps are keyed by the same stored parent
        // ids.
        Map<Long, String> parentOrgTypeIdMap = getParentOrgOrgTypeIdMap(parentIds, parentEstablishmentDateMap);
        // 行政组织类型的标准组织id映射
        Map<String, String> orgTypeStdIdMap = getOrgTypeStdIdMap();
        // 成立日期早于父组织集合
        List<Long> establishmentErrorOrgId = Lists.newArrayListWithExpectedSize(orgObjs.length);
        for (DynamicObject orgObj : orgObjs) {
            Long orgId = orgObj.getLong("adminorg");
            Date establishmentDate = orgObj.getDate("establishmentdate");
            String currentTypeId = curObjTypeIdMap.get(orgId);
            Long parentId = parentMap.get(orgId);
            String parentTypeId = parentOrgTypeIdMap.get(parentId);
            Date parentEstablishmentDate = parentEstablishmentDateMap.get(parentId);
            // 上下级组织性质不同时，按标准组织规则校验
            if (!HRStringUtils.isEmpty(parentTypeId) && !HRStringUtils.equals(currentTypeId, parentTypeId)) {
                // The two types differ, so their standard types are compared. A pair that shares
                // the same standard type is accepted without checking the rules.
                String curTypeStdId = orgTypeStdIdMap.get(currentTypeId);
                String parentTypeStdId = orgTypeStdIdMap.get(parentTypeId);
                if (!HRStringUtils.equals(curTypeStdId, parentTypeStdId)) {
                    Map<String, List<Long>> ruleResult =
                        validateAdminOrgOrgTypeInfoByRules(parentTypeStdId, curTypeStdId, orgId);
                    // Every rule call returns both keys, so results from several bills are
                    // appended into one list per key instead of replacing each other.
                    ruleResult.forEach((key, ids) -> result.computeIfAbsent(key, k -> new ArrayList<>()).addAll(ids));
                }
            }
            if (!Objects.isNull(parentEstablishmentDate)) {
                Date parseEstablishmentDate = null;
                Date parseParentEstablishmentDate = null;
                try {
                    // Formatting and then re-parsing drops the time of day, so the comparison is
                    // on calendar dates. If parsing fails, the error is logged and the date stays
                    // null.
                    parseEstablishmentDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.formatDate(establishmentDate));
                    parseParentEstablishmentDate =
                        HRDateTimeUtils.parseDate(HRDateTimeUtils.formatDate(parentEstablishmentDate));
                } catch (ParseException e) {
                    logger.error(e);
                }
                // 成立日期早于父组织
                if (parentEstablishmentDate != null
                    && HRDateTimeUtils.dayBefore(parseEstablishmentDate, parseParentEstablishmentDate)
                    && (!orgId.equals(100000L))) {
                    // The root bill is never reported under ESTABLISH.
                    establishmentErrorOrgId.add(orgId);
                }
            }
        }
        result.put("ESTABLISH", establishmentErrorOrgId);
        return result;
    }

    /**
     * Reports bills whose number already belongs to a stored organisation outside the batch.
     * numberIdMap keeps one id per number, so if two bills share a number, only the later one is
     * mapped and reported; numbers within the batch are not compared with each other.
     */
    private Map<String, List<Long>> validateBillAdminOrgNumberDuplicate(DynamicObject[] dynamicObjects) {
        Map<String, List<Long>> result = new HashMap<>();
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(dynamicObjects.length),
            newOrgIds = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        // 编号不能重复
        List<String> numberList = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        Map<String, Long> numberIdMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            String number = dynamicObject.getString("number");
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(dynamicObject, "adminorg");
            numberList.add(number);
            numberIdMap.put(number, orgId);
            newOrgIds.add(orgId);
        });
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter numberFilter = new QFilter("number", "in", numberList),
            idFilter = new QFilter("id", "not in", newOrgIds);
        DynamicObject[] orgInfos =
            serviceHelper.queryOriginalArray("id, number", new QFilter[] {numberFilter, idFilter});
        // One id is added per matching stored row, so several stored organisations with the same
        // number give repeated ids.
        Arrays.stream(orgInfos).forEach(orgInfo -> {
            String number = orgInfo.getString("number");
            Long orgId = numberIdMap.get(number);
            if (!orgId.equals(100000L)) {
                orgIds.add(orgId);
            }
        });
        result.put("numberDuplicate", orgIds);
        return result;
    }

    /**
     * For each bill, a query on hbos_adminstruct looks for another organisation with the same name
     * under the same parent. A hit reports the bill unless it is the root. One query runs per
     * bill.
     */
    private Map<String, List<Long>> validateBillAdminOrgNameDuplicate(DynamicObject[] dynamicObjects) {
        Map<String, List<Long>> result = new HashMap<>();
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long parentId = (Long)dynamicObject.get("parent.id"),
                currentOrgId = HistoryEntityUtils.getDynamicObjectFieldId(dynamicObject, "adminorg");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
            // 下级组织名称不允许重复
            ILocaleString nameString = dynamicObject.getLocaleString("name");
            String orgName = dynamicObject.get("name").toString();
            // A bill whose plain name string is empty but which has some locale value set is not
            // checked.
            if (!HRStringUtils.isEmpty(orgName) || nameString.getLocaleValue_en() == null
                && nameString.getLocaleValue_zh_CN() == null && nameString.getLocaleValue_zh_TW() == null) {
                QFilter idFilter = new QFilter("parent.id", "=", parentId),
                    nameFilter = new QFilter("adminorg.name", "=", orgName),
                    excludeSelfFilter = new QFilter("adminorg.id", "!=", currentOrgId);
                // excludeSelfFilter stops the bill's own stored row from counting as a duplicate
                // of itself.
                QFilter[] orgFilterArray = {idFilter, nameFilter, excludeSelfFilter};
                DynamicObject[] adminOrgDynObjArray = serviceHelper.query("id,parent.name", orgFilterArray);
                if ((adminOrgDynObjArray.length > 0) && (!currentOrgId.equals(100000L))) {
                    orgIds.add(currentOrgId);
                }
            }
        }
        result.put("nameDuplicate", orgIds);
        return result;
    }

    /**
     * Maps each enabled organisation type id to its standard type id, both as strings. Disabled
     * types are left out, so looking them up returns null.
     */
    private Map<String, String> getOrgTypeStdIdMap() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorgtype");
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject[] typeStds =
            serviceHelper.queryOriginalArray("id, adminorgtypest", new QFilter[] {qFilter});
        Map<String, String> orgTypeStdIdMap = Maps.newHashMapWithExpectedSize(typeStds.length);
        for (DynamicObject typeStd : typeStds) {
            Long stdId = typeStd.getLong("adminorgtypest"), typeId = typeStd.getLong("id");
            orgTypeStdIdMap.put(typeId.toString(), stdId.toString());
        }
        return orgTypeStdIdMap;
    }

    /**
     * Queries the stored parents once. It returns parent id → type id as a string and writes
     * parent id → establishment date into establishmentDateMap. A parent id with no stored row
     * gets no entry in either map.
     */
    private Map<Long, String> getParentOrgOrgTypeIdMap(List<Long> parentIds, Map<Long, Date> establishmentDateMap) {
        Map<Long, String> parentOrgTypeIdMap = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter idFilter = new QFilter("id", "in", parentIds);
        QFilter[] orgFilterArray = {idFilter};
        DynamicObject[] adminOrgDynObjArray = serviceHelper
            .queryOriginalArray("id,adminorgtype, establishmentdate", orgFilterArray);

        if (adminOrgDynObjArray != null) {
            for (DynamicObject orgObj : adminOrgDynObjArray) {
                Long typeId = orgObj.getLong("adminorgtype");
                Long orgId = orgObj.getLong("id");
                Date establishmentDate = orgObj.getDate("establishmentdate");
                parentOrgTypeIdMap.put(orgId, typeId.toString());
                establishmentDateMap.put(orgId, establishmentDate);
            }
        }
        return parentOrgTypeIdMap;
    }

    /**
     * 组织性质的标准组织规则验证
     *
     * @param parentOrgTypeStdId 上级组织性质标准ID
     * @param curOrgTypeStdId 当前组织性质标准ID
     * @param orgId 组织id
     * @return 组织性质错误的orgId集合
     */
    private Map<String, List<Long>> validateAdminOrgOrgTypeInfoByRules(String parentOrgTypeStdId,
        String curOrgTypeStdId, Long orgId) {
        Map<String, List<Long>> result = new HashMap<>();
        List<Long> groupIds = new ArrayList<>(), companyIds = new ArrayList<>();
        // Rule table: a "1010" org needs a "1010" or "1030" parent, and a "1020" org may not sit
        // under a "1040" parent. Other standard ids, and none (a disabled or unmapped type), are not
        // checked.
        switch (String.valueOf(curOrgTypeStdId)) {
            case "1010": // 集团级标准组织
                // 上级标准组织只能是 1010 或 1030
                if (!("1010".equals(parentOrgTypeStdId) || "1030".equals(parentOrgTypeStdId))) {
                    groupIds.add(orgId);
                }
                break;
            case "1020": // 公司级标准组织
                // 上级标准组织不能是 1040
                if ("1040".equals(parentOrgTypeStdId)) {
                    companyIds.add(orgId);
                }
                break;
            default:
                break;
        }
        // Both keys are always returned, possibly empty, so the caller can merge them without
        // checking.
        result.put("groupValid", groupIds);
        result.put("companyValid", companyIds);
        return result;
    }

    /**
     * 启用校验
     *
     * @param adminObjs 行政组织DynamicObject[]
     * @return
     */
    private List<Long> checkParentOrgEnableStatus(DynamicObject[] adminObjs) {
        // A record can be enabled if its stored parent is enabled ("1"), if it is the root, or if
        // it can reach such a record through parents in the same batch.
        List<Long> failedIds = new ArrayList<>();
        Map<Long, Boolean> orgEnableMap = new HashMap<>();
        Map<Long, Long> parentMap = Maps.newHashMapWithExpectedSize(adminObjs.length);
        // 当前组织状态可启用放入缓存
        for (DynamicObject adminObj : adminObjs) {
            String enable = adminObj.getString("parent.enable");
            Long adminOrgId = adminObj.getLong("id");
            Long parentId = adminObj.getLong("parent.id");
            // 父组织禁用并且不是集团根组织
            if (!HRStringUtils.equals(enable, "1") && (!adminOrgId.equals(100000L))) {
                // This first pass looks only at the direct parent's enable value. The second pass
                // below lets a record pass through a parent that is in the batch.
                orgEnableMap.put(adminOrgId, Boolean.FALSE);
            } else {
                orgEnableMap.put(adminOrgId, Boolean.TRUE);
            }
            parentMap.put(adminOrgId, parentId);
        }
        // 递归判断当前组织的父级组织是否可启用
        for (DynamicObject adminObj : adminObjs) {
            Long adminOrgId = adminObj.getLong("id");
            // Example: the batch holds P, whose parent is enabled, and C, whose parent is P (still
            // disabled in storage). C starts as false, but isCanEnable follows C→P, finds P true,
            // and C passes, so enabling both together is accepted.
            if (isCanEnable(adminOrgId, orgEnableMap, parentMap, 0)) {
                // Writing true back lets records later in the loop pass through this one at once.
                orgEnableMap.put(adminOrgId, Boolean.TRUE);
            } else {
                // 集团根组织是可以启用的
                if (!adminOrgId.equals(100000l)) {
                    failedIds.add(adminOrgId);
                }
            }
        }

        return failedIds;
    }

    /**
     * 存在下级可用行政组织
     *
     * @param adminObjs
     * @return 不能禁用的行政组织ID集合
     */
    private List<Long> checkSubAdminOrgEnableStatus(DynamicObject[] adminObjs) {
        // Every record starts as disable-able. The query below then looks for children that can
        // block it.
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(adminObjs.length);
        // 记录行政组织能否被禁用
        Map<Long, Boolean> canDisableMap = Maps.newHashMapWithExpectedSize(adminObjs.length);
        for (DynamicObject orgObj : adminObjs) {
            Long orgId = orgObj.getLong("id");
            orgIds.add(orgId);
            // 默认可禁用
            canDisableMap.put(orgId, Boolean.TRUE);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        // Only enabled children (adminorg.enable "1") can block disabling.
        QFilter idFilter = new QFilter("parent", "in", orgIds),
            enableFilter = new QFilter("adminorg.enable", "=", "1");
        DynamicObject[] subAdminOrgs =
            serviceHelper.query("adminorg.id, parent.id", new QFilter[] {idFilter, enableFilter});
        List<Long> canNotDisableIds = new ArrayList<>();
        Map<Long, List<Long>> parentIdMap = new HashMap<>();
        for (DynamicObject subAdminOrg : subAdminOrgs) {
            Long parentId = subAdminOrg.getLong("parent.id");
            Long orgId = subAdminOrg.getLong("adminorg.id");
            // As for deletion, a child outside the batch blocks its parent at once. A child that
            // is also being disabled is recorded, so filterCanNotDisabledIds can pass the block
            // upward.
            if (!orgIds.contains(orgId)) {
                if (!canNotDisableIds.contains(parentId)) {
                    canNotDisableIds.add(parentId);
                    canDisableMap.put(parentId, Boolean.FALSE);
                }
            } else {
                addChildrenOrgId(parentIdMap, parentId, orgId);
            }
        }
        filterCanNotDisabledIds(orgIds, canDisableMap, canNotDisableIds, parentIdMap);
        return canNotDisableIds;
    }

    /**
     * Adds, in place, each id from orgIds that checkCanDisabled rejects. Ids already listed are
     * skipped, so each id appears once. Both the disable and delete checks use this method.
     */
    private void filterCanNotDisabledIds(List<Long> orgIds, Map<Long, Boolean> canDisableMap,
        List<Long> canNotDisableIds, Map<Long, List<Long>> parentIdMap) {
        for (Long orgId : orgIds) {
            if (!canNotDisableIds.contains(orgId) && !checkCanDisabled(orgId, canDisableMap, parentIdMap, 0)) {
                canNotDisableIds.add(orgId);
            }
        }
    }

    /**
     * 存在下级岗位的行政组织
     *
     * @param adminObjs
     * @return
     */
    private List<Long> checkSubPositionEnableStatus(DynamicObject[] adminObjs) {
        // Positions with enable "1" or "2" block disabling; positions in any other state do not.
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(adminObjs.length);
        for (DynamicObject orgObj : adminObjs) {
            Long orgId = orgObj.getLong("id");
            orgIds.add(orgId);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_position");
        QFilter idFilter = new QFilter("adminorg", "in", orgIds),
            statusFilter =
                new QFilter("enable", "in", new String[] {"1", "2"});

        // 查询这些行政组织下的岗位
        DynamicObject[] positions =
            serviceHelper.query("adminorg.id", new QFilter[] {idFilter, statusFilter});
        // 存在下级岗位的行政组织Id
        List<Long> hasPositionIds = new ArrayList<>();
        for (DynamicObject position : positions) {
            Long orgId = position.getLong("adminorg.id");
            // Each organisation id is listed once, in the order its first position came back.
            if (!hasPositionIds.contains(orgId)) {
                hasPositionIds.add(orgId);
            }
        }
        return hasPositionIds;

    }

    /**
     * Returns true as soon as the walk reaches a record flagged true. It returns false when the
     * parent is not in the batch or after 20 levels, so a parent cycle among false records ends.
     */
    private boolean isCanEnable(Long orgId, Map<Long, Boolean> orgEnableMap, Map<Long, Long> parentMap, int level) {
        if (level > 20) {// parent递归超过20层，有可能陷入死循环
            return false;
        }
        // orgId is always a key here: callers start from a batch id, and the recursion only
        // follows parents that are in the map, so the unboxing never meets null.
        Boolean isCanEnable = orgEnableMap.get(orgId);
        if (isCanEnable) {
            return true;
        }
        Long parentId = parentMap.get(orgId);
        if (parentId == null || orgEnableMap.get(parentId) == null) {
            return false;
        } else {
            return isCanEnable(parentId, orgEnableMap, parentMap, level + 1);
        }
    }

    /**
     * Returns false if this record, or any descendant in the batch found through parentIdMap, is
     * blocked. Past 20 levels it returns true, so a cycle ends without blocking.
     */
    private boolean checkCanDisabled(Long orgId, Map<Long, Boolean> canDisableMap, Map<Long, List<Long>> parentIdMap,
        int level) {
        if (level > 20) {// parent递归超过20层，有可能陷入死循环
            return true;
        }
        // Every id reached is in canDisableMap: the start ids come from the batch, and parentIdMap
        // lists only children that are in the batch.
        if (!canDisableMap.get(orgId)) {
            return false;
        }
        List<Long> childrenIds = parentIdMap.get(orgId);
        if (childrenIds != null) {
            for (Long childId : childrenIds) {
                if (!checkCanDisabled(childId, canDisableMap, parentIdMap, level + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

}
