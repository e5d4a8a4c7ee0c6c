/*
 * Exercises the project-role helpers against rows the fixture helpers write. setUp registers the
 * entity types and two teams, 503 under 501, and later assertions also rely on roles 4501 and 4503
 * that those teams bring. memberRoles adds roles 4701 and 4702 to team 503 and stores them with
 * different enable and preset states, and most tests start from it. Each test then follows one
 * path: enabling with work roles and history, deleting with history removal, the confirm dialog
 * and export rows, the change records a superior change leaves, and the lookups.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.ProjectTeamFixture.role;
import static kd.hrmp.hbos.business.ProjectTeamFixture.rows;
import static kd.hrmp.hbos.business.ProjectTeamFixture.team;
import static kd.hrmp.hbos.business.ProjectTeamFixture.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.business.service.his.facade.ProjectRolesServiceFacade;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.model.FormShowParameterModel;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/** PR5-PR9: enabling, deleting, confirming and exporting roles, their change records and lookups. */
class ProjectRolesServiceHelperTest {

    /**
     * One model per test, because JUnit makes a new instance for each test method; every helper
     * call passes it along.
     */
    private final ProjectRoleInfoModel model = new ProjectRoleInfoModel();

    @BeforeEach
    void setUp() {
        types();
        // Team 501 has no parent and team 503 names 501 as its parent, which
        // getParentProjTeamByProjId reports later, while 501 itself yields null.
        team(501L, "T1", null, "S1", 1);
        team(503L, "T3", 501L, "S1!S3", 3);
    }

    /** The team's member roles 4701 (pending) and 4702 (disabled, not preset), loaded as a list plug-in loads its selection. */
    private DynamicObject[] memberRoles() {
        // Both roles report to 4503: the export later shows its name as superroles.name, and their
        // work roles take the work role of 4503 as parent.
        role(4701L, 503L, false, 4503L);
        role(4702L, 503L, false, 4503L);
        // The code reads roles[0] as 4701 and roles[1] as 4702, so it relies on the returned order
        // matching the id list.
        DynamicObject[] roles = ProjectRolesServiceHelper.getDynamicObjectArrayByIds(Arrays.asList(4701L, 4702L), model);
        roles[0].set("enable", "2");
        roles[1].set("enable", "0");
        // Only 4702 loses the preset flag, so the two rows differ in both enable and preset state,
        // and the delete export expects a different fail reason for each.
        roles[1].set("issyspreset", false);
        // Persists the changed fields, so the later re-reads by id see these values rather than
        // the ones role() stored.
        ProjectRolesServiceHelper.update(roles, model);
        return roles;
    }

    @Test
    void enablingSelectedRolesEnablesThemAndTheirWorkRoles() {
        DynamicObject[] roles = memberRoles();
        assertFalse(ProjectRolesServiceHelper.checkSourceAndEnable(roles, "1", "2"));
        assertFalse(ProjectRolesServiceHelper.checkIsDutypers(roles));
        // Work roles are built before anything is saved; their ids are the role ids plus 5000, so
        // 4701 gives 9701 and 4702 gives 9702, and 9701's parent is 9503, the work role of
        // superior 4503.
        DynamicObject[] workRoles = ProjectRolesServiceHelper.createWorkRole(roles, model);
        // getHistoryMdoels fills this map with one entry per role passed, hence the size 2 checked
        // below.
        Map<Long, DynamicObject> eventRoles = new HashMap<>();
        ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(
            ProjectRolesEventServiceHelper.getHistoryMdoels("doenable", roles, eventRoles, model), model);
        // The work roles are saved under the same operation key only after the history has been
        // written.
        assertTrue(ProjectRolesServiceHelper.saveWorkRole(workRoles, "doenable").isSuccess());
        assertEquals(2, eventRoles.size());
        // Re-reads both rows from the store, so the checks see persisted enable values rather than
        // the in-memory copies.
        DynamicObject[] enabled = ProjectRolesServiceHelper.queryByIds("id, enable", Arrays.asList(4701L, 4702L), model);
        assertTrue(ProjectRolesServiceHelper.checkEnable(enabled, "1"));
        assertEquals(1, ProjectRolesServiceHelper.checkEnable2(enabled));
        assertEquals(1, rows("haos_projectroleshis", "bo", 4702L).length);
        assertEquals("1", new HRBaseServiceHelper("hbos_workroles").queryOne(9702L).getString("enable"));
        assertEquals(9503L, new HRBaseServiceHelper("hbos_workroles").queryOne(9701L).getLong("parentrole.id"));
    }

