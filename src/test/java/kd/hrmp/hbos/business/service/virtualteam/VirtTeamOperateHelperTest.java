/*
 * Tests the virtual-team operate helper. batchEnable turns a pending team into an enabled one with
 * history versions, an org-team mirror, a structure row, a duty role and a member role with
 * matching work roles, and a cooperation relation to its parent. batchDelete removes only pending
 * teams and their history. getExportData explains for each row why enable or delete is refused.
 * Each test starts from the fixture base, which supplies ROOT with its duty and work roles and the
 * role types that enabling reads.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT;
import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT_DUTY;
import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT_WORK;
import static kd.hrmp.hbos.business.VirtTeamFixture.current;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static kd.hrmp.hbos.business.VirtTeamFixture.newTeam;
import static kd.hrmp.hbos.business.VirtTeamFixture.rows;
import static kd.hrmp.hbos.business.VirtTeamFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.VirtTeamFixture;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/** VT1-VT3: enabling, deleting and export-checking pending virtual teams (VT5's handlers reached through VT1). */
class VirtTeamOperateHelperTest {

    /**
     * Fixture model that supplies the entity and page ids passed to the helper.
     */
    private final VirtTeamInfoModel model = VirtTeamFixture.model();

    @BeforeEach
    void setUp() {
        VirtTeamFixture.base();
    }

    @Test
    void enableWritesVersionsOrgTeamRolesAndCooperation() {
        long team = newTeam(model, "C", ROOT, 1, day(-5));
        // ROOT is passed along yet gets no change event; only C gets a version whose event names
        // it as source.
        VirtTeamOperateHelper.batchEnable(Arrays.asList(team, ROOT), model);
        assertEquals("1", team(team).getString("enable"));
        DynamicObject version = current("haos_virtteamhis", team);
        assertEquals(team, new HRBaseServiceHelper("haos_virtteamchgevent").queryOne(version.getLong("ce")).getLong("sourcebo"));
        assertEquals(0, rows("haos_virtteamchgevent", "sourcebo", ROOT, null).length);
        assertEquals(ROOT, rows("haos_virtteamstruct", "virtteam", team, null)[0].getLong("parent"));
        // The org-team mirror keeps the number the fixture gave team C.
        assertEquals("VT_C", new HRBaseServiceHelper("hbss_orgteam").queryOne(team).getString("number"));

        // Each enabled team gets two roles, the duty role under ROOT's duty role and the member
        // role under the duty role, and its work roles follow the same shape.
        DynamicObject[] roles = rows("haos_virtteamroles", "virtteamid", team, "index");
        assertEquals(2, roles.length);
        assertEquals(ROOT_DUTY, roles[0].getLong("parentid"));
        assertEquals(roles[0].getLong("id"), roles[1].getLong("parentid"));
        DynamicObject duty = rows("hbos_workroleslist", "position", roles[0].getLong("id"), null)[0];
        assertEquals(ROOT_WORK, duty.getLong("parentrole"));
        assertEquals(duty.getLong("id"), rows("hbos_workroleslist", "position", roles[1].getLong("id"), null)[0].getLong("parentrole"));

        DynamicObject coop = rows("hbos_teamcooprel", "org", team, null)[0];
        assertEquals(ROOT, coop.getLong("cooporgteamid"));
        assertEquals("1", coop.getString("enable"));
    }

    @Test
    void enableWithoutTheMemberRoleTypeFails() {
        long team = newTeam(model, "C", ROOT, 1, day(-5));
        // Without role type 12, enabling throws with a message naming the missing type, and no
        // role row is left for the team.
        new HRBaseServiceHelper("hbss_roletype").deleteOne(12L);
        KDBizException error = assertThrows(KDBizException.class, () -> VirtTeamOperateHelper.batchEnable(Collections.singletonList(team), model));
        assertEquals("找不到1020_S的角色类型", error.getMessage());
        assertEquals(0, rows("haos_virtteamroles", "virtteamid", team, null).length);
    }

    @Test
    void deleteRemovesOnlyPendingTeams() {
        // Team D stays pending and C is enabled; both get a virtual-team row so the test can also
        // check which of those rows deletion removes.
        long pending = newTeam(model, "D", ROOT, 2, day(-5));
        long enabled = newTeam(model, "C", ROOT, 1, day(-5));
        VirtTeamOperateHelper.batchEnable(Collections.singletonList(enabled), model);
        for (long id : new long[] {pending, enabled}) {
            row("haos_virtualteam", "virtteam", ref("haos_virtteambase", id), "number", "P" + id);
        }
        VirtTeamOperateHelper.batchDelete(Arrays.asList(pending, enabled), model);
        // Across all four history entities, the pending team keeps no rows and the enabled team
        // keeps its two.
        for (String his : new String[] {"haos_virtteamhis", "haos_virtteamnonhis", "haos_virtteamstructhis", "haos_virtsortcodehis"}) {
            assertEquals(0, rows(his, "bo", pending, null).length, his);
            assertEquals(2, rows(his, "bo", enabled, null).length, his);
        }
        assertEquals(0, rows("haos_virtualteam", "virtteam", pending, null).length);
        assertEquals(1, rows("haos_virtualteam", "virtteam", enabled, null).length);
    }

    @Test
    void exportCheckExplainsWhyARowCannotBeEnabledOrDeleted() {
        // Org 7 is disabled and org 8 enabled. Rows T1 and T3 are pending, and T2 is already
        // enabled.
        row("hbos_adminorg", "id", 7L, "enable", "0");
        row("hbos_adminorg", "id", 8L, "enable", "1");
        DynamicObject[] selected = {exportRow("T1", "2", 7L), exportRow("T2", "1", 8L), exportRow("T3", "2", 8L)};
        String[] fields = {"seq", "number", "enable", "err"};
        // For enable, T1 fails on its disabled org, T2 fails because it is not pending, and T3
        // passes with an empty error. The enable column shows the pending label, and seq counts
        // from 1, so T3 gets 3.
        List<Map<String, Object>> enable = VirtTeamOperateHelper.getExportData(selected, fields, "enable");
        assertEquals("所属行政组织已禁用，该虚拟团队启用失败", enable.get(0).get("err"));
        assertEquals("待启用", enable.get(0).get("enable"));
        assertEquals("只有待启用的数据才能操作启用！", enable.get(1).get("err"));
        assertEquals("", enable.get(2).get("err"));
        assertEquals(3, enable.get(2).get("seq"));
        // For delete only the pending check applies, so T1 passes despite its disabled org and T2
        // is refused.
        List<Map<String, Object>> delete = VirtTeamOperateHelper.getExportData(selected, fields, "delete");
        assertEquals("", delete.get(0).get("err"));
        assertEquals("只能删除待启用的数据！", delete.get(1).get("err"));
    }

    /**
     * Builds an unsaved team row that carries only a number, a status and an owning org.
     */
    private static DynamicObject exportRow(String number, String enable, long org) {
        DynamicObject team = new DynamicObject(MemoryStore.type("haos_virtteambase"));
        team.set("number", number);
        team.set("enable", enable);
        team.set("belongadminorg", ref("hbos_adminorg", org));
        return team;
    }
}
