/*
 * Tests the work-group helper over three groups in two orgs and three person relations, seeded
 * fresh by setUp for each test. The groups differ only in org and enable code, so each operation's
 * status check reads as a split of the same rows. Disabling a group is expected to close its
 * effective person relations and write history only for rows that change, each version tied to an
 * operation event; deleting removes rows together with their history. History versions are read by
 * bo and ordered by vid.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.orgTree;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/** WG1-WG4: work groups, their person relations and their history. */
class WorkGroupHelperTest {

    @BeforeEach
    void setUp() {
        orgTree();
        // Groups 61 and 62 share DEPT1 with enable "1" and "0", 63 in DEPT2 has "2"; relations 81
        // and 82 of group 61 have status "1" and "0", 83 of group 62 has "1".
        group(61L, DEPT1, "1");
        group(62L, DEPT1, "0");
        group(63L, DEPT2, "2");
        person(81L, 61L, 91L, "1");
        person(82L, 61L, 92L, "0");
        person(83L, 62L, 93L, "1");
    }

    private static void group(long id, long org, String enable) {
        // Start date 30 days back, 86,400,000 ms a day in long arithmetic; person relations start
        // 20 days back, after their group.
        row("hbos_workgroup", "id", id, "number", "G" + id, "name", "Group" + id, "adminorg", ref("hbos_adminorg", org),
            "enable", enable, "startdate", new Date(System.currentTimeMillis() - 86400000L * 30));
    }

    private static void person(long id, long group, long person, String status) {
        row("hbos_groupperson", "id", id, "workgroup", ref("hbos_workgroup", group), "person", ref("hbos_person", person),
            "groperstatus", status, "startdate", new Date(System.currentTimeMillis() - 86400000L * 20));
    }

    private static DynamicObject stored(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    private static DynamicObject[] versions(String hisEntity, long bo) {
        // Sorting by vid puts the first version at index 0.
        return new HRBaseServiceHelper(hisEntity).query("", new QFilter[] {new QFilter("bo", "=", bo)}, "vid");
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        // Keeps the input order, so the asserts compare order as well as content.
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    @Test
    void statusCheckSplitsTheRowsAnOperationMayTouch() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long id : new long[] {61L, 62L, 63L}) {
            rows.add(stored("hbos_workgroup", id));
        }
        // Left holds the rows the operation may act on, in input order, and right the rest: delete
        // takes only 63, the "2" row; enable takes the two rows not "1"; disable takes only 61;
        // save takes all three.
        Pair<ArrayList<DynamicObject>, ArrayList<DynamicObject>> delete = WorkGroupHelper.checkSatus(rows, "delete");
        assertEquals(Collections.singletonList(63L), ids(delete.getLeft()));
        assertEquals(Arrays.asList(61L, 62L), ids(delete.getRight()));
        assertEquals(Arrays.asList(62L, 63L), ids(WorkGroupHelper.checkSatus(rows, "enable").getLeft()));
        Pair<ArrayList<DynamicObject>, ArrayList<DynamicObject>> disable = WorkGroupHelper.checkSatus(rows, "disable");
        assertEquals(Collections.singletonList(61L), ids(disable.getLeft()));
        assertEquals(Arrays.asList(62L, 63L), ids(disable.getRight()));
        assertEquals(3, WorkGroupHelper.checkSatus(rows, "save").getLeft().size());
    }

    @Test
    void disableClosesTheGroupAndItsEffectivePersonRelations() {
        // TRUE because 61 is enabled: it gets enable "0" and a disable date, and its effective
        // relation 81 is closed with one history version whose event names hbos_groupperson as
        // source entity.
        assertEquals(Boolean.TRUE, WorkGroupHelper.disableWorkGroup(Collections.singletonList(DEPT1)));
        DynamicObject group = stored("hbos_workgroup", 61L);
        assertEquals("0", group.getString("enable"));
        assertNotNull(group.getDate("disabledate"));
        assertEquals("0", stored("hbos_groupperson", 81L).getString("groperstatus"));
        DynamicObject version = versions("hbos_grouppersonhis", 81L)[0];
        assertEquals("1", version.getString("datastatus"));
        DynamicObject event = new HRBaseServiceHelper("hbos_orgrelopevent").queryOne(version.getLong("ce"));
        assertEquals("hbos_groupperson", event.getString("sourceentity"));
        // Rows that were already off get no history: relation 82 had status "0" and group 62 was
        // already disabled.
        assertEquals(0, versions("hbos_grouppersonhis", 82L).length);
        assertEquals("0", versions("hbos_workgrouphis", 61L)[0].getString("enable"));
        assertEquals(0, versions("hbos_workgrouphis", 62L).length);
        // A second call finds nothing left to disable and returns FALSE, as an empty org list
        // does.
        assertEquals(Boolean.FALSE, WorkGroupHelper.disableWorkGroup(Collections.singletonList(DEPT1)));
        assertEquals(Boolean.FALSE, WorkGroupHelper.disableWorkGroup(Collections.emptyList()));

        // Re-enabling restores the group and clears disabledate but leaves relation 81 closed; the
        // group gets a second history version.
        WorkGroupHelper.handleWorkGroupByType(Collections.singletonList(61L), "enable");
        group = stored("hbos_workgroup", 61L);
        assertEquals("1", group.getString("enable"));
        assertNull(group.get("disabledate"));
        assertEquals("0", stored("hbos_groupperson", 81L).getString("groperstatus"));
        assertEquals(2, versions("hbos_workgrouphis", 61L).length);
    }

