/*
 * Runs virtual-team change bills end to end through submitAndEffectBillDyList and checks what they
 * leave behind: the renamed team, its new structure parent and long number, the mirrored org-team
 * row, the cooperation relations, and the duty and work roles moved under the new parent. Each
 * test starts from the fixture base with team C under ROOT and team B under C, both enabled. The
 * last test reads the same changes back through the compare view, the change list and the export
 * rows.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT;
import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT_DUTY;
import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT_WORK;
import static kd.hrmp.hbos.business.VirtTeamFixture.changeBill;
import static kd.hrmp.hbos.business.VirtTeamFixture.current;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static kd.hrmp.hbos.business.VirtTeamFixture.newTeam;
import static kd.hrmp.hbos.business.VirtTeamFixture.rows;
import static kd.hrmp.hbos.business.VirtTeamFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.business.VirtTeamFixture;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.FieldElementModel;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/** VT4 and VT7: applying a virtual-team change bill (VT5's handlers reached through it), its change view and change list. */
class VirtTeamChangeServiceHelperTest {

    /**
     * Fixture model that supplies the entity and page ids passed to every helper.
     */
    private final VirtTeamInfoModel model = VirtTeamFixture.model();

    /**
     * Id of team C, enabled before B is created under it.
     */
    private long upper;

    /**
     * Id of team B, the team that most bills in these tests edit.
     */
    private long team;

    @BeforeEach
    void setUp() {
        VirtTeamFixture.base();
        upper = newTeam(model, "C", ROOT, 1, day(-5));
        VirtTeamOperateHelper.batchEnable(Collections.singletonList(upper), model);
        team = newTeam(model, "B", upper, 2, day(-5));
        VirtTeamOperateHelper.batchEnable(Collections.singletonList(team), model);
    }

    /**
     * Builds a change bill for B dated today with the given parent and name, submits and applies
     * it at once, and returns the bill so callers can read its event id.
     */
    private DynamicObject apply(long parent, String name) {
        DynamicObject bill = changeBill(model, team, parent, name, day(0));
        new VirtTeamChangeServiceHelper().submitAndEffectBillDyList(bill, OperateOption.create(), model, "hbos");
        return bill;
    }

    private DynamicObject dutyRole() {
        // Ordered by index, the first role of B is its duty role; the member role follows it.
        return rows("haos_virtteamroles", "virtteamid", team, "index")[0];
    }

    @Test
    void changeBillMovesAndRenamesTheTeam() {
        // Before any change, B's duty role sits under C's duty role.
        assertEquals(rows("haos_virtteamroles", "virtteamid", upper, "index")[0].getLong("id"), dutyRole().getLong("parentid"));
        DynamicObject bill = apply(ROOT, "B renamed");
        long eventId = bill.getLong("event");
        assertEquals(5L, new HRBaseServiceHelper("haos_virtteamchgevent").queryOne(eventId).getLong("changeoper"));
        assertEquals(eventId, new HRBaseServiceHelper("haos_virtteamchg").queryOne(bill.getLong("id")).getLong("event"));

        assertEquals("B renamed", team(team).getString("name"));
        assertEquals(ROOT, rows("haos_virtteamstruct", "virtteam", team, null)[0].getLong("parent"));
        // The structure history long number is ROOT's S900, then "!", then B's own struct number,
        // which shows that B now hangs directly under ROOT.
        assertEquals("S900!" + team(team).getString("structnumber"), current("haos_virtteamstructhis", team).getString("structlongnumber"));
        assertEquals("B renamed", new HRBaseServiceHelper("hbss_orgteam").queryOne(team).getString("name"));

        // Ordered by create time, the relation towards the old parent is disabled, and a new one
        // towards ROOT follows it.
        DynamicObject[] coops = rows("hbos_teamcooprel", "org", team, "createtime");
        assertEquals("0", coops[0].getString("enable"));
        assertEquals(ROOT, coops[1].getLong("cooporgteamid"));

        // The duty role and its work role move under ROOT's duty and work roles. The role version
        // count is kept for comparison after a second change.
        DynamicObject duty = dutyRole();
        assertEquals(ROOT_DUTY, duty.getLong("parentid"));
        assertEquals(ROOT_WORK, rows("hbos_workroleslist", "position", duty.getLong("id"), null)[0].getLong("parentrole"));
        int versions = rows("haos_virtteamroleshis", "bo", duty.getLong("id"), null).length;

        // A second change that keeps the parent and only renames adds no role history versions.
        apply(ROOT, "B again");
        assertEquals("B again", team(team).getString("name"));
        assertEquals(versions, rows("haos_virtteamroleshis", "bo", duty.getLong("id"), null).length);
    }