    @Test
    void deletingPendingRolesRemovesThemAndTheirHistory() {
        DynamicObject[] roles = memberRoles();
        // Writes a disable version for 4702 first, so the history delete below has a row to remove
        // and the zero count proves the removal.
        ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(
            ProjectRolesEventServiceHelper.getHistoryMdoels("dodisable", new DynamicObject[] {roles[1]}, new HashMap<>(), model), model);
        // The check is expected to pass for 4701 alone with codes "1" and "1" and to fail for both
        // rows with "1" and "0"; checkSource also fails for the pair.
        assertTrue(ProjectRolesServiceHelper.checkSourceAndEnableDelete(new DynamicObject[] {roles[0]}, "1", "1"));
        assertFalse(ProjectRolesServiceHelper.checkSourceAndEnableDelete(roles, "1", "0"));
        assertFalse(ProjectRolesServiceHelper.checkSource(roles, "1"));
        // The live delete and the physical history delete are separate calls; both are needed for
        // isExists to be false and the history count to reach zero.
        ProjectRolesServiceHelper.delete(new Object[] {4702L}, model);
        ProjectRolesEventServiceHelper.batchPhysicalDeletionDataHis(4702L, model);
        assertFalse(ProjectRolesServiceHelper.isExists(4702L, model));
        assertEquals(0, rows("haos_projectroleshis", "bo", 4702L).length);
        // The other member role is untouched by the delete of 4702.
        assertTrue(ProjectRolesServiceHelper.isExists(4701L, model));
    }

    @Test
    void confirmDialogAndResultExport() {
        DynamicObject[] roles = memberRoles();
        // An empty anonymous plugin is enough to build the parameter; the operation key and the
        // two ids go into the show model.
        FormShowParameterModel showModel = new FormShowParameterModel(new kd.bos.form.plugin.IFormPlugin() { }, "donothing_delete",
            Arrays.asList(4701L, 4702L));
        showModel.setAllnum("2");
        // The parameter targets the confirm form, closes back to the "callback" action and carries
        // allnum through as a custom parameter.
        FormShowParameter parameter = ProjectRolesServiceHelper.getFormShowParameter(showModel, model);
        assertEquals("hbos_oper_confirm", parameter.getFormId());
        assertEquals("callback", parameter.getCloseCallBack().getActionId());
        assertEquals("2", parameter.getCustomParam("allnum"));

        String[] fields = ProjectRolesServiceHelper.getExportFields();
        // The tenth header column, built from the export fields and the names for the delete key,
        // is expected to carry exactly the alias shown.
        assertEquals("删除状态", ProjectRolesServiceHelper.getHeadData(fields,
            ProjectRolesServiceHelper.getExportFieldsName("donothing_delete")).get(9).getColumnAlias());
        // The plain "delete" key has no export names, unlike the "donothing_delete" key used
        // above.
        assertNull(ProjectRolesServiceHelper.getExportFieldsName("delete"));
        // One map per role in the same order; coded values come back as display text, such as the
        // enable code of 4701, and superroles.name holds the superior's name.
        List<Map<String, Object>> data = ProjectRolesServiceHelper.getExportData(roles, fields, "donothing_delete");
        assertEquals("否", data.get(0).get("isdutypers"));
        assertEquals("待启用", data.get(0).get("enable"));
        assertEquals("PM 503", data.get(0).get("superroles.name"));
        assertEquals("不可删除预置数据", data.get(0).get("failreason"));
        assertEquals("只能删除待启用数据", data.get(1).get("failreason"));
        // The same rows exported for enabling carry an enablestatus column instead of a fail
        // reason.
        data = ProjectRolesServiceHelper.getExportData(roles, fields, "doenable");
        assertEquals("可启用", data.get(0).get("enablestatus"));
        assertTrue(ProjectRolesServiceHelper.getExportName("doenable").startsWith("项目角色启用"));
        assertTrue(ProjectRolesServiceHelper.getExportName("donothing_delete").startsWith("项目角色删除"));
    }

