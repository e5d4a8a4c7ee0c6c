/*
 * Checks VirtTeamRolesHelper against a team built by VirtTeamFixture. Before each test, the
 * fixture base is loaded, team C is created under ROOT and enabled, and the first two of its roles
 * by index become the duty role and the member role. Extra roles are written straight into
 * haos_virtteamroles, with an optional hbos_workroleslist row whose position points at the role
 * id. The tests then compare the enable flags in both tables after batch enable, discard, delete
 * and disable, and they also check work-role rebuilding and table-head building.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT;
import static kd.hrmp.hbos.business.VirtTeamFixture.current;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static kd.hrmp.hbos.business.VirtTeamFixture.newTeam;
import static kd.hrmp.hbos.business.VirtTeamFixture.rows;
import static kd.hrmp.hbos.business.VirtTeamFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.VirtTeamFixture;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/** VT10: maintenance of virtual-team roles and their work roles. */
class VirtTeamRolesHelperTest {

    /**
     * Holds the entity names that both the helpers and the fixture methods use; each test instance
     * gets its own.
     */
    private final VirtTeamInfoModel model = VirtTeamFixture.model();

    /**
     * Id of team C, created again by setUp before every test.
     */
    private long team;

    private long duty;

    private long member;

    @BeforeEach
    void setUp() {
        VirtTeamFixture.base();
        // Team C is enabled before its roles are read, and the rest of the test expects at least
        // two role rows for it.
        team = newTeam(model, "C", ROOT, 1, day(-5));
        VirtTeamOperateHelper.batchEnable(Collections.singletonList(team), model);
        // Roles are sorted by index: element 0 is treated as the duty role and element 1 as the
        // member role, and later checks depend on that order, for example the duty role staying
        // enabled on discard.
        DynamicObject[] roles = rows("haos_virtteamroles", "virtteamid", team, "index");
        duty = roles[0].getLong("id");
        member = roles[1].getLong("id");
    }

    /**
     * Writes a role with the given id, enable flag and team, number "R" plus the id, parent the
     * duty role and a start one day back. When withWorkRole is set, it also writes a work role
     * whose position refers to hbss_dutyworkroles with the same id, which is how lookups by
     * position find it later. Returns the id.
     */
    private long role(long id, String enable, long teamId, boolean withWorkRole) {
        row("haos_virtteamroles", "id", id, "number", "R" + id, "name", "Role " + id, "enable", enable, "isdutypers", "0",
            "issyspreset", "0", "virtteamid", team(teamId), "parentid", ref("haos_virtteamroles", duty), "startdate", day(-1));
        if (withWorkRole) {
            row("hbos_workroleslist", "number", "W" + id, "enable", enable, "position", ref("hbss_dutyworkroles", id));
        }
        return id;
    }

    /**
     * Reads the enable flag of the first row of the entity whose field equals the value; if no row
     * matches, the [0] access throws.
     */
    private static String enable(String entity, String field, long value) {
        return rows(entity, field, value, null)[0].getString("enable");
    }

    @Test
    void enableAndDiscardFollowTheRolesThatPassTheirFilters() {
        // Role 31 is pending ("2") and has no work role; role 32 is discarded ("0") in team C and
        // has one; role 33 is discarded in team D, which is created but never enabled.
        long pending = role(31L, "2", team, false);
        long discarded = role(32L, "0", team, true);
        long pendingTeam = newTeam(model, "D", ROOT, 2, day(-5));
        long otherTeams = role(33L, "0", pendingTeam, true);
        // All three roles go in one call, and the checks that follow show that 33 keeps "0" in
        // both tables while 31 and 32 become "1".
        new VirtTeamRolesHelper().batchEnable(Arrays.asList(pending, discarded, otherTeams), model);
        assertEquals("1", enable("haos_virtteamroles", "id", pending));
        // For role 31, which had no work role, enabling must create one whose parentrole is the
        // duty role's work role, plus an hbss_dutyworkroles row numbered "VR_" followed by the
        // role number "R31".
        DynamicObject work = rows("hbos_workroleslist", "position", pending, null)[0];
        assertEquals("1", work.getString("enable"));
        assertEquals(rows("hbos_workroleslist", "position", duty, null)[0].getLong("id"), work.getLong("parentrole"));
        assertEquals("VR_R31", new HRBaseServiceHelper("hbss_dutyworkroles").queryOne(pending).getString("number"));
        assertEquals("1", enable("haos_virtteamroles", "id", discarded));
        assertEquals("1", enable("hbos_workroleslist", "position", discarded));
        assertEquals("0", enable("haos_virtteamroles", "id", otherTeams));
        assertEquals("0", enable("hbos_workroleslist", "position", otherTeams));

        // Both the duty and member roles are discarded, but only the member role turns "0" in both
        // tables; the duty role stays "1".
        new VirtTeamRolesHelper().batchDiscard(Arrays.asList(duty, member), model);
        assertEquals("0", enable("haos_virtteamroles", "id", member));
        assertEquals("0", enable("hbos_workroleslist", "position", member));
        assertEquals("1", enable("haos_virtteamroles", "id", duty));
        assertEquals("1", enable("hbos_workroleslist", "position", duty));
    }

