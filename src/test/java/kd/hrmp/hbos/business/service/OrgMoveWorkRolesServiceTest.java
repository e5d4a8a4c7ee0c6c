/*
 * These tests cover how work roles follow an org move. A cross-company move copies roles into the
 * new place, links the copies to one another and to their reporting relations, and records
 * old-to-new pairs. A move within a company only re-parents the moved org's default role. Both
 * tests start from the fixture's two-company tree and add roles with fixed ids.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.OrgMoveFixture.COMPANY2;
import static kd.hrmp.hbos.business.OrgMoveFixture.NEW_ORG;
import static kd.hrmp.hbos.business.OrgMoveFixture.childOrg;
import static kd.hrmp.hbos.business.OrgMoveFixture.copyOf;
import static kd.hrmp.hbos.business.OrgMoveFixture.count;
import static kd.hrmp.hbos.business.OrgMoveFixture.dest;
import static kd.hrmp.hbos.business.OrgMoveFixture.one;
import static kd.hrmp.hbos.business.OrgMoveFixture.role;
import static kd.hrmp.hbos.business.OrgMoveFixture.today;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.OrgMoveFixture;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;

/** OM3: the role-only moves, across companies and within one. */
class OrgMoveWorkRolesServiceTest {

    private static DynamicObject stored(long roleId) {
        return new HRBaseServiceHelper("hbos_workroles").queryOne(roleId);
    }

    @Test
    void crossCompanyCopiesRolesParentOrgFirstAndKeepsStaffedOnes() {
        OrgMoveFixture.orgTreeWithSecondCompany();
        // D1A sits under DEPT1. Its main role 3004 has a child 3005, held by person 9, and 3006
        // has enable "2".
        childOrg(1004L, "D1A", DEPT1, "G!C1!D1!D1A");
        role(3001L, DEPT1, true, "1");
        role(3004L, 1004L, true, "1");
        role(3005L, 1004L, false, "1", "parentrole", ref("hbos_workroles", 3004L));
        role(3006L, 1004L, false, "2");
        // An effective person-role history row keeps 3005 in use, so the move must not close it.
        row("hbos_personrolerelhis", "id", 6001L, "person", 9L, "role", ref("hbos_workroles", 3005L), "iseffective", true);
        Date date = today();

        // the child org comes first; the long numbers of the structure put its parent first
        OrgMoveWorkRolesService.handleWorkRolesCrossCom(WorkRoleServiceHelper.getDefaultModel(),
            new OrgMoveParamModel(1004L, 1007L, dest(1007L, COMPANY2), null, NEW_ORG, date, false),
            new OrgMoveParamModel(DEPT1, NEW_ORG, dest(NEW_ORG, COMPANY2), null, COMPANY2, date, true));

        // Copies are found by the number "R" plus the old role id, together with the move date.
        DynamicObject mainCopy = copyOf("hbos_workroles", "R3001", date);
        DynamicObject childMainCopy = copyOf("hbos_workroles", "R3004", date);
        assertEquals(3000L, mainCopy.getLong("parentrole"));
        // D1A's copy hangs under DEPT1's copy even though D1A's parameters were passed first.
        assertEquals(mainCopy.getLong("id"), childMainCopy.getLong("parentrole"));
        assertEquals(childMainCopy.getLong("id"), copyOf("hbos_workroles", "R3005", date).getLong("parentrole"));
        assertEquals(mainCopy.getLong("id"), one("hbos_reportingrelation", "role", childMainCopy.getLong("id")).getLong("parent"));
        // old roles close unless someone still holds them; the unused one moves in place
        assertEquals("0", stored(3001L).getString("enable"));
        // The old main roles are closed once copied.
        assertEquals("0", stored(3004L).getString("enable"));
        // 3005 is still held by person 9, so it stays enabled.
        assertEquals("1", stored(3005L).getString("enable"));
        // 3006 is not copied; its adminorg is simply changed to 1007.
        assertEquals(1007L, stored(3006L).getLong("adminorg"));
        // One old-to-new pair is recorded for each of the three copied roles.
        assertEquals(3, count("hbos_workrolesrefred"));
        assertEquals(3004L, one("hbos_workrolesrefred", "newrole", childMainCopy.getLong("id")).getLong("oldrole"));
    }

    @Test
    void withinCompanyReparentsTheEnabledDefaultRole() {
        OrgMoveFixture.orgTreeWithSecondCompany();
        role(3001L, DEPT1, true, "1");
        role(3002L, DEPT2, true, "1");
        // Only source, destination parent and effective date are set, which is all the
        // within-company path reads here.
        OrgMoveParamModel param = new OrgMoveParamModel();
        param.setSourceId(DEPT2);
        param.setDestParentId(DEPT1);
        param.setEffectDate(today());

        OrgMoveWorkRolesService.handleWorkRolesInCom(param);

        // DEPT2's main role now reports to DEPT1's main role, both on the role and on its
        // reporting relation.
        assertEquals(3001L, stored(3002L).getLong("parentrole"));
        DynamicObject relation = one("hbos_reportingrelation", "role", 3002L);
        assertEquals(3001L, relation.getLong("parent"));
        assertEquals(DEPT1, relation.getLong("parentadmin"));
        // The change also leaves a history version of 3002 with datastatus "1".
        assertEquals("1", one("hbos_workroleshis", "bo", 3002L).getString("datastatus"));
    }
}