    @Test
    void deleteRemovesGroupsPersonsAndTheirHistory() {
        // the host's save recorded the new group's first version
        new SingleEntityHistoryFacade(WorkGroupHelper.structWorkGroupHistoryEntityModel(), "id").batchSaveAndEffectBoDataHis(Collections.singletonList(
            new HistoryObjectInfoMdoel(WorkGroupHelper.operateEvent("63", "1", "hbos_workgroup", "1"), stored("hbos_workgroup", 63L), "startdate")));
        // Enabling 62 leaves 63's recorded version untouched at enable "2".
        WorkGroupHelper.handleWorkGroupByType(Collections.singletonList(62L), "enable");
        assertEquals("2", versions("hbos_workgrouphis", 63L)[0].getString("enable"));
        // Deleting 63 removes the live row and every history version.
        WorkGroupHelper.deleteWorkGroupByIds(Collections.singletonList(63L));
        assertNull(stored("hbos_workgroup", 63L));
        assertEquals(0, versions("hbos_workgrouphis", 63L).length);

        // delHisInfo removes 62 and its history, including the version the enable above wrote.
        WorkGroupHelper.delHisInfo(new DynamicObject[] {stored("hbos_workgroup", 62L)});
        assertNull(stored("hbos_workgroup", 62L));
        assertEquals(0, versions("hbos_workgrouphis", 62L).length);
        // Disabling first gives relation 81 a history version, so delGroupPerson has history to
        // remove; relation 82 is not in the list and stays.
        WorkGroupHelper.disableWorkGroup(Collections.singletonList(DEPT1));
        WorkGroupHelper.delGroupPerson(Collections.singletonList(81L));
        assertNull(stored("hbos_groupperson", 81L));
        assertEquals(0, versions("hbos_grouppersonhis", 81L).length);
        assertNotNull(stored("hbos_groupperson", 82L));
    }

    @Test
    void lookupsOfGroupsPersonsAndTeams() {
        // The org team row for DEPT1 embeds org type row 5, since row returns the stored row, used
        // here as a nested value.
        row("hbss_orgteam", "id", DEPT1, "orgtype", row("hbss_orgtype", "id", 5L, "number", "1040"));
        assertEquals("G61", WorkGroupHelper.getGroupByGroupId(61L).getString("number"));
        assertEquals(2, WorkGroupHelper.getAllGroupByGroupIds(Arrays.asList(61L, 63L)).length);
        // Returns the admin org id of the group, DEPT1 for group 62.
        assertEquals(DEPT1, WorkGroupHelper.getDepEmpIdsByGroupId(62L).longValue());
        // Only the effective relation's person comes back: 91 of relation 81, not 92 of the closed
        // relation 82.
        assertEquals(Collections.singletonList(91L), WorkGroupHelper.getPersonIdByGroupId(61L));
        DynamicObject[] relations = WorkGroupHelper.getAllRelByGroupId(61L);
        assertEquals(Arrays.asList(81L, 82L), Arrays.asList(relations[0].getLong("id"), relations[1].getLong("id")));
        // With status "1", groups 61 and 62 give relations 81 and 83 in that order.
        assertEquals(83L, WorkGroupHelper.getAllRelByGroupId(Arrays.asList(61L, 62L), "1")[1].getLong("id"));
        assertEquals(2, WorkGroupHelper.getAllWorkGroupByOrgId(DEPT1).length);
        assertEquals("1040", WorkGroupHelper.getOrgTypeByOrgId(DEPT1).getString("orgtype.number"));
        assertEquals("1040", WorkGroupHelper.getCurrencyOrgIdByOrgTeamId(DEPT1).getString("orgtype.number"));
        assertEquals(2, WorkGroupHelper.getGroupPerson(Arrays.asList(81L, 83L)).length);
        assertEquals("0", WorkGroupHelper.getWorkGroupDyEnable("id,enable", new QFilter("id", "=", 62L), "hbos_workgroup"));
        assertEquals("0", WorkGroupHelper.getWorkPersonGroperstatus(82L));
        // Relation ids with no row give null rather than a default status.
        assertNull(WorkGroupHelper.getWorkPersonGroperstatus(84L));
        assertNull(WorkGroupHelper.getWorkPersonGroperstatus(1L));
    }
}
