/*
 * Tests two lookups over the HostFixture tree (GROUP > COMPANY > DEPT1, DEPT2): the leader of an
 * org, and the joined main-charge names per org. setUp rebuilds the tree and adds persons 99 Ann
 * and 98 Bob before each test, so rows from one test never reach another.
 */
package kd.hrmp.hbos.business.dataservice;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.business.HostFixture;

/** AO16, AO17: org leaders and main-charge person names. */
class AdminOrgDataServiceHelperTest {

    @BeforeEach
    void setUp() {
        HostFixture.orgTree();
        row("hrpi_person", "id", 99L, "name", "Ann", "number", "P1");
        row("hrpi_person", "id", 98L, "name", "Bob", "number", "P2");
    }

    @Test
    void leaderIsFoundOnTheOrgOrTheNearestOrgAbove() {
        // COMPANY gets employee leader 77; DEPT2 gets position leader 88, held by person 99 (Ann)
        // through the relation below.
        row("haos_adminleaderdetail", "adminorg", ref("hbos_adminorg", COMPANY), "leadertype", "employee", "employee", ref("hrpi_employee", 77L));
        row("haos_adminleaderdetail", "adminorg", ref("hbos_adminorg", DEPT2), "leadertype", "position", "position", ref("hbos_position", 88L));
        row("hers_empposorgrel", "position", ref("hbos_position", 88L), "person", ref("hrpi_person", 99L));
        // DEPT1 has no leader row, so the answer comes from its parent COMPANY: the employee id 77
        // as text.
        assertEquals("77", AdminOrgDataServiceHelper.getAdminOrgLeaderInfo(String.valueOf(DEPT1)));
        // A position leader resolves through the position-person relation to the person's name.
        assertEquals("Ann", AdminOrgDataServiceHelper.getAdminOrgLeaderInfo(String.valueOf(DEPT2)));
        // GROUP has no leader row and no org above it, so the result is the empty string.
        assertEquals("", AdminOrgDataServiceHelper.getAdminOrgLeaderInfo(String.valueOf(GROUP)));
        // a leader position that nobody holds
        row("haos_adminleaderdetail", "adminorg", ref("hbos_adminorg", GROUP), "leadertype", "position", "position", ref("hbos_position", 89L));
        assertEquals("", AdminOrgDataServiceHelper.getAdminOrgLeaderInfo(String.valueOf(GROUP)));
    }

    @Test
    void mainChargeNamesAreJoinedPerOrg() {
        // Two main-charge roles on DEPT1, and one role on DEPT2 that is not main charge.
        DynamicObject head = row("hbos_workroles", "adminorg", ref("hbss_orgteam", DEPT1), "mainpeoincharge", true);
        DynamicObject deputy = row("hbos_workroles", "adminorg", ref("hbss_orgteam", DEPT1), "mainpeoincharge", true);
        DynamicObject staff = row("hbos_workroles", "adminorg", ref("hbss_orgteam", DEPT2), "mainpeoincharge", false);
        row("hbos_personrolerel", "role", ref("hbos_workroles", deputy.getLong("id")), "person", ref("hrpi_person", 98L), "iseffective", true, "index", 2);
        row("hbos_personrolerel", "role", ref("hbos_workroles", head.getLong("id")), "person", ref("hrpi_person", 99L), "iseffective", true, "index", 1);
        row("hbos_personrolerel", "role", ref("hbos_workroles", head.getLong("id")), "person", ref("hrpi_person", 98L), "iseffective", false, "index", 1);
        row("hbos_personrolerel", "role", ref("hbos_workroles", staff.getLong("id")), "person", ref("hrpi_person", 99L), "iseffective", true, "index", 1);
        // Only effective relations of main roles count, joined in index order. Ann (index 1, head)
        // comes before Bob (index 2, deputy), and head's non-effective Bob row is skipped. DEPT2
        // has only a non-main role, so it gets no entry.
        assertEquals(Collections.singletonMap(DEPT1, "Ann,Bob"), AdminOrgDataServiceHelper.getMainChargePersonNameMap(Arrays.asList(DEPT1, DEPT2)));
    }
}
