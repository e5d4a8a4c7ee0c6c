/*
 * Drives the history handlers of entity type "1030" through VirtualTeamEntityHistoryFacade and
 * checks what they derive for each team version. The derived values are structure numbers, a
 * structlongnumber chain that begins with S900 followed by each ancestor's structnumber, the
 * "!"-joined longnumber of names, and sortcodes made of three-digit index segments. Changes are
 * applied either as effective or as pending (datastatus "0"). Later pending versions of a moved
 * team are retired with "-3" and rebuilt under the new parent. Every test starts from
 * VirtTeamFixture.base.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT;
import static kd.hrmp.hbos.business.VirtTeamFixture.changeBill;
import static kd.hrmp.hbos.business.VirtTeamFixture.current;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static kd.hrmp.hbos.business.VirtTeamFixture.newTeam;
import static kd.hrmp.hbos.business.VirtTeamFixture.newTeamChange;
import static kd.hrmp.hbos.business.VirtTeamFixture.rows;
import static kd.hrmp.hbos.business.VirtTeamFixture.team;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.VirtTeamFixture;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/** VT5: the history handlers of entity type 1030, reached through the history engine. */
class VirtTeamHistoryHandlersTest {

    /**
     * Supplies the entity names, including the change-event page from which events are built.
     */
    private final VirtTeamInfoModel model = VirtTeamFixture.model();

    @BeforeEach
    void setUp() {
        VirtTeamFixture.base();
    }

    /**
     * Builds an empty event of the model's change-event type and passes the bill to
     * batchAddNewDataHis, so it is recorded as a version from its startdate and not made
     * effective; the tests expect datastatus "0" for these.
     */
    private void addPending(DynamicObject bill) {
        DynamicObject event = new DynamicObject(MemoryStore.type(model.getVirtTeamCHGEventPage()));
        new VirtualTeamEntityHistoryFacade("1030", "virtteam", model).batchAddNewDataHis(
            Collections.singletonList(new HistoryObjectInfoMdoel(event, bill, "startdate")));
    }

    @Test
    void newTeamsGetStructureNumbersLongNumbersAndSortCodes() {
        // Team C has index 3 under ROOT, and team B has index 12 under C.
        long upper = newTeam(model, "C", ROOT, 3, day(-5));
        long lower = newTeam(model, "B", upper, 12, day(-5));
        DynamicObject upperRow = team(upper);
        // A new team still reads enable "2", and its structnumber is copied into its current
        // history version.
        assertEquals("2", upperRow.getString("enable"));
        assertEquals(upperRow.getString("structnumber"), current("haos_virtteamhis", upper).getString("structnumber"));
        // The long structure number of B is "S900!" plus C's structnumber, "!", and B's
        // structnumber.
        String longNumber = "S900!" + upperRow.getString("structnumber") + "!" + team(lower).getString("structnumber");
        assertEquals(longNumber, current("haos_virtteamstructhis", lower).getString("structlongnumber"));
        assertEquals(lower, current("haos_virtteamstructhis", lower).getLong("virtteam"));
        DynamicObject struct = rows("haos_virtteamstruct", "virtteam", lower, null)[0];
        assertEquals(longNumber, struct.getString("structlongnumber"));
        assertEquals(upper, struct.getLong("parent"));
        // Each level adds its index padded to three digits: the ROOT segment 001, then 003 for
        // index 3 and 012 for index 12.
        assertEquals("001!003!012", struct.getString("sortcode"));
        assertEquals("001!003!012", current("haos_virtsortcodehis", lower).getString("sortcode"));
        // Exactly one haos_virtteambase row is written per new team.
        assertEquals(1, rows("haos_virtteambase", "virtteam", lower, null).length);
    }

    @Test
    void aNewParentAndItsNewChildInOneBatch() {
        VirtualTeamEntityHistoryFacade facade = new VirtualTeamEntityHistoryFacade("1030", "virtteam", model);
        // Child 951 comes before its parent 950 in the list and refers to 950 by a base reference
        // that is not stored yet, but its chain must still contain the parent's number.
        facade.batchSaveAndEffectBoDataHis(Arrays.asList(newTeamChange(model, 951L, "Q", ref("haos_virtteambase", 950L), 2, day(-5)),
            newTeamChange(model, 950L, "P", team(ROOT), 1, day(-5))));
        String parent = "S900!" + team(950L).getString("structnumber");
        assertEquals(parent, current("haos_virtteamstructhis", 950L).getString("structlongnumber"));
        assertEquals(parent + "!" + team(951L).getString("structnumber"), current("haos_virtteamstructhis", 951L).getString("structlongnumber"));
        assertEquals("ROOT!P!Q", rows("haos_virtteamstruct", "virtteam", 951L, null)[0].getString("longnumber"));
        // a parent cycle in the batch is still refused
        assertThrows(KDBizException.class, () -> facade.batchSaveAndEffectBoDataHis(Arrays.asList(
            newTeamChange(model, 953L, "Y", ref("haos_virtteambase", 952L), 1, day(-5)),
            newTeamChange(model, 952L, "X", ref("haos_virtteambase", 953L), 1, day(-5)))));
    }

