package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.AdminOrgFixture.sql;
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
        AdminOrgFixture.sqlTables();
        sql("insert into t_haos_adminorgplan values (1, ?, 9), (2, ?, 5), (3, ?, 3)", COMPANY, DEPT1, DEPT2);
        sql("update t_haos_adminorg set fenable = '0' where fid = ?", DEPT2);
        assertEquals(Integer.valueOf(1), AdminOrgPlanBusinessServiceHelper.getSubAdminOrgPlanCount(COMPANY));
        assertEquals(Integer.valueOf(2), AdminOrgPlanBusinessServiceHelper.getSubAdminOrgPlanCount(GROUP));
        assertEquals(Integer.valueOf(0), AdminOrgPlanBusinessServiceHelper.getSubAdminOrgPlanCount(DEPT1));

        HostFixture.row("haos_adminorgplan", "adminorg", HostFixture.ref("hbos_adminorg", DEPT1), "orgplannum", 5);
        assertEquals(Integer.valueOf(5), AdminOrgPlanBusinessServiceHelper.getAdminOrgPlanCount(DEPT1));
        assertNull(AdminOrgPlanBusinessServiceHelper.getAdminOrgPlanCount(DEPT2));
    }
}
