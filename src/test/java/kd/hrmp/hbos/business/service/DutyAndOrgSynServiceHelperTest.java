/*
 * Checks that a number gets a prefix and underscore only when an hbss_numberprefix row matches its
 * type, team type and org type. It also checks that the two type lookups return rows of the
 * expected entities.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;

/** AO18: prefixed numbers for team and duty sync. */
class DutyAndOrgSynServiceHelperTest {

    @Test
    void numbersTakeThePrefixOfTheirTypeAndTeamAndOrgType() {
        // Clearing the store leaves only the two prefix rows below.
        MemoryStore.clear();
        row("hbss_numberprefix", "numberprefix", "ORG", "type", "ORGTEAM", "teamtype", ref("hbss_teamtype", 1010L), "orgtype", ref("hbss_orgtype", 1010L));
        row("hbss_numberprefix", "numberprefix", "DUTY", "type", "DUTY", "teamtype", ref("hbss_teamtype", 1010L), "orgtype", ref("hbss_orgtype", 1020L));
        assertEquals("ORG_T1", DutyAndOrgSynServiceHelper.getNumberByNumberPrefix("T1", "ORGTEAM", 1010L, 1010L));
        assertEquals("DUTY_T1", DutyAndOrgSynServiceHelper.getNumberByNumberPrefix("T1", "DUTY", 1010L, 1020L));
        // The DUTY row has org type 1020, so with 1010 nothing matches and the number is returned
        // unchanged.
        assertEquals("T1", DutyAndOrgSynServiceHelper.getNumberByNumberPrefix("T1", "DUTY", 1010L, 1010L));
        assertEquals(1010L, DutyAndOrgSynServiceHelper.getTeamTypeDynObj(1010L).getLong("id"));
        assertEquals("hbss_orgtype", DutyAndOrgSynServiceHelper.getOrgTypeDynObj(1020L).getDataEntityType().getName());
    }
}
