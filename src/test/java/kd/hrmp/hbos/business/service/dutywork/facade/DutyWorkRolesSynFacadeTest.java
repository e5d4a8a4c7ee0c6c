/*
 * Checks that syncing a position into duty work roles stores a role under the position's id with a
 * prefixed number, and that a later update renames it and adds a second history row. The prefix
 * row is seeded before the add, and the expected number POS_P1 is built from it: prefix POS, an
 * underscore, then the position number P1.
 */
package kd.hrmp.hbos.business.service.dutywork.facade;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** SY1: duty work roles synced from positions, with prefixed numbers and history. */
class DutyWorkRolesSynFacadeTest {

    /**
     * Gives every position the same id 41 and number P1, so both sync calls address one role; only
     * the name and effective date vary between calls.
     */
    private static DynamicObject position(String name, Date start) {
        DynamicObject position = new DynamicObject(MemoryStore.type("hbos_position"));
        position.set("id", 41L);
        position.set("number", "P1");
        position.set("name", name);
        position.set("effdt", start);
        return position;
    }

    @Test
    void addsThenRenamesTheDutyRole() {
        // Empties the shared in-memory store so rows left by other tests don't count toward the
        // history total checked at the end.
        MemoryStore.clear();
        row("hbss_numberprefix", "numberprefix", "POS", "type", "DUTYWORKROLES", "teamtype", ref("hbss_teamtype", 1010L),
            "orgtype", ref("hbss_orgtype", 1010L));
        // Three days back is 3 × 24 × 3600 × 1000 = 259,200,000 ms, so the first version starts
        // before the update, which starts now.
        Date start = new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
        // The map key differs between the add (601) and the update (602), yet the role is read
        // back by the position id 41 both times.
        DutyWorkRolesSynFacade.addNewDutyWorkRoles(1010L, 1010L, Collections.singletonMap(601L, position("Clerk", start)), "effdt");
        HRBaseServiceHelper roles = new HRBaseServiceHelper("hbss_dutyworkroles");
        assertEquals("POS_P1", roles.queryOne(41L).getString("number"));

        DutyWorkRolesSynFacade.updateDutyWorkRoles(1010L, 1010L, Collections.singletonMap(602L, position("Senior clerk", new Date())), "effdt");
        assertEquals("Senior clerk", roles.queryOne(41L).getString("name"));
        // One history row for the add plus one for the rename gives the expected count of 2 for bo
        // = 41.
        assertEquals(2, new HRBaseServiceHelper("hbss_dutyworkroleshis").query("", new QFilter[] {new QFilter("bo", "=", 41L)}).length);
    }
}
