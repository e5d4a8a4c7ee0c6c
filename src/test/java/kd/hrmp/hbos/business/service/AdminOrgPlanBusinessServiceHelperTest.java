/*
 * Checks the establishment plan counts of AdminOrgPlanBusinessServiceHelper on the fixture tree,
 * with plan rows added to COMPANY, DEPT1 and DEPT2 and DEPT2 then disabled. The sub count counts
 * plan rows of enabled orgs below the given org, the org itself excluded, while the single-org
 * read returns that org's own planned number.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.hrmp.hbos.business.AdminOrgFixture;
import kd.hrmp.hbos.business.HostFixture;

/** AO15: establishment plan counts. */
class AdminOrgPlanBusinessServiceHelperTest {

    @Test
    void countsPlanRowsOfEnabledDescendantsAndReadsAnOrgsOwnPlan() {
        HostFixture.orgTree();
        // Before any plan row exists the sub count is 0, not null.
        assertEquals(Integer.valueOf(0), AdminOrgPlanBusinessServiceHelper.getSubAdminOrgPlanCount(GROUP));
        row("haos_adminorgplan", "adminorg", ref("hbos_adminorg", COMPANY), "orgplannum", 9);
        row("haos_adminorgplan", "adminorg", ref("hbos_adminorg", DEPT1), "orgplannum", 5);
        row("haos_adminorgplan", "adminorg", ref("hbos_adminorg", DEPT2), "orgplannum", 3);
        AdminOrgFixture.enable("0", DEPT2);
        // COMPANY counts only DEPT1's row: its own row is excluded and DEPT2 is disabled; GROUP
        // adds COMPANY's row for 2.
        assertEquals(Integer.valueOf(1), AdminOrgPlanBusinessServiceHelper.getSubAdminOrgPlanCount(COMPANY));
        assertEquals(Integer.valueOf(2), AdminOrgPlanBusinessServiceHelper.getSubAdminOrgPlanCount(GROUP));
        assertEquals(Integer.valueOf(0), AdminOrgPlanBusinessServiceHelper.getSubAdminOrgPlanCount(DEPT1));
        // The own read returns the orgplannum value 5, not a row count, and null when the org has
        // no plan row.
        assertEquals(Integer.valueOf(5), AdminOrgPlanBusinessServiceHelper.getAdminOrgPlanCount(DEPT1));
        assertNull(AdminOrgPlanBusinessServiceHelper.getAdminOrgPlanCount(GROUP));
    }
}
