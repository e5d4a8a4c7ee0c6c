/*
 * Applies one change bill that renames project team T3 and moves it from under T1 to under T2. It
 * then checks what the submit-and-effect call leaves behind: the team row, history and structure
 * versions, sort-code history, role and work-role parents, org team name, cooperation relation and
 * a stored copy of the bill. The resulting change event then feeds the change-record list, its
 * export head and rows, and the compare view. Every test starts from the same three seeded teams.
 */
package kd.hrmp.hbos.business.service.projectteam;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.ProjectTeamFixture.named;
import static kd.hrmp.hbos.business.ProjectTeamFixture.rows;
import static kd.hrmp.hbos.business.ProjectTeamFixture.team;
import static kd.hrmp.hbos.business.ProjectTeamFixture.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/** PT2, PT4-PT6: a project-team change bill, its change records, compare view and export. */
class ProjTeamServiceHelperTest {

    @BeforeEach
    void setUp() {
        types();
        team(501L, "T1", null, "S1", 1);
        team(502L, "T2", null, "S2", 2);
        // T3 sits under T1 with long number "S1!S3". Rebuilding this path under T2 is what the
        // structure assertions check.
        team(503L, "T3", 501L, "S1!S3", 3);
    }

    /** Applies a bill that renames T3 and moves it under T2; gives the change event. */
    private static DynamicObject moveT3UnderT2() {
        // The bill is built unsaved, with id 801. Later assertions show the stored copy gets a
        // different id.
        DynamicObject bill = new DynamicObject(MemoryStore.type("hbos_projteammod"));
        bill.set("id", 801L);
        bill.set("projteam", named("hbos_projteambase", 503L, "T3 name"));
        bill.set("parent", named("hbos_projteambase", 502L, "T2 name"));
        bill.set("number", "T3");
        bill.set("name", "T3 moved");
        bill.set("startdate", new Date());
        bill.set("changeoper", ref("hbss_changeoper", 7L));
        bill.set("changedesc", "move");
        new ProjTeamServiceHelper().submitAndEffectBillDyList(new BeginOperationTransactionArgs(new DynamicObject[] {bill}),
            OperateOption.create(), new ProjectTeamPageInfoModel());
        // The first change event in the store is what the tests use as this bill's event.
        return MemoryStore.list("hbos_projteamchgevent").get(0);
    }

    private static Object value(BlockElementModel block, String field) {
        // The field element is looked up by property name. If it is absent, get() throws
        // NoSuchElementException, which fails the test.
        return block.getFieldElmentList().stream().filter(element -> field.equals(element.getProperty().getName())).findFirst()
            .get().getValue();
    }

    @Test
    void changeBillMovesTheTeamAndItsMainRole() {
        DynamicObject event = moveT3UnderT2();
        assertEquals(503L, event.getLong("sourcebo"));
        assertEquals(7L, event.getLong("changeoper"));
        DynamicObject team = new HRBaseServiceHelper("hbos_projteambase").queryOne(503L);
        assertEquals("T3 moved", team.getString("name"));
        assertEquals(502L, team.getLong("parent.id"));
        DynamicObject[] versions = rows("hbos_projteamhis", "bo", 503L);
        // The first version's lme is the change event's id.
        assertEquals(event.getLong("id"), versions[0].getLong("lme"));
        DynamicObject struct = new HRBaseServiceHelper("hbos_projteamstruct").queryOne(1503L);
        assertEquals(502L, struct.getLong("parent"));
        // The long number is re-rooted from "S1!S3" to "S2!S3", and the structure history now
        // holds two versions for 503.
        assertEquals("S2!S3", struct.getString("structlongnumber"));
        assertEquals(2, rows("hbos_projteamstructhis", "bo", 503L).length);
        // the new long number is carried over to the sort-code history: T2's and T3's indexes
        assertEquals("002!003", rows("hbos_projsortcodehis", "bo", 503L)[0].getString("sortcode"));
        // the main role now reports to T2's main role, in history and in its work role
        assertEquals(4502L, new HRBaseServiceHelper("haos_projectroles").queryOne(4503L).getLong("superroles.id"));
        assertEquals(9502L, new HRBaseServiceHelper("hbos_workroles").queryOne(9503L).getLong("parentrole.id"));
        // The rename also reaches the org team row with the same id, 503.
        assertEquals("T3 moved", new HRBaseServiceHelper("hbss_orgteam").queryOne(503L).getString("name"));
        DynamicObject relation = MemoryStore.list("hbos_teamcooprel").get(0);
        assertEquals(503L, relation.getLong("org.id"));
        assertEquals(502L, relation.getLong("cooporgteamid.id"));
        DynamicObject billCopy = MemoryStore.list("hbos_projteammod").get(0);
        assertEquals(event.getLong("id"), billCopy.getLong("event"));
        // The stored bill copy points to the event but has its own id, not 801.
        assertNotEquals(801L, billCopy.getLong("id"));
    }