    @Test
    void rolesAreAddedForTheTeamsFound() {
        // No team row exists for id 999, and the pending team D is expected to end up with exactly
        // two work roles under adminorg.
        long pendingTeam = newTeam(model, "D", ROOT, 2, day(-5));
        VirtTeamRolesHelper.addDutyerAndMemberRoles(Arrays.asList(pendingTeam, 999L), model, "hbos");
        assertEquals(2, rows("hbos_workroleslist", "adminorg", pendingTeam, null).length);
    }

    @Test
    void deleteDisableAndWorkRoleChanges() {
        long pending = role(31L, "2", team, false);
        // Gives role 31 a history version, with an event of operate type "2" dated day(0), before
        // it is deleted.
        DynamicObject stored = new HRBaseServiceHelper("haos_virtteamroles").queryOne(pending);
        new SingleEntityHistoryFacade(VirtTeamRolesHelper.getVirtteamRoleModel(model), "id")
            .batchSaveAndEffectBoDataHis(Collections.singletonList(new HistoryObjectInfoMdoel(
                VirtTeamRolesHelper.genEventObj(stored, day(0), "2", model), stored, "startdate")));
        // Deleting 31 together with the duty role sets 31's history row to datastatus "-2", while
        // the duty role's current version keeps "1".
        new VirtTeamRolesHelper().batchDelete(Arrays.asList(pending, duty), model);
        assertEquals("-2", rows("haos_virtteamroleshis", "bo", pending, null)[0].getString("datastatus"));
        assertEquals("1", current("haos_virtteamroleshis", duty).getString("datastatus"));

        // A member role with a changed name must map to its existing work role, with the same id
        // and the new name, whose parentrole is the duty role's work role.
        DynamicObject renamed = new HRBaseServiceHelper("haos_virtteamroles").queryOne(member);
        renamed.set("name", "Members");
        DynamicObject work = VirtTeamRolesHelper.changeWorkRole(renamed, model);
        assertEquals("Members", work.getString("name"));
        assertEquals(rows("hbos_workroleslist", "position", member, null)[0].getLong("id"), work.getLong("id"));
        assertEquals(rows("hbos_workroleslist", "position", duty, null)[0].getLong("id"), work.getLong("parentrole"));
        // Of the two objects passed, one role and one team row, only one produces old data.
        assertEquals(1, VirtTeamRolesHelper.getOldData(new DynamicObject[] {renamed, team(team)}, model).length);

        // Disabling by the team row sets all three of its roles to "0", including the pending role
        // 31, and the duty role's work role as well.
        VirtTeamRolesHelper.disableVirtteamRoles(new DynamicObject[] {team(team)}, model, "hbos");
        for (long role : new long[] {duty, member, pending}) {
            assertEquals("0", enable("haos_virtteamroles", "id", role));
        }
        assertEquals("0", enable("hbos_workroleslist", "position", duty));

        String[] fields = {"name", "isdutypers", "enable"};
        // Captions are paired with fields by position, so the third column gets the id "enable";
        // when fewer captions than fields are given, the result is null.
        assertEquals("enable", VirtTeamRolesHelper.getHeadData(fields, new String[] {"名称", "负责人", "状态"}).get(2).getColumnId());
        assertNull(VirtTeamRolesHelper.getHeadData(fields, new String[] {"名称"}));
    }
}
