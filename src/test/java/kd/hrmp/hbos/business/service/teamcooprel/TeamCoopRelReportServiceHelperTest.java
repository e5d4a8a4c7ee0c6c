/*
 * Checks the helper that aligns an org's cooperation relations with the rows a change hands in. A
 * change keeps the teams it names enabled, adds relations that are missing and disables those it
 * no longer names. Disable and enable act only on stored relations. Each call returns an
 * OperationResult whose message names the required field that was missing. Both tests clear the
 * in-memory store first, and relations are found again by their team id.
 */
package kd.hrmp.hbos.business.service.teamcooprel;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;


import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** TC2: the reporting cooperation relations of an org, kept in step with the rows a change hands in. */
class TeamCoopRelReportServiceHelperTest {

    /**
     * Entity id of the cooperation relation; its history entity is this id with "his" appended.
     */
    private static final String BILL = "hbos_teamcooprel";

    /**
     * Builds an unsaved change row for the given org and team, dated today. The team is left null
     * when none is given, which lets a test reach the empty-team check.
     */
    private static DynamicObject data(long org, Long team) {
        DynamicObject row = new DynamicObject(MemoryStore.type(BILL));
        row.set("org", ref("hbos_adminorg", org));
        row.set("cooporgteamid", team == null ? null : ref("hbss_orgteam", team));
        row.set("startdate", day(0));
        return row;
    }

    private static DynamicObject relation(long team) {
        // Finds the one stored relation towards a team. Querying by team alone is enough because
        // each test uses a single org.
        return new HRBaseServiceHelper(BILL).queryOne("", new QFilter[] {new QFilter("cooporgteamid", "=", team)});
    }

    @Test
    void changeAddsKeepsAndEndsRelations() {
        MemoryStore.clear();
        // Seeds enabled relations from org 1002 to teams 31 and 33, starting five days ago, with
        // cooperation type 1110.
        for (long team : new long[] {31L, 33L}) {
            row(BILL, "org", ref("hbos_adminorg", 1002L), "cooporgteamid", ref("hbss_orgteam", team), "coopreltypeid",
                ref("hbss_teamcoopreltype", 1110L), "enable", "1", "startdate", day(-5));
        }
        // The change names teams 31 and 32. Relation 31 stays enabled with its old start date, and
        // 33 is no longer named, so it is disabled. Relation 32 is new and is saved enabled, with
        // a history version whose event names the new relation as its source bill.
        OperationResult result = TeamCoopRelReportServiceHelper.changeReportTeamCoopRel(BILL, "hbos_adminorg",
            new DynamicObject[] {data(1002L, 31L), data(1002L, 32L)});
        assertEquals("1", relation(31L).getString("enable"));
        // the relation that stays enabled is not saved again with a new start date
        assertEquals(day(-5), relation(31L).getDate("startdate"));
        assertEquals("0", relation(33L).getString("enable"));
        DynamicObject added = relation(32L);
        assertEquals("1", added.getString("enable"));
        DynamicObject event = new HRBaseServiceHelper("hbos_orgbillchgevent").queryOne(
            new HRBaseServiceHelper(BILL + "his").queryOne("", new QFilter[] {new QFilter("bo", "=", added.getLong("id"))}).getLong("ce"));
        assertEquals(added.getLong("id"), event.getLong("sourcebill"));

        // Disabling with a row for team 31 touches only that relation and leaves 32 enabled;
        // enabling 31 again leaves 33 disabled.
        assertEquals(true, TeamCoopRelReportServiceHelper.disableReportTeamCoopRel(BILL, "hbos_adminorg", new DynamicObject[] {data(1002L, 31L)}).isSuccess());
        assertEquals("0", relation(31L).getString("enable"));
        assertEquals("1", relation(32L).getString("enable"));
        assertEquals(true, TeamCoopRelReportServiceHelper.enableTeamCoopRel(BILL, "hbos_adminorg", new DynamicObject[] {data(1002L, 31L)}).isSuccess());
        assertEquals("1", relation(31L).getString("enable"));
        assertEquals("0", relation(33L).getString("enable"));
        // Enabling 31 a second time, while it is already enabled, fails with the no-such-relation
        // message.
        OperationResult none = TeamCoopRelReportServiceHelper.enableTeamCoopRel(BILL, "hbos_adminorg", new DynamicObject[] {data(1002L, 31L)});
        assertFalse(none.isSuccess());
        assertEquals("没有此关系数据", none.getMessage());
    }

    @Test
    void incompleteRowsAreRejected() {
        MemoryStore.clear();
        // An empty array fails with the empty-data message, and so does an array with a null slot,
        // even when the other row is complete.
        OperationResult empty = TeamCoopRelReportServiceHelper.changeReportTeamCoopRel(BILL, "hbos_adminorg", new DynamicObject[0]);
        assertFalse(empty.isSuccess());
        assertEquals("数据不能为空", empty.getMessage());
        assertEquals("数据不能为空", TeamCoopRelReportServiceHelper.changeReportTeamCoopRel(BILL, "hbos_adminorg",
            new DynamicObject[] {data(1002L, 31L), null}).getMessage());
        // A missing cooperation team and a missing current org each produce their own message, for
        // disable and enable alike.
        OperationResult noTeam = TeamCoopRelReportServiceHelper.disableReportTeamCoopRel(BILL, "hbos_adminorg", new DynamicObject[] {data(1002L, null)});
        assertFalse(noTeam.isSuccess());
        assertEquals("协作组织不能为空", noTeam.getMessage());
        DynamicObject noOrg = data(1002L, 31L);
        noOrg.set("org", null);
        assertEquals("当前组织不能为空", TeamCoopRelReportServiceHelper.enableTeamCoopRel(BILL, "hbos_adminorg", new DynamicObject[] {noOrg}).getMessage());
    }
}
