/*
 * Drives project-team saves and moves through the entity history facade for 1020 and projteam,
 * then checks the rows it writes: team versions, structure rows and their history, and long-number
 * history. Fixture helpers seed team types and existing teams with struct long numbers joined by
 * "!". The move helper builds a change bill that sets a team's parent from a start date some days
 * from now, under a given event id. One test covers new teams saved in one batch, and three cover
 * effected and pending moves, including how a pending move re-versions the children and the later
 * pending versions of the team it moves.
 */
package kd.hrmp.hbos.business.service.his.facade;

import static kd.hrmp.hbos.business.ProjectTeamFixture.named;
import static kd.hrmp.hbos.business.ProjectTeamFixture.newTeam;
import static kd.hrmp.hbos.business.ProjectTeamFixture.rows;
import static kd.hrmp.hbos.business.ProjectTeamFixture.team;
import static kd.hrmp.hbos.business.ProjectTeamFixture.types;
import static kd.hrmp.hbos.business.ProjectTeamFixture.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/** PT3: the project-team history handlers, through the history engine for entity type 1020. */
class ProjTeamHistoryHandlersTest {

    @Test
    void newTeamsGetStructNumbersAndTheirStructureRows() {
        types();
        // T1 is an existing root with struct long number S1 and sort number 1; the new team T4 is
        // placed under it.
        team(501L, "T1", null, "S1", 1);
        EntityHistoryFacade facade = new EntityHistoryFacade("1020", "projteam");
        // 506 is a new child of the new 504 in the same batch, 510 a new grandchild of the new root 505
        facade.batchSaveAndEffectBoDataHis(Arrays.asList(newTeam(506L, "T6", 504L), newTeam(504L, "T4", 501L), newTeam(505L, "T5", null),
            newTeam(510L, "T10", 509L), newTeam(509L, "T9", 505L)));
        // Checks one new child of an existing team (504) and one new root (505): each gets a
        // struct number on its version equal to the base row's, and exactly one structure history
        // row.
        for (long id : new long[] {504L, 505L}) {
            DynamicObject version = rows("hbos_projteamhis", "bo", id)[0];
            DynamicObject team = new HRBaseServiceHelper("hbos_projteambase").queryOne(id);
            assertEquals("2", version.getString("enable"));
            assertEquals(version.getString("structnumber"), team.getString("structnumber"));
            // the main part leaves establishmentdate to the non-time-sequence part
            assertEquals(rows("hbos_projteamnonhis", "bo", id)[0].getDate("establishmentdate"), team.getDate("establishmentdate"));
            assertEquals(1, rows("hbos_projteamstructhis", "bo", id).length);
        }
        // Two new teams in the same batch must not share a struct number.
        assertNotEquals(rows("hbos_projteamhis", "bo", 504L)[0].getString("structnumber"), rows("hbos_projteamhis", "bo", 505L)[0].getString("structnumber"));
        assertEquals(501L, rows("hbos_projteamstruct", "projteam", 504L)[0].getLong("parent"));
        // A child under an existing parent gets the parent's S1, then "!", then its own struct
        // number.
        assertEquals("S1!" + rows("hbos_projteamhis", "bo", 504L)[0].getString("structnumber"),
            rows("hbos_projteamstructhis", "bo", 504L)[0].getString("structlongnumber"));
        // A new root is stored with parent 0 in the structure table.
        assertEquals(0L, rows("hbos_projteamstruct", "projteam", 505L)[0].getLong("parent"));
        // 506 comes before its parent 504 in the batch yet still takes 504's long number as its
        // prefix, so the order within a batch does not change the result.
        assertEquals(rows("hbos_projteamstructhis", "bo", 504L)[0].getString("structlongnumber") + "!"
            + rows("hbos_projteamhis", "bo", 506L)[0].getString("structnumber"), rows("hbos_projteamstructhis", "bo", 506L)[0].getString("structlongnumber"));
        // The team-number long number joins T1, T4 and T6 in the same way.
        assertEquals("T1!T4!T6", rows("hbos_projlongnumhis", "bo", 506L)[0].getString("longnumber"));
        // 510's parent 509 is also new and is listed after it, so the prefix is built through two
        // new levels: 505's struct number, then 509's, then 510's own.
        assertEquals(rows("hbos_projteamhis", "bo", 505L)[0].getString("structnumber") + "!" + rows("hbos_projteamhis", "bo", 509L)[0].getString("structnumber")
            + "!" + rows("hbos_projteamhis", "bo", 510L)[0].getString("structnumber"), rows("hbos_projteamstructhis", "bo", 510L)[0].getString("structlongnumber"));
        // a parent cycle in the batch is still refused
        assertThrows(KDBizException.class,
            () -> facade.batchSaveAndEffectBoDataHis(Arrays.asList(newTeam(507L, "T7", 508L), newTeam(508L, "T8", 507L))));
    }