    @Test
    void aMoveWhoseDutyRoleHasNoWorkRoleFails() {
        // When B's duty role has no work role, applying a move throws NullPointerException.
        new HRBaseServiceHelper("hbos_workroleslist").deleteOne(rows("hbos_workroleslist", "position", dutyRole().getLong("id"), null)[0].getLong("id"));
        assertThrows(NullPointerException.class, () -> apply(ROOT, "B moved"));
    }

    @Test
    void changeViewAndListShowTheChangedFields() {
        // a rename under a parent that the type-1030 history wrote (its row refers to itself)
        long eventId = apply(upper, "B renamed").getLong("event");
        assertEquals("B renamed", new HRBaseServiceHelper("hbss_orgteam").queryOne(team).getString("name"));
        // The view's first left block holds the values before the event, and the first right block
        // holds those after it.
        CompareViewModel view = new VirtTeamChangeViewService().assembleViewModel(model, eventId);
        BlockElementModel before = view.getLeft().get(0);
        assertEquals("虚拟团队信息", before.getName());
        assertEquals("B name", value(before, "name"));
        assertEquals("B renamed", value(view.getRight().get(0), "name"));

        // Two more bills follow: B renamed back under C, and C moved under ROOT and renamed, so C
        // has an event of its own in the set.
        long otherEvent = apply(upper, "B back").getLong("event");
        DynamicObject otherBill = changeBill(model, upper, ROOT, "C renamed", day(0));
        new VirtTeamChangeServiceHelper().submitAndEffectBillDyList(otherBill, OperateOption.create(), model, "hbos");
        VirtTeamChangeServiceHelper helper = new VirtTeamChangeServiceHelper();
        List<HistoryEntityModel> models = HistoryEntityRegister.getEntityHistoryList("1030");
        // The history rows of the three events come back grouped by team and then by history
        // entity. B's rows all carry B as bo, and C has two rows in the team history.
        Map<Long, Map<String, List<DynamicObject>>> info = helper.getVirtTeamInfo(
            Arrays.asList(eventId, otherEvent, otherBill.getLong("event")), Arrays.asList(team, upper), models);
        assertTrue(info.get(team).get("haos_virtteamhis").stream().allMatch(row -> row.getLong("bo") == team));
        assertEquals(2, info.get(upper).get("haos_virtteamhis").size());

        DynamicObject eventRow = new HRBaseServiceHelper("haos_virtteamchgevent").queryOne(eventId);
        // The change-list row for the first event puts the old and new names under the before and
        // after fields, and an empty change description shows the text 无.
        Map<String, Object> list = helper.getChangeListDataProvider(model, eventRow, info, models,
            new OrgBillConvertHelper("1030", model.getVirtTeamCHGPage()));
        assertEquals("B name", ((Map<?, ?>) list.get("beforechangefield")).get("name"));
        assertEquals("B renamed", ((Map<?, ?>) list.get("afterchangefield")).get("name"));
        assertEquals("无", ((Map<?, ?>) list.get("beforechangefield")).get("changedesc"));

        // Export reads the current team row, which after the last bill carries "B back", and fills
        // the missing change description with the same text.
        List<Map<String, Object>> export = VirtTeamChangeServiceHelper.getExportData(
            Collections.singletonList(Collections.singletonMap("name", team(team))), new String[] {"seq", "name", "changedesc"});
        assertEquals("B back", export.get(0).get("name"));
        assertEquals("无", export.get(0).get("changedesc"));
    }

    /**
     * Returns the value of the named field in a block, or null when the block has no such field.
     */
    private static Object value(BlockElementModel block, String field) {
        for (FieldElementModel element : block.getFieldElmentList()) {
            if (field.equals(element.getProperty().getName())) {
                return element.getValue();
            }
        }
        return null;
    }
}
