/*
 * Tests the cross-company move, which carries an org's positions, work roles and reporting
 * relations into a new org under a second company seeded before each test. The move helper wraps
 * the parameters in one CrossMoveParamAggregator and runs CrossCompanyMoveStrategy with the
 * default work-role and position page models. After a move, copies are found by their original
 * number and the effect date, and rows in hbos_positionrefred, hbos_workrolesrefred and
 * hbos_reportrelrefred map each copy back to its original. The tests cover which originals are
 * copied, moved in place, kept or disabled, parent ordering across nested orgs, and a failing
 * move.
 */
package kd.hrmp.hbos.business.service.his.impl;

import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.OrgMoveFixture.COMPANY2;
import static kd.hrmp.hbos.business.OrgMoveFixture.NEW_ORG;
import static kd.hrmp.hbos.business.OrgMoveFixture.childOrg;
import static kd.hrmp.hbos.business.OrgMoveFixture.copyOf;
import static kd.hrmp.hbos.business.OrgMoveFixture.count;
import static kd.hrmp.hbos.business.OrgMoveFixture.dest;
import static kd.hrmp.hbos.business.OrgMoveFixture.one;
import static kd.hrmp.hbos.business.OrgMoveFixture.position;
import static kd.hrmp.hbos.business.OrgMoveFixture.relation;
import static kd.hrmp.hbos.business.OrgMoveFixture.role;
import static kd.hrmp.hbos.business.OrgMoveFixture.today;
import static kd.hrmp.hbos.business.OrgMoveFixture.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.OrgMoveFixture;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.his.model.CrossMoveParamAggregator;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.business.service.position.PositionModelService;

/** OM1: the cross-company move of an org's positions, work roles and reporting relations. */
class CrossCompanyMoveStrategyTest {

    @BeforeEach
    void setUp() {
        OrgMoveFixture.orgTreeWithSecondCompany();
    }

    /** Runs the strategy as the change-bill service does, with the default page models. */
    private static void move(OrgMoveParamModel... params) {
        CrossMoveParamAggregator aggregator = new CrossMoveParamAggregator();
        aggregator.setWorkRolesParamList(Arrays.asList(params));
        new CrossCompanyMoveStrategy(Collections.singletonList(aggregator), WorkRoleServiceHelper.getDefaultModel(),
            PositionModelService.getPositionPageInfo()).moveOrg();
    }