    @Test
    void movesCarryTheNewPrefixToTheChild() {
        types();
        team(501L, "T1", null, "S1", 1);
        team(502L, "T2", null, "S2", 2);
        // T3 sits under T1, and its child T6 sits under T3; the sort numbers 2, 3 and 6 appear in
        // the sort code below as 002, 003 and 006.
        team(503L, "T3", 501L, "S1!S3", 3);
        team(506L, "T6", 503L, "S1!S3!S6", 6);
        EntityHistoryFacade facade = new EntityHistoryFacade("1020", "projteam");
        // Moves T3 under T2 with a start of today (0 days), under event 9002.
        facade.batchSaveAndEffectDataHis(Collections.singletonList(move(503L, 502L, 0, 9002L)));
        DynamicObject[] child = rows("hbos_projteamstructhis", "bo", 506L);
        // The child's first structure version now has status 2, and its second version, with the
        // new prefix S2!S3!S6, is the current one.
        assertEquals("2", child[0].getString("datastatus"));
        assertEquals("S2!S3!S6 true", child[1].getString("structlongnumber") + " " + child[1].getBoolean("iscurrentversion"));
        DynamicObject struct = rows("hbos_projteamstruct", "projteam", 506L)[0];
        // The live structure row carries all three paths of the new branch, each joined by "!":
        // struct numbers, team numbers and sort codes.
        assertEquals("S2!S3!S6 T2!T3!T6 002!003!006", struct.getString("structlongnumber") + " " + struct.getString("longnumber")
            + " " + struct.getString("sortcode"));

        // a pending move back under T1 gives the team and its child pending versions from the move's start
        facade.batchAddNewDataHis(Collections.singletonList(move(503L, 501L, 5, 9003L)));
        // The third versions come from the pending move back: T3 returns to S1!S3 and T6 to
        // S1!S3!S6, both at status 0, and T6's version is tagged with the move's event 9003.
        DynamicObject[] team = rows("hbos_projteamstructhis", "bo", 503L);
        child = rows("hbos_projteamstructhis", "bo", 506L);
        assertEquals("S1!S3 0", team[2].getString("structlongnumber") + " " + team[2].getString("datastatus"));
        assertEquals("S1!S3!S6 0 9003", child[2].getString("structlongnumber") + " " + child[2].getString("datastatus") + " " + child[2].getLong("ce"));
        // The child's pending version begins on the same date as its parent's, the move's start
        // five days ahead.
        assertEquals(team[2].getDate("bsed"), child[2].getDate("bsed"));
    }

