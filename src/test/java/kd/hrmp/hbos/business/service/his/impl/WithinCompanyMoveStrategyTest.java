/*
 * Tests the within-company move: after DEPT2 is moved under DEPT1, its main role and that role's
 * reporting relation must point at DEPT1's main role, effective on the move date, with one history
 * version written. The org's other role is checked to stay unchanged.
 */
package kd.hrmp.hbos.business.service.his.impl;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.OrgMoveFixture.inDays;
import static kd.hrmp.hbos.business.OrgMoveFixture.one;
import static kd.hrmp.hbos.business.OrgMoveFixture.relation;
import static kd.hrmp.hbos.business.OrgMoveFixture.role;
import static kd.hrmp.hbos.business.OrgMoveFixture.where;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;

/** OM2: a move within the company re-parents the moved org's default role. */
class WithinCompanyMoveStrategyTest {

    @Test
    void defaultRoleReportsToTheNewParentsMainRole() {
        HostFixture.orgTree();
        // Roles 3000, 3001 and 3002 are main roles of COMPANY, DEPT1 and DEPT2; 3003 is another
        // DEPT2 role under 3002, and relation 4002 ties 3002 to 3000.
        role(3000L, COMPANY, true, "1");
        role(3001L, DEPT1, true, "1");
        role(3002L, DEPT2, true, "1");
        role(3003L, DEPT2, false, "1", "parentrole", HostFixture.ref("hbos_workroles", 3002L));
        relation(4002L, 3002L, 3000L, DEPT2, "1010", "1");
        Date date = inDays(-1);
        // Only source, destination parent and effect date are set; the date is yesterday.
        OrgMoveParamModel param = new OrgMoveParamModel();
        param.setSourceId(DEPT2);
        param.setDestParentId(DEPT1);
        param.setEffectDate(date);

        new WithinCompanyMoveStrategy(Collections.singletonList(param), WorkRoleServiceHelper.getDefaultModel()).moveOrg();

        HRBaseServiceHelper roles = new HRBaseServiceHelper("hbos_workroles");
        DynamicObject moved = roles.queryOne(3002L);
        assertEquals(3001L, moved.getLong("parentrole"));
        // The role stays on DEPT2; only its parent changes.
        assertEquals(DEPT2, moved.getLong("adminorg"));
        assertEquals(date, one("hbos_workroleshis", "bo", 3002L).getDate("startdate"));
        DynamicObject relation = new HRBaseServiceHelper("hbos_reportingrelation").queryOne(4002L);
        // The relation's parent role and parent org switch to DEPT1's, effective on the move date.
        assertEquals(3001L, relation.getLong("parent"));
        assertEquals(DEPT1, relation.getLong("parentadmin"));
        assertEquals(date, relation.getDate("enabledate"));
        // only the default role moves; the org's other roles keep their parent and history
        assertEquals(3002L, roles.queryOne(3003L).getLong("parentrole"));
        assertEquals(0, where("hbos_workroleshis", "bo", 3003L).length);
    }
}