    private static DynamicObject stored(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    @Test
    void copiesPositionsRolesAndRelationsIntoTheNewCompany() {
        // Main role 3001 and role 3002 of DEPT1; 3002 reports to 3001 through a pending (enable 2)
        // type 1010 relation and an enabled type 1020 relation that also links positions 2001 and
        // 2002.
        role(3001L, DEPT1, true, "1");
        role(3002L, DEPT1, false, "1", "position", ref("hbos_position", 2001L));
        relation(4001L, 3002L, 3001L, DEPT1, "1010", "2");
        relation(4002L, 3002L, 3001L, DEPT1, "1020", "1", "position", ref("hbos_position", 2001L),
            "parentposition", ref("hbos_position", 2002L));
        // Position 2001 is empty, 2002 hangs under it and is staffed by employee row 5001, and
        // 2003 has enable 2.
        position(2001L, DEPT1, "1", "workrole", ref("hbos_workroles", 3002L));
        position(2002L, DEPT1, "1", "parent", ref("hbos_position", 2001L));
        position(2003L, DEPT1, "2");
        row("hbos_positionemplist", "id", 5001L, "person", 9L, "position", ref("hbos_position", 2002L), "businessstatus", "1");
        Date date = today();

        // Moves DEPT1 into NEW_ORG under COMPANY2, effective today.
        move(new OrgMoveParamModel(DEPT1, NEW_ORG, dest(NEW_ORG, COMPANY2), null, COMPANY2, date, true));

        // copyOf finds the row created for the given original number on the move date.
        DynamicObject mainCopy = copyOf("hbos_workroles", "R3001", date);
        DynamicObject roleCopy = copyOf("hbos_workroles", "R3002", date);
        DynamicObject p1Copy = copyOf("hbos_position", "P2001", date);
        DynamicObject p2Copy = copyOf("hbos_position", "P2002", date);
        assertEquals(NEW_ORG, p1Copy.getLong("adminorg"));
        assertEquals(COMPANY2, p1Copy.getLong("company"));
        // Links between moved objects are rewired to the copies: the position copy to the role
        // copy, and 2002's copy to 2001's copy.
        assertEquals(roleCopy.getLong("id"), p1Copy.getLong("workrole"));
        assertEquals(p1Copy.getLong("id"), p2Copy.getLong("parent"));
        assertEquals("1", p1Copy.getString("enable"));
        // the empty original is disabled, the staffed one stays; the pending one moves in place
        assertEquals("0", stored("hbos_position", 2001L).getString("enable"));
        assertEquals("1", stored("hbos_position", 2002L).getString("enable"));
        // Position 2003 gets no copy; its org and company are rewritten on the stored row.
        assertEquals(NEW_ORG, stored("hbos_position", 2003L).getLong("adminorg"));
        assertEquals(COMPANY2, stored("hbos_position", 2003L).getLong("company"));

        assertEquals(NEW_ORG, mainCopy.getLong("adminorg"));
        // The main role copy reports to role 3000 from the fixture, and the other role copy
        // reports to the main role copy.
        assertEquals(3000L, mainCopy.getLong("parentrole"));
        assertEquals(mainCopy.getLong("id"), roleCopy.getLong("parentrole"));
        assertEquals(p1Copy.getLong("id"), roleCopy.getLong("position"));
        assertEquals("0", stored("hbos_workroles", 3001L).getString("enable"));
        assertEquals("0", stored("hbos_workroles", 3002L).getString("enable"));

        // the pending administrative relation now serves the copy and stays pending
        DynamicObject administrative = stored("hbos_reportingrelation", 4001L);
        assertEquals(roleCopy.getLong("id"), administrative.getLong("role"));
        assertEquals(mainCopy.getLong("id"), administrative.getLong("parent"));
        assertEquals(NEW_ORG, administrative.getLong("parentadmin"));
        assertEquals(p1Copy.getLong("id"), administrative.getLong("position"));
        assertEquals("2", administrative.getString("enable"));
        // the other relation is copied onto the copies and the original disabled
        DynamicObject other = where("hbos_reportingrelation", "reportingtype", "1020")[1];
        assertEquals(roleCopy.getLong("id"), other.getLong("role"));
        assertEquals(p1Copy.getLong("id"), other.getLong("position"));
        assertEquals(p2Copy.getLong("id"), other.getLong("parentposition"));
        assertEquals("0", stored("hbos_reportingrelation", 4002L).getString("enable"));

        // Each mapping row pairs a copy's id with its original's.
        assertEquals(2001L, one("hbos_positionrefred", "newposition", p1Copy.getLong("id")).getLong("oldposition"));
        assertEquals(3002L, one("hbos_workrolesrefred", "newrole", roleCopy.getLong("id")).getLong("oldrole"));
        assertEquals(4002L, one("hbos_reportrelrefred", "newrelation", other.getLong("id")).getLong("oldrelation"));
        // Only the copied relation gets a mapping row; 4001 was updated in place.
        assertEquals(1, count("hbos_reportrelrefred"));
    }

    @Test
    void movesAChildOrgAfterItsParentAndKeepsOuterPositionLinks() {
        childOrg(1004L, "D1A", DEPT1, "G!C1!D1!D1A");
        role(3001L, DEPT1, true, "1");
        role(3004L, 1004L, true, "1");
        role(3005L, 1004L, false, "1");
        // Child org 1004 has main role 3004, role 3005, and relation 4006 pointing at parent
        // position 2009.
        relation(4006L, 3005L, 3004L, 1004L, "1020", "1", "parentposition", ref("hbos_position", 2009L));
        Date date = today();

        // the child comes first: the roles are still copied parent org first, by long number
        move(new OrgMoveParamModel(1004L, 1007L, dest(1007L, COMPANY2), null, NEW_ORG, date, false),
            new OrgMoveParamModel(DEPT1, NEW_ORG, dest(NEW_ORG, COMPANY2), null, COMPANY2, date, true));

        DynamicObject mainCopy = copyOf("hbos_workroles", "R3001", date);
        DynamicObject childMainCopy = copyOf("hbos_workroles", "R3004", date);
        DynamicObject roleCopy = copyOf("hbos_workroles", "R3005", date);
        assertEquals(3000L, mainCopy.getLong("parentrole"));
        // DEPT1's main role copy sits above the child's main role copy, which needs the parent org
        // handled first even though its parameter came second.
        assertEquals(mainCopy.getLong("id"), childMainCopy.getLong("parentrole"));
        assertEquals(1007L, childMainCopy.getLong("adminorg"));
        assertEquals(childMainCopy.getLong("id"), roleCopy.getLong("parentrole"));
        // a parent position outside the move (and no positions at all) is kept as it was
        DynamicObject other = one("hbos_reportrelrefred", "oldrelation", 4006L);
        assertEquals(2009L, stored("hbos_reportingrelation", other.getLong("newrelation")).getLong("parentposition"));
    }

    @Test
    void movesAMainRoleWhoseRelationHasNoParent() {
        role(3001L, DEPT1, true, "1");
        // Relation 4001 has parent role 0 and a null parent reference.
        relation(4001L, 3001L, 0L, DEPT1, "1010", "1", "parent", null);
        Date date = today();

        move(new OrgMoveParamModel(DEPT1, NEW_ORG, dest(NEW_ORG, COMPANY2), null, COMPANY2, date, true));

        // The main role copy still gets parent role 3000 without a parent on the relation.
        assertEquals(3000L, copyOf("hbos_workroles", "R3001", date).getLong("parentrole"));
        assertEquals("0", stored("hbos_workroles", 3001L).getString("enable"));
    }

    @Test
    void failsWhenTheMovedOrgHasNoEnabledRoleAfterMovingItsPositions() {
        // The org's only role is stored with enable 0.
        role(3001L, DEPT1, false, "0");
        position(2001L, DEPT1, "1");
        position(2002L, DEPT1, "2");
        OrgMoveParamModel param = new OrgMoveParamModel(DEPT1, NEW_ORG, dest(NEW_ORG, COMPANY2), null, COMPANY2, today(), true);

        assertThrows(KDBizException.class, () -> move(param));

        // the originals are already disabled and the pending ones moved, but no copy is saved
        assertEquals("0", stored("hbos_position", 2001L).getString("enable"));
        assertEquals(NEW_ORG, stored("hbos_position", 2002L).getLong("adminorg"));
        // The count of 2 is just the two seeded positions.
        assertEquals(2, count("hbos_position"));
        assertEquals(0, count("hbos_positionrefred"));
    }
}