    @Test
    void futureMovesArePendingStructureVersions() {
        types();
        team(501L, "T1", null, "S1", 1);
        team(502L, "T2", null, "S2", 2);
        team(503L, "T3", 501L, "S1!S3", 3);
        EntityHistoryFacade facade = new EntityHistoryFacade("1020", "projteam");
        // The move ten days out is added first, then a move five days out under the other parent.
        facade.batchAddNewDataHis(Collections.singletonList(move(503L, 502L, 10, 9002L)));
        facade.batchAddNewDataHis(Collections.singletonList(move(503L, 501L, 5, 9003L)));
        // the earlier move of the two comes last, each stored once as a pending version; it retires the later one
        DynamicObject[] versions = rows("hbos_projteamstructhis", "bo", 503L);
        // One seeded version plus one per move gives 3.
        assertEquals(3, versions.length);
        // Index 2 is the five-day move under T1, at status 0 and marked as the last version; index
        // 1, the ten-day move, is set to -3 and is no longer last.
        assertEquals("0", versions[2].getString("datastatus"));
        assertEquals("-3", versions[1].getString("datastatus"));
        assertEquals(501L, versions[2].getLong("parent.id"));
        assertTrue(versions[2].getBoolean("islastversion") && !versions[1].getBoolean("islastversion"));
        // The structure row with id 1503 already reads parent T1 while the move is still pending.
        assertEquals(501L, new HRBaseServiceHelper("hbos_projteamstruct").queryOne(1503L).getLong("parent.id"));
    }

    @Test
    void aPendingMoveReplacesTheTeamsLaterPendingVersionsUnderTheNewParent() {
        types();
        team(501L, "T1", null, "S1", 1);
        team(502L, "T2", null, "S2", 2);
        team(504L, "T4", 501L, "S1!S4", 4);
        EntityHistoryFacade facade = new EntityHistoryFacade("1020", "projteam");
        // T2 is set to move under T1 twenty days out, then T4 is set to move under T1 also twenty
        // days out.
        facade.batchAddNewDataHis(Collections.singletonList(move(502L, 501L, 20, 9002L)));
        facade.batchAddNewDataHis(Collections.singletonList(move(504L, 501L, 20, 9003L)));
        // T4 then moves under T2 ten days out, which falls before both +20 versions.
        facade.batchAddNewDataHis(Collections.singletonList(move(504L, 502L, 10, 9004L)));
        // T4's pending version of +20 is retired and replaced under T2, whose own +20 version lies under T1
        DynamicObject[] versions = rows("hbos_projteamstructhis", "bo", 504L);
        // Builds one trace of each version as long number, status and parent, separated by ";",
        // for a single comparison.
        StringBuilder numbers = new StringBuilder();
        for (DynamicObject version : versions) {
            numbers.append(version.getString("structlongnumber")).append(' ').append(version.getString("datastatus")).append(' ')
                .append(version.getLong("parent.id")).append(';');
        }
        // In order: the seeded S1!S4 at status 1, the +20 version set to -3, the +10 version S2!S4
        // pending under T2, and a replacement +20 version under T2 whose prefix S1!S2 follows T2's
        // own pending move under T1.
        assertEquals("S1!S4 1 501;S1!S4 -3 501;S2!S4 0 502;S1!S2!S4 0 502;", numbers.toString());
        // The replacement version starts on the same date as the one it retires, twenty days out.
        assertEquals(versions[1].getDate("bsed"), versions[3].getDate("bsed"));
    }

    /**
     * Builds a change bill whose startdate is days × DAY from now and wraps it with the event
     * entity and event id; the team reference is named "T3 name" whatever team id is passed.
     */
    private static HistoryObjectInfoMdoel move(long team, long parent, int days, long event) {
        DynamicObject bill = new DynamicObject(MemoryStore.type("hbos_projteammod"));
        bill.set("projteam", named("hbos_projteambase", team, "T3 name"));
        bill.set("parent", named("hbos_projteambase", parent, "parent name"));
        bill.set("startdate", new Date(System.currentTimeMillis() + days * DAY));
        return new HistoryObjectInfoMdoel("hbos_projteamchgevent", event, 0L, "1", bill, "startdate");
    }
}
