/*
 * Saves and reads "hbos_orgrefred" records that link an old org to a new org, and follows those
 * links backward from a new org. queryOldOrgIdByNewOrgId(Long) starts the recursive walk with a
 * limit of 10 steps.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgRefRecordService {

    private static final String NEW_ORG = "neworg";
    private static final String OLD_ORG = "oldorg";

    public void saveRefRecord(DynamicObject[] dyArr) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_orgrefred");
        serviceHelper.save(dyArr);
    }

    public Long queryNewOrgIdByOldOrgId(Long orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_orgrefred");
        QFilter orgIdFilter = new QFilter(OLD_ORG, "=", orgId);

        // Returns null when no record names the org as old.
        DynamicObject orgDy = serviceHelper.queryOne(NEW_ORG, orgIdFilter);

        if(Objects.nonNull(orgDy)) {
            return orgDy.getDynamicObject(NEW_ORG).getLong("id");
        }
        return null;
    }

    /**
     * Example: if C replaced B and B replaced A, the result is [C, B, A]; at most 10 lookups run,
     * so the list holds at most 11 ids.
     */
    public List<Long> queryOldOrgIdByNewOrgId( Long orgId) {
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(10);
        orgIdList.add(orgId);
        queryOldOrgIdByNewOrgId(orgId, 10, 0, orgIdList);
        return orgIdList;
    }

    public DynamicObject[] queryOrgRefRedByOldOrgId(List<Long> oldOrgIdList) {
        QFilter orgIdFilter = new QFilter(OLD_ORG, "in", oldOrgIdList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_orgrefred");

        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgIdFilter});
    }

    private void queryOldOrgIdByNewOrgId( Long orgId, int maxQuery, int currentNum, List<Long> orgIdList) {
        // The step limit also ends the walk if the links form a cycle.
        if(currentNum >= maxQuery) return;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_orgrefred");
        QFilter orgIdFilter = new QFilter(NEW_ORG, "=", orgId);
        DynamicObject orgDy = serviceHelper.queryOne(OLD_ORG, orgIdFilter);
        if(Objects.nonNull(orgDy)) {
            orgId = orgDy.getDynamicObject(OLD_ORG).getLong("id");
            orgIdList.add(orgId);
            queryOldOrgIdByNewOrgId(orgId, maxQuery, currentNum+1, orgIdList);
        }
    }
}