    @Test
    void changeRecordsListTheChangedFieldsOfTheEvent() {
        DynamicObject event = moveT3UnderT2();
        ProjTeamServiceHelper helper = new ProjTeamServiceHelper();
        List<HistoryEntityModel> models = HistoryEntityRegister.getEntityHistoryList("1020");
        // The team map is built from the history models registered under "1020". Both calls to the
        // list provider share it.
        Map<Long, Map<String, List<DynamicObject>>> teamMap = helper.getProjTeamInfo(Collections.singletonList(503L), models);
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper("1020", "hbos_projteammod");
        Map<String, Object> data = helper.getChangeListDataProvider(event, teamMap, models, convertHelper, new ProjectTeamPageInfoModel());
        assertEquals("T1 name", ((Map<?, ?>) data.get("beforechangefield")).get("parent"));
        assertEquals("T2 name", ((Map<?, ?>) data.get("afterchangefield")).get("parent"));
        assertTrue(Arrays.asList(((String) data.get("changefield")).split(",")).containsAll(Arrays.asList("parent", "name")));
        // The overload that takes a reference to the event plus a map from event id to team 503
        // must return the same map as the direct call.
        Map<String, Object> byRow = helper.getChangeListDataProvider(ref("hbos_projteamchgevent", event.getLong("id")), teamMap, models,
            convertHelper, Collections.singletonMap(event.getLong("id"), 503L), new ProjectTeamPageInfoModel());
        assertEquals(data, byRow);

        // PT6: the records exported, numbered from 1; no head data when the names do not match the fields
        String[] fields = {"seq", "changefield", "customname"};
        // Head data pairs field ids with names by position, so the second column's id is
        // "changefield".
        assertEquals("changefield", ProjTeamServiceHelper.getHeadData(fields, new String[] {"序号", "变更字段", "名称"}).get(1).getColumnId());
        // Three fields against one name gives null rather than a partial head.
        assertNull(ProjTeamServiceHelper.getHeadData(fields, new String[] {"序号"}));
        // In the export, row index 1 gets seq 2. A field with no value in the data, such as
        // "customname", becomes "".
        Map<String, Object> exported = ProjTeamServiceHelper.getExportData(Arrays.asList(data, byRow), fields).get(1);
        assertEquals(2, exported.get("seq"));
        assertEquals(data.get("changefield"), exported.get("changefield"));
        assertEquals("", exported.get("customname"));
    }

    @Test
    void compareViewShowsEachChangedBlockBeforeAndAfter() {
        DynamicObject event = moveT3UnderT2();
        // Left and right hold the same blocks, before and after the change. Block 0 is the team
        // information and block 1 is the structure.
        CompareViewModel view = new ProjTeamChangeViewService().assembleViewModel(event.getLong("id"), new ProjectTeamPageInfoModel());
        assertEquals("项目团队信息", view.getLeft().get(0).getName());
        BlockElementModel before = view.getLeft().get(1);
        BlockElementModel after = view.getRight().get(1);
        assertEquals("项目团队架构", before.getName());
        assertEquals(501L, ((DynamicObject) value(before, "parent")).getLong("id"));
        assertEquals(502L, ((DynamicObject) value(after, "parent")).getLong("id"));
        // The right side's first block shows the new name.
        assertEquals("T3 moved", value(view.getRight().get(0), "name"));
    }
}
