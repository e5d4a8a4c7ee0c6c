/*
 * Finds which admin-org change bills move an org under a new parent, cross into another company or
 * target an org whose enable value is "0", and builds per-bill mappings to the history records of
 * each bill org and the orgs loaded beneath it. hanldeOrgStruct drives buildOrgTree, which loads
 * the bill orgs' structure long numbers, then the rows whose long numbers lie under them, then
 * history records for all of those orgs, and groups these per bill org. Both structure queries
 * write org statuses into orgAndStatusMap, which is handed to every mapping and is only ever added
 * to, so one instance keeps statuses across calls. The judge methods each run their own query over
 * the given bills and share no state.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.model.BillHisEntityMapping;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

import org.apache.commons.lang3.StringUtils;

public class AdminOrgChangeService {

    private OrgHistoryHelper historyHelper;
    private OrgBillConvertHelper billConvertHelper;

    /**
     * Org id to status, filled by both structure queries (later rows overwrite earlier ones) and
     * never cleared.
     */
    private Map<Long, String> orgAndStatusMap;

    public AdminOrgChangeService(OrgBillConvertHelper billConvertHelper, OrgHistoryHelper historyHelper) {
        this.billConvertHelper = billConvertHelper;
        this.historyHelper = historyHelper;
        this.orgAndStatusMap = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * Builds both helpers from the page model, with the history entity type fixed at "1010".
     */
    public AdminOrgChangeService(AdminOrgPageInfoModel adminOrgPageInfoModel) {
        String hisEntityType = "1010";

        this.billConvertHelper = new OrgBillConvertHelper(hisEntityType, adminOrgPageInfoModel.getAdminOrgchangeBillPageNumber());

        this.historyHelper = new OrgHistoryHelper(hisEntityType, "adminorg");

        this.orgAndStatusMap = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * 异动数据级联处理
     * @param adminOrgPageInfoModel
     * @param billDyList
     * @return
     */
    public List<BillHisEntityMapping> hanldeOrgStruct(AdminOrgPageInfoModel adminOrgPageInfoModel, List<DynamicObject> billDyList) {
        // On an empty bill list no query runs and this empty list is returned.
        List<BillHisEntityMapping> crossCompanyDep = Lists.newArrayListWithCapacity(billDyList.size());
        if (!CollectionUtils.isEmpty(billDyList)) {
            crossCompanyDep = buildOrgTree(adminOrgPageInfoModel, billDyList);
            // Runs only after all mappings exist, so the shared status map already holds the
            // statuses from both structure queries.
            crossCompanyDep.forEach(m -> m.initializeChildren(this.billConvertHelper));
        }
        return crossCompanyDep;
    }

    /**
     * 执行命令-判断调整上级是否变化
     * @param billDyList
     * @return
     */
    public List<DynamicObject> judgeOrgChangeParent(AdminOrgPageInfoModel adminOrgPageInfoModel, List<DynamicObject> billDyList) {
        // A duplicate org id appears twice in the filter but yields one entry in the map below.
        List<Long> orgIdList = billDyList.stream().map(billDy -> billDy.getLong("adminorg.id")).collect(Collectors.toList());
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper(adminOrgPageInfoModel.getAdminStructPageNumber());
        QFilter orgIdQFilter = new QFilter("adminorg", "in", orgIdList);
        Map<Long, Long> beforeOrgAndParentMap = Maps.newHashMapWithExpectedSize(orgIdList.size());
        // Reads the current parent from the structure entity with no data-status filter; if an org
        // has several rows, the last one read wins.
        try(DataSet beforeOrgDataSet = structServiceHelper.queryDataSet("AdminOrgChangeService.hanldeOrgStruct", "adminorg,parent", new QFilter[]{orgIdQFilter})) {
            beforeOrgDataSet.forEach(dy->beforeOrgAndParentMap.put(dy.getLong("adminorg"), dy.getLong("parent")));
        }
        List<DynamicObject> changeParentOrgList = Lists.newArrayListWithExpectedSize(billDyList.size());
        billDyList.forEach(billDy -> {
            // Example: bill parent 200 against stored parent 100 counts as a change; an org with
            // no structure row and bill parent 0 does not.
            long afterParentOrgId = billDy.getLong("parent.id");
            Long beforeParentOrgId = beforeOrgAndParentMap.get(billDy.getLong("adminorg.id"));
            // Compared by value; an org with no struct row reads as having no parent (0).
            if(afterParentOrgId != (beforeParentOrgId == null ? 0L : beforeParentOrgId)) {
                changeParentOrgList.add(billDy);
            }

        });
        return changeParentOrgList;
    }

    /**
     * 判断单据中的组织是否跨公司调整，并回写新的所属公司
     * @param billDyList
     * @return
     */
    public List<DynamicObject> judgeCrossCompanyDyList(AdminOrgPageInfoModel adminOrgPageInfoModel, List<DynamicObject> billDyList) {
        List<DynamicObject> crossCompanyOrgList = Lists.newArrayListWithExpectedSize(billDyList.size());
        // Keeps bills whose org type id is "1040" or "1030", using the nested adminorgtypest id
        // when the type id is null.
        List<DynamicObject> companyParent = billDyList.stream().filter(billDy -> {
            String adminTypeId = billDy.getString("adminorgtype.id");
            if(Objects.isNull(adminTypeId)) {
                adminTypeId = billDy.getString("adminorgtype.adminorgtypest.id");
            }
            return HRStringUtils.equals(adminTypeId, "1040")
                    || HRStringUtils.equals(adminTypeId, "1030");
        }).collect(Collectors.toList());

        // Without such bills no query runs.
        if(CollectionUtils.isEmpty(companyParent)) {
            return crossCompanyOrgList;
        }
        List<Long> parentOrgIdList = companyParent.stream().map(dy -> dy.getLong("parent.id")).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(adminOrgPageInfoModel.getAdminorgHisPageNumber());
        // Only the current history version (datastatus "1") of each parent is read.
        QFilter statusQFilter = new QFilter("datastatus", "=", "1");
        QFilter orgIdQFilter = new QFilter("bo", "in", parentOrgIdList);

        DynamicObject[] companyArr = serviceHelper.query("bo,company", new QFilter[]{orgIdQFilter, statusQFilter});

        Map<Long, Long> orgIdAndCompanyMap = Maps.newHashMapWithExpectedSize(16);
        // Collectors.toMap throws IllegalStateException if two current rows share the same bo.
        if(Objects.nonNull(companyArr)) {
            orgIdAndCompanyMap.putAll(Arrays.stream(companyArr).collect(Collectors.toMap(dy->dy.getLong("bo"), dy->dy.getLong("company.id"))));
        }
        companyParent.stream().forEach(billDy -> {
            Long parentOrgId = billDy.getLong("parent.id");
            // A parent with no current history row yields null here, which never equals the bill's
            // boxed company id, so that bill is counted as crossing.
            Long afterCompanyId = orgIdAndCompanyMap.get(parentOrgId);
            Long beforeCompanyId = billDy.getLong("company.id");
            // Example: bill company 10 and parent company 20 adds the bill and rewrites its
            // company.id to 20, changing the caller's object in place.
            if(Objects.equals(beforeCompanyId, afterCompanyId)) {
                return;
            }
            crossCompanyOrgList.add(billDy);
            billDy.set("company.id", afterCompanyId);
        });
        return crossCompanyOrgList;
    }

    /**
     * 通过组织ID加载组织结构的长编码
     * @param adminOrgPageInfoModel
     * @param orgIdList
     * @return
     */
    private Map<Long, String> queryStructLongNumberByOrgIdList(AdminOrgPageInfoModel adminOrgPageInfoModel, List<Long> orgIdList) {
        // Reads the current history structure rows of the given orgs, including their status.
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper(adminOrgPageInfoModel.getAdminstructhisPageNumber());
        QFilter adminOrgQFilter = new QFilter("adminorg", "in", orgIdList);
        QFilter datastatusQFilter = new QFilter("datastatus", "=", "1");

        DynamicObject[] dyArr = structServiceHelper.query("adminorg.id,adminorg.status,structlongnumber", new QFilter[]{adminOrgQFilter, datastatusQFilter});
        if(Objects.nonNull(dyArr)) {
            // The children query leaves out the bill's own orgs, so their status goes into the
            // shared map here.
            Arrays.stream(dyArr).forEach(dy -> this.orgAndStatusMap.put(dy.getLong("adminorg.id"), dy.getString("adminorg.status")));
            // Two current rows for one org make toMap throw IllegalStateException.
            return Arrays.stream(dyArr).collect(Collectors.toMap(dy->dy.getLong("adminorg.id"), dy->dy.getString("structlongnumber")));
        }
        // With no rows, no long numbers reach the children query, which then returns empty as
        // well.
        return Maps.newHashMapWithExpectedSize(0);
    }

    private List<BillHisEntityMapping> buildOrgTree(AdminOrgPageInfoModel adminOrgPageInfoModel, List<DynamicObject> billDyList) {
        // Bill id to org id; two bills with the same id make toMap throw.
        Map<String, Long> billAndOrgMap = billDyList.stream().collect(Collectors.toMap(dy->dy.getString("id"), dy->dy.getLong("adminorg.id")));
        Map<Long, String> orgIdAndStructLongnumberMap = this.queryStructLongNumberByOrgIdList(adminOrgPageInfoModel, Lists.newArrayList(billAndOrgMap.values()));

        // The children query matches only long numbers with "!" after the given one, so the bill
        // orgs themselves are missing from its result.
        Map<Long, String> childrenOrgMap = this.queryChildrenOrgIdTreeListByLongNumberList(adminOrgPageInfoModel, orgIdAndStructLongnumberMap.values());
        // 将组织自身ID与结构长编码放进去
        childrenOrgMap.putAll(orgIdAndStructLongnumberMap);

        List<Long> orgIdList = Lists.newArrayList(childrenOrgMap.keySet());
        // History records for all orgs are loaded in one call and then split in memory per bill
        // org.
        List<EntityHisDynamicObjectModel> entityList = this.getEntityHistoryDynamicObjectByOrgIdList(orgIdList, "1");

        Map<Long, List<EntityHisDynamicObjectModel>> orgAndChildrenMap = Maps.newHashMapWithExpectedSize(orgIdAndStructLongnumberMap.size());
        // Each bill org scans every loaded org, so the cost grows with bill orgs times loaded
        // orgs.
        orgIdAndStructLongnumberMap.entrySet().stream().forEach(entry->{
            // The org's own row and every loaded row below it ("A!B" and "A!B!C", not "A!BC").
            Set<Long> orgIdSet = childrenOrgMap.entrySet().stream().filter(e->StringUtils.equals(e.getValue(), entry.getValue())
                    || StringUtils.startsWith(e.getValue(), entry.getValue() + "!")).map(e->e.getKey()).collect(Collectors.toSet());
            List<EntityHisDynamicObjectModel>  childrenEntityList = entityList.stream().filter(hisEntity->orgIdSet.contains(hisEntity.getOrgId())).collect(Collectors.toList());
            orgAndChildrenMap.put(entry.getKey(),childrenEntityList);
        });

        // One mapping per bill, in input order; a bill org without a current structure row gets a
        // null children list, since the map is keyed only by those rows.
        return billDyList.stream().map(billDy-> {
            Long orgId = billDy.getLong("adminorg.id");
            BillHisEntityMapping mapping = new BillHisEntityMapping();
            mapping.setBillDy(billDy);
            mapping.setChildrenList(orgAndChildrenMap.get(orgId));
            mapping.setOrgAndStatusMap(this.orgAndStatusMap);
            mapping.setAdminOrgPageInfoModel(adminOrgPageInfoModel);
            return mapping;
        }).collect(Collectors.toList());
    }

    /**
     * 通过结构长编码查询子节点树，并且执行的组织数据可用
     * @param adminOrgPageInfoModel
     * @param longNumberList
     * @return
     */
    public Map<Long, String> queryChildrenOrgIdTreeListByLongNumberList(AdminOrgPageInfoModel adminOrgPageInfoModel, Collection<String> longNumberList) {
        // An empty collection returns an empty map without querying.
        if(CollectionUtils.isEmpty(longNumberList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(adminOrgPageInfoModel.getAdminstructhisPageNumber());

        // Builds one OR clause per long number, each being prefix match AND datastatus "1", so a
        // single query covers all subtrees.
        QFilter longNumberQFilter = null;
        for (String longNumber : longNumberList) {
            if (Objects.isNull(longNumberQFilter)) {
                longNumberQFilter = buildLongNumberAndStatusQF(longNumber, Lists.newArrayList("1"));
            } else {
                longNumberQFilter.or(buildLongNumberAndStatusQF(longNumber, Lists.newArrayList("1")));
            }
        }

        // Only orgs whose enable value is "1" or "2" are kept.
        QFilter enableQFilter = new QFilter("adminorg.enable", "in", Lists.newArrayList("1", "2"));
        QFilter[] filters = new QFilter[] {longNumberQFilter, enableQFilter};
        Map<Long, String> orgAndStructlongnumberMap = Maps.newHashMapWithExpectedSize(16);
        try (DataSet orgDataSet = serviceHelper.queryDataSet("AdminOrgChangeService.queryChildrenOrgIdTreeListByLongNumberList",
                "adminorg.id,adminorg.enable,adminorg.status,structlongnumber", filters)) {
            while (orgDataSet.hasNext()) {
                Row row = orgDataSet.next();
                Long orgId = row.getLong("adminorg.id");
                String structlongnumber = row.getString("structlongnumber");
                String status = row.getString("adminorg.status");

                orgAndStructlongnumberMap.put(orgId, structlongnumber);
                // Statuses also go into the shared map, overwriting any earlier value for the same
                // org.
                this.orgAndStatusMap.put(orgId, status);
            }
        }
        return orgAndStructlongnumberMap;
    }

    /**
     * Delegates to the history helper built with the entity type and "adminorg".
     */
    private List<EntityHisDynamicObjectModel> getEntityHistoryDynamicObjectByOrgIdList(List<Long> orgIds, String dataStatus) {
        return this.historyHelper.getEntityHistoryDynamicObjectByOrgIds(orgIds, dataStatus);
    }


    private QFilter buildLongNumberAndStatusQF(String longNumber, List<String> dataStatusList) {
        // Example: long number "A!B" gives the pattern "A!B!%", which matches "A!B!C" but neither
        // "A!B" itself nor "A!BC".
        QFilter longnumberQFilter = new QFilter("structlongnumber", "like", longNumber + "!" + "%");
        QFilter statusQFilter = new QFilter("datastatus", "in", dataStatusList);
        longnumberQFilter.and(statusQFilter);
        return longnumberQFilter;
    }

    /**
     * Returns those bills whose org's enable value is "0"; orgs absent from the query give null
     * and are left out.
     */
    public List<DynamicObject> judgeOrgStatusDisabled(AdminOrgPageInfoModel adminOrgPageInfoModel, List<DynamicObject> changeParentDys) {
        List<Long> orgIdList = changeParentDys.stream().map(dy->dy.getLong("adminorg.id")).collect(Collectors.toList());
        HRBaseServiceHelper adminOrgService = new HRBaseServiceHelper(adminOrgPageInfoModel.getAdminOrgPageNumber());
        QFilter orgIdFilter = new QFilter("id", "in", orgIdList);
        HashMap<Long,String> orgIdAndEnable = Maps.newHashMapWithExpectedSize(16);
        try(DataSet orgDataSet = adminOrgService.queryDataSet("AdminOrgChangeService.judgeOrgStatusDisabled", "id,enable", new QFilter[]{orgIdFilter})) {
            while (orgDataSet.hasNext()) {
                Row next = orgDataSet.next();
                orgIdAndEnable.put(next.getLong("id"), next.getString("enable"));
            }
        }
        return changeParentDys.stream().filter(dy->HRStringUtils.equals("0", orgIdAndEnable.get(dy.getLong("adminorg.id"))))
                .collect(Collectors.toList());
    }
}
