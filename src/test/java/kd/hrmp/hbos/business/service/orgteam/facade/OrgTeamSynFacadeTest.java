/*
 * Checks that an org team is built from an admin-org row and then kept in step with it. First a
 * number-prefix row is seeded for one team type and org type. The add call then creates team 31
 * with the prefix on its number and the map key as its event. An update under a new key renames
 * the team, which leaves two history rows for it.
 */
package kd.hrmp.hbos.business.service.orgteam.facade;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** SY2: org teams synced from admin orgs, with prefixed numbers and history. */
class OrgTeamSynFacadeTest {

    /**
     * Every row built here has id 31, so the add and the later update both reach the same team,
     * and the assertions can read it back by that id.
     */
    private static DynamicObject team(String number, String name, Date start) {
        DynamicObject team = new DynamicObject(MemoryStore.type("hbos_adminorg"));
        team.set("id", 31L);
        team.set("number", number);
        team.set("name", name);
        team.set("establishmentdate", start);
        return team;
    }

    @Test
    void addsThenRenamesTheTeam() {
        // The store is emptied first, so the count of history rows for id 31 sees only what this
        // test writes.
        MemoryStore.clear();
        row("hbss_numberprefix", "numberprefix", "ORG", "type", "ORGTEAM", "teamtype", ref("hbss_teamtype", 1010L),
            "orgtype", ref("hbss_orgtype", 1010L));
        // Three days back from now: 3 × 24 × 3600 × 1000 ms is taken from the current time.
        Date start = new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
        Map<Long, DynamicObject> added = new HashMap<>();
        // A null row sits under key 500 beside the real row under 501. Only the team from key 501
        // is asserted on, and that key becomes its event.
        added.put(500L, null);
        added.put(501L, team("T1", "Team", start));
        OrgTeamSynFacade.addNewOrgTeam(1010L, 1010L, added, "establishmentdate");
        HRBaseServiceHelper teams = new HRBaseServiceHelper("hbss_orgteam");
        // Prefix "ORG" is joined with "_" to number "T1", giving "ORG_T1".
        assertEquals("ORG_T1", teams.queryOne(31L).getString("number"));
        assertEquals(501L, teams.queryOne(31L).getLong("event"));

        OrgTeamSynFacade.updateOrgTeam(1010L, 1010L, Collections.singletonMap(502L, team("T1", "Team two", new Date())), "establishmentdate");
        assertEquals("Team two", teams.queryOne(31L).getString("name"));
        // There are two history rows for bo 31, one written by the add and one by the update.
        assertEquals(2, new HRBaseServiceHelper("hbss_orgteamhis").query("", new QFilter[] {new QFilter("bo", "=", 31L)}).length);
    }
}