    @Test
    void changeRecordsOfARoleShowTheNewSuperior() {
        // Two superior changes on team 503, first to none and then to team 501, leave two history
        // versions of its role 4503.
        ProjectRolesServiceFacade.changeSuperProjectRoles(ref("hbos_projteambase", 503L), null, model);
        ProjectRolesServiceFacade.changeSuperProjectRoles(ref("hbos_projteambase", 503L), ref("hbos_projteambase", 501L), model);
        DynamicObject[] versions = rows("haos_projectroleshis", "bo", 4503L);
        // versions[1] is the later version; the earlier version's lme holds the event that created
        // it, which ties the two together.
        long event = versions[1].getLong("ce");
        assertEquals(event, versions[0].getLong("lme"));
        // An empty change bill gets every history field plus projroles and project set to an empty
        // string, so the conversion below finds each field it reads.
        DynamicObject bill = new DynamicObject(MemoryStore.type("haos_projectrolesmod"));
        List<String> billFields = new ArrayList<>(HistoryEntityUtils.getFieldsNameList("haos_projectroleshis"));
        billFields.addAll(Arrays.asList("projroles", "project"));
        billFields.forEach(field -> bill.set(field, ""));
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper("projectroles", "haos_projectrolesmod");
        List<HistoryEntityModel> models = Collections.singletonList(ProjectRolesServiceHelper.getHistoryEntityModel(model));
        // Keyed first by role id and then by history entity; both versions of 4503 come back.
        Map<Long, Map<String, List<DynamicObject>>> roleMap = ProjectRolesServiceHelper.getProjectRoleTeamInfo(Collections.singletonList(4503L), models);
        assertEquals(2, roleMap.get(4503L).get("haos_projectroleshis").size());
        // The event-to-role map links the later event to 4503, so the change list compares its two
        // versions: superroles goes from the text shown for an empty superior to the name of role
        // 4501.
        Map<String, Object> data = ProjectRolesServiceHelper.getProjectRoleChangeListData(ref("haos_projectrolesevent", event), roleMap,
            models, convertHelper, Collections.singletonMap(event, 4503L), model);
        assertTrue(Arrays.asList(((String) data.get("changefield")).split(",")).containsAll(Arrays.asList("superroles", "projroles")));
        assertEquals("无", ((Map<?, ?>) data.get("beforechangefield")).get("superroles"));
        assertEquals("PM 501", ((Map<?, ?>) data.get("afterchangefield")).get("superroles"));
        HRBaseServiceHelper his = new HRBaseServiceHelper("haos_projectroleshis");
        // The version created by that event stores 4501 as the superior.
        assertEquals(4501L, ProjectRolesServiceHelper.getEntityHistoryDynamicObjectByCeEventId(event, his, model)
            .get("haos_projectroleshis").getLong("superroles.id"));
    }

    @Test
    void roleLookups() {
        // Change operation 7 with number CO7, found again by getChangeoperByNumbr at the end.
        row("hbss_changeoper", "id", 7L, "number", "CO7");
        // The number R4503 must already exist within team 503 before any member role is added.
        assertTrue(ProjectRolesServiceHelper.isExistsNumberByProjTeam(503L, "R4503", model));
        DynamicObjectCollection teams = new DynamicObjectCollection();
        teams.add(ref("hbos_projteambase", 503L));
        // Adds 4701 and 4702 before the per-team lookups; the team lookup below still expects a
        // single row.
        memberRoles();
        assertEquals(1, ProjectRolesServiceHelper.getProjRolesByProjTeam(teams, "id", model).length);
        // The main roles of both teams come back as two rows.
        assertEquals(2, ProjectRolesServiceHelper.getMianProjRolesByProjectTeam(Arrays.asList(501L, 503L), model).length);
        assertEquals(2, ProjectRolesServiceHelper.getProjectRolesInfoList(Arrays.asList(4501L, 4701L), model).length);
        // The parent-team lookup takes either a team reference or a bare id; the root team 501
        // gives null.
        assertEquals(501L, ProjectRolesServiceHelper.getParentProjTeamByProjId(ref("hbos_projteambase", 503L), model).getLong("id"));
        assertNull(ProjectRolesServiceHelper.getParentProjTeamByProjId(501L, model));
        assertEquals(7L, ProjectRolesServiceHelper.getChangeoperByNumbr("CO7").getLong("id"));
        assertTrue(ProjectRolesServiceHelper.isODPTA("_", "odpta_role"));
        assertTrue(ProjectRolesServiceHelper.isContainChinese("项目a"));
    }
}
