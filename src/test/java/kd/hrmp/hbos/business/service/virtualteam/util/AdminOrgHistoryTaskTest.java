/*
 * Checks that AdminOrgHistoryTask, run with the current request context and an empty parameter
 * map, effects only the submitted change bills that are due today. Bill 9201 for DEPT1, dated
 * day(0), becomes effective and renames the org. Bill 9202 for DEPT2, dated day(1), stays
 * unapplied.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.OrgChangeFixture.bill;
import static kd.hrmp.hbos.business.OrgChangeFixture.context;
import static kd.hrmp.hbos.business.OrgChangeFixture.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.OrgChangeFixture;
import kd.hrmp.hbos.business.service.AdminOrgChangeServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;

/** OC13: the scheduled effect of the change bills due today. */
class AdminOrgHistoryTaskTest {

    @Test
    void effectsTheSubmittedBillsDueToday() {
        OrgChangeFixture.orgsWithHistory();
        DynamicObject due = bill(9201L, DEPT1, day(0));
        due.set("name", new OrmLocaleValue("Sales"));
        DynamicObject later = bill(9202L, DEPT2, day(1));
        later.set("name", new OrmLocaleValue("Later"));
        AdminOrgValidContext context = context();
        // The helper is built from the context's operation parameters and must also be given the
        // context itself before submitting.
        AdminOrgChangeServiceHelper helper = new AdminOrgChangeServiceHelper(context.getOpInvocationParams());
        helper.setContext(context);
        // Both bills are submitted together, so the date alone decides which one the task picks
        // up.
        helper.submitBillDyList(context.getAdminOrgPageInfoModel(), due, later);

        new AdminOrgHistoryTask().execute(RequestContext.get(), new HashMap<>());

        HRBaseServiceHelper bills = new HRBaseServiceHelper("hbos_orgchangebill");
        // effectstatus "1" means the bill took effect and "0" that it did not, while DEPT2 keeps
        // its fixture name "D2 name".
        assertEquals("1", bills.queryOne(9201L).getString("effectstatus"));
        assertEquals("0", bills.queryOne(9202L).getString("effectstatus"));
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("hbos_adminorg");
        assertEquals("Sales", orgs.queryOne(DEPT1).getString("name"));
        assertEquals("D2 name", orgs.queryOne(DEPT2).getString("name"));
    }
}
