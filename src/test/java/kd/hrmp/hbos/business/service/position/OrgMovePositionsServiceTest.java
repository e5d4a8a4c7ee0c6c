/*
 * Checks a cross-company move of DEPT1's positions to NEW_ORG under COMPANY2, dated five days
 * ahead. Three positions are seeded: 2002 is a child of 2001, and 2003 is seeded with "2" where
 * the other two get "1". The service then runs once with the position page model and a move
 * parameter object. The test reads the reference rows that pair each old position with its new
 * copy, the copies' history versions, the change record and the originals' own rows.
 */
package kd.hrmp.hbos.business.service.position;

import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.OrgMoveFixture.COMPANY2;
import static kd.hrmp.hbos.business.OrgMoveFixture.NEW_ORG;
import static kd.hrmp.hbos.business.OrgMoveFixture.dest;
import static kd.hrmp.hbos.business.OrgMoveFixture.inDays;
import static kd.hrmp.hbos.business.OrgMoveFixture.one;
import static kd.hrmp.hbos.business.OrgMoveFixture.position;
import static kd.hrmp.hbos.business.OrgMoveFixture.today;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;

/** OM4: the position-only move across companies. */
class OrgMovePositionsServiceTest {

    @Test
    void futureMoveAddsPendingCopiesAndDisablesTheOriginals() {
        HostFixture.orgTree();
        position(2001L, DEPT1, "1");
        position(2002L, DEPT1, "1", "parent", ref("hbos_position", 2001L));
        // Position 2003 is the only one seeded with "2". The assertions below treat it as the
        // pending position, which gets a pending version rather than a copy.
        position(2003L, DEPT1, "2");
        Date date = inDays(5);

        OrgMovePositionsService.handlePositionCrossCom(PositionModelService.getPositionPageInfo(),
            new OrgMoveParamModel(DEPT1, NEW_ORG, dest(NEW_ORG, COMPANY2), null, COMPANY2, date, true));

        // Each copied position is found by its old id in "hbos_positionrefred". The "newposition"
        // on that row leads to the copy's history version.
        DynamicObject copy = one("hbos_positionrefred", "oldposition", 2001L);
        DynamicObject childCopy = one("hbos_positionrefred", "oldposition", 2002L);
        assertEquals(date, copy.getDate("startdate"));
        // the copies wait for the move date as pending versions of new positions
        DynamicObject version = one("hbos_positionhis", "bo", copy.getLong("newposition"));
        assertEquals("0", version.getString("datastatus"));
        assertEquals(NEW_ORG, version.getLong("adminorg"));
        assertEquals(COMPANY2, version.getLong("company"));
        assertEquals(date, version.getDate("bsed"));
        // The child's copy names the parent's copy as parent, not 2001, so the hierarchy is
        // rebuilt among the copies.
        assertEquals(copy.getLong("newposition"), one("hbos_positionhis", "bo", childCopy.getLong("newposition")).getLong("parent"));
        // Until the move date the copy exists only as a history version, with no row in the
        // position table.
        assertNull(new HRBaseServiceHelper("hbos_position").queryOne(copy.getLong("newposition")));
        // the originals are disabled as of today, the pending one gets a pending version in the new org
        HRBaseServiceHelper positions = new HRBaseServiceHelper("hbos_position");
        assertEquals("0", positions.queryOne(2001L).getString("enable"));
        // The original is disabled with today's date as effdt, not the move date five days out.
        assertEquals(today(), positions.queryOne(2001L).getDate("effdt"));
        // The child 2002 also gets a change record, with operate type "7".
        assertEquals("7", one("hbos_positionchangered", "position", 2002L).getString("operatetype"));
        DynamicObject pending = one("hbos_positionhis", "bo", 2003L);
        assertEquals("0", pending.getString("datastatus"));
        assertEquals(NEW_ORG, pending.getLong("adminorg"));
        // The pending position's own row still names DEPT1. Only its new pending version names
        // NEW_ORG.
        assertEquals(DEPT1, positions.queryOne(2003L).getLong("adminorg"));
    }
}