    @Test
    void movesCarryTheNewPrefixToTheChild() {
        // Team B sits under C and has a child E; B is then moved under D with an effective date of
        // day(-1).
        long upper = newTeam(model, "C", ROOT, 1, day(-5));
        long other = newTeam(model, "D", ROOT, 2, day(-5));
        long team = newTeam(model, "B", upper, 3, day(-5));
        long child = newTeam(model, "E", team, 4, day(-5));
        new VirtualTeamEntityHistoryFacade("1030", "virtteam", model).batchSaveAndEffectDataHis(Collections.singletonList(
            new HistoryObjectInfoMdoel(new DynamicObject(MemoryStore.type(model.getVirtTeamCHGEventPage())),
                changeBill(model, team, other, "B", day(-1)), "startdate")));
        String longNumber = "S900!" + team(other).getString("structnumber") + "!" + team(team).getString("structnumber") + "!"
            + team(child).getString("structnumber");
        // Only B was changed, yet E's current structure version must start at day(-1), the date of
        // the move.
        assertEquals(day(-1), current("haos_virtteamstructhis", child).getDate("bsed"));
        assertEquals(longNumber, current("haos_virtteamstructhis", child).getString("structlongnumber"));
        DynamicObject struct = rows("haos_virtteamstruct", "virtteam", child, null)[0];
        // E's live structure row gets the new chain, the name chain ROOT!D!B!E, and the sortcode
        // 001!002!003!004, which takes D's index 2.
        assertEquals(longNumber + " ROOT!D!B!E 001!002!003!004", struct.getString("structlongnumber") + " " + struct.getString("longnumber")
            + " " + struct.getString("sortcode"));

        // a pending move back under C gives the team and its child pending versions from the move's start
        addPending(changeBill(model, team, upper, "B", day(3)));
        // The expected chain after the pending move back: S900, then C's and B's structnumbers.
        String back = "S900!" + team(upper).getString("structnumber") + "!" + team(team).getString("structnumber");
        // Sorted by bsed, element 2 of both B and E is the pending version added by the move.
        DynamicObject[] versions = rows("haos_virtteamstructhis", "bo", team, "bsed");
        DynamicObject[] childVersions = rows("haos_virtteamstructhis", "bo", child, "bsed");
        assertEquals(back + " 0", versions[2].getString("structlongnumber") + " " + versions[2].getString("datastatus"));
        assertEquals(back + "!" + team(child).getString("structnumber") + " 0", childVersions[2].getString("structlongnumber")
            + " " + childVersions[2].getString("datastatus"));
        // E's pending version starts on the move's date, day(3).
        assertEquals(day(3), childVersions[2].getDate("bsed"));
    }

    @Test
    void pendingMoveRetiresTheTeamsLaterPendingVersions() {
        long upper = newTeam(model, "C", ROOT, 1, day(-5));
        long other = newTeam(model, "D", ROOT, 2, day(-5));
        long team = newTeam(model, "B", upper, 3, day(-5));
        // The rename at day(10) is added first, and the move to D at day(3) is added after it.
        addPending(changeBill(model, team, upper, "B later", day(10)));
        addPending(changeBill(model, team, other, "B moved", day(3)));

        // Three versions are expected: the effective one from creation, the day(3) move pending
        // under D, and the day(10) rename, now retired.
        DynamicObject[] versions = rows("haos_virtteamstructhis", "bo", team, "bsed");
        assertEquals(3, versions.length);
        assertEquals(day(3), versions[1].getDate("bsed"));
        assertEquals("0", versions[1].getString("datastatus"));
        assertEquals(other, versions[1].getLong("parent"));
        assertEquals("-3", versions[2].getString("datastatus"));
        // The retired version's de holds the ce of the move version that replaced it.
        assertEquals(versions[1].getLong("ce"), versions[2].getLong("de"));
        // Both changes are only pending, so the live structure row keeps parent C.
        assertEquals(upper, rows("haos_virtteamstruct", "virtteam", team, null)[0].getLong("parent"));
    }

    @Test
    void aPendingMoveReplacesTheTeamsLaterPendingVersionsUnderTheNewParent() {
        // P, Q and C all start under ROOT; Q gets a pending move under P at day(20), C a pending
        // rename at day(20) and then a pending move under Q at day(10).
        long p = newTeam(model, "P", ROOT, 1, day(-5));
        long q = newTeam(model, "Q", ROOT, 2, day(-5));
        long c = newTeam(model, "C", ROOT, 3, day(-5));
        addPending(changeBill(model, q, p, "Q", day(20)));
        addPending(changeBill(model, c, ROOT, "C renamed", day(20)));
        addPending(changeBill(model, c, q, "C", day(10)));

        // C's pending version of +20 is retired and replaced under Q, whose own +20 version lies under P
        StringBuilder numbers = new StringBuilder();
        // Each version of C, in bsed order, is written as "chain status parent marker;", with "
        // +20" marking the versions that start at day(20).
        for (DynamicObject version : rows("haos_virtteamstructhis", "bo", c, "bsed")) {
            numbers.append(version.getString("structlongnumber")).append(' ').append(version.getString("datastatus")).append(' ')
                .append(version.getLong("parent") == q ? "Q" : "ROOT").append(version.getDate("bsed").equals(day(20)) ? " +20;" : ";");
        }
        String structP = team(p).getString("structnumber");
        String structQ = team(q).getString("structnumber");
        String structC = team(c).getString("structnumber");
        // The generated structnumbers are replaced by the team letters, so the expected string
        // does not depend on the numbers assigned.
        assertEquals("S900!C 1 ROOT;S900!Q!C 0 Q;S900!C -3 ROOT +20;S900!P!Q!C 0 Q +20;",
            numbers.toString().replace(structC, "C").replace(structQ, "Q").replace(structP, "P"));
    }
}
