package kd.hrmp.hbos.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Admin-org test data beyond HostFixture: BOS orgs of the org tree, and org status changes.
 */
public final class AdminOrgFixture {

    private AdminOrgFixture() {
    }

    /** Audits the org types with a BOS org pattern each (type id + 1) and adds a BOS org for each stored org, under the same id. */
    public static void bosOrgs() {
        HRBaseServiceHelper types = new HRBaseServiceHelper("hbos_adminorgtype");
        for (DynamicObject type : types.query(new QFilter[0])) {
            type.set("status", "C");
            type.set("orgpattern", HostFixture.ref("bos_org_pattern", type.getLong("id") + 1));
            types.saveOne(type);
        }
        List<OrgParam> params = new ArrayList<>();
        for (DynamicObject org : MemoryStore.list("hbos_adminorg")) {
            OrgParam param = new OrgParam();
            param.setCustomOrgId(org.getLong("id"));
            param.setName(org.getString("name"));
            param.setNumber(org.getString("number"));
            param.setParentId(org.getLong("parent"));
            params.add(param);
        }
        OrgUnitServiceHelper.add(params);
    }

    /** The BOS org structure row of an org. */
    public static DynamicObject bosStructure(long orgId) {
        return new HRBaseServiceHelper("bos_adminorg_structure").queryOne(new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** Sets the enable status of stored orgs. */
    public static void enable(String enable, long... orgIds) {
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("hbos_adminorg");
        for (long orgId : orgIds) {
            DynamicObject org = orgs.queryOne(orgId);
            org.set("enable", enable);
            orgs.saveOne(org);
        }
    }
}
