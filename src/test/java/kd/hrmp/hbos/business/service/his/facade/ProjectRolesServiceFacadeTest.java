/*
 * Exercises the project-role facade and the team cooperation relation facade on an in-memory store
 * seeded with team T1 (501) and team T3 (503) under it. Each test calls one static facade method,
 * then reads the stored rows back to check enable flags, parent links and how many history
 * versions of a role were written. The assertions expect the fixture to give team 501 main role
 * 4501 with work role 9501, and team 503 main role 4503 with work role 9503. Every facade call is
 * handed the same page model field.
 */
package kd.hrmp.hbos.business.service.his.facade;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.ProjectTeamFixture.role;
import static kd.hrmp.hbos.business.ProjectTeamFixture.rows;
import static kd.hrmp.hbos.business.ProjectTeamFixture.team;
import static kd.hrmp.hbos.business.ProjectTeamFixture.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/** PR1-PR4: preset roles, disabling a team's roles, re-pointing the main role, the team cooperation relation. */
class ProjectRolesServiceFacadeTest {

    /**
     * JUnit builds a new test instance per test by default, so each test gets its own model.
     */
    private final ProjectRoleInfoModel model = new ProjectRoleInfoModel();

    @BeforeEach
    void setUp() {
        types();
        team(501L, "T1", null, "S1", 1);
        // T3 names T1 as its parent and extends T1's path S1 to S1!S3; the parent-change and
        // relation tests depend on this link.
        team(503L, "T3", 501L, "S1!S3", 3);
    }

    /**
     * Wraps each team id as a hbos_projteambase reference, the form in which the disable call
     * takes its teams.
     */
    private static DynamicObjectCollection teams(long... ids) {
        DynamicObjectCollection teams = new DynamicObjectCollection();
        for (long id : ids) {
            teams.add(ref("hbos_projteambase", id));
        }
        return teams;
    }

    @Test
    void presetMainRoleAloneIsCreatedEnabledWithItsWorkRole() {
        DynamicObject role = new HRBaseServiceHelper("haos_projectroles").generateEmptyDynamicObject();
        role.set("id", 4600L);
        role.set("number", "R4600");
        role.set("name", "PM 503 bis");
        role.set("projteam", 503L);
        role.set("rolestype", 1010L);
        role.set("isdutypers", true);
        // Pointing at T1's main role 4501 is what makes the new role's work role hang under 9501
        // in the last assertion.
        role.set("superroles", 4501L);
        role.set("startdate", new Date());
        OperationResult result = ProjectRolesServiceFacade.createProjRolesPreset(new DynamicObject[] {role}, model);
        assertTrue(result.isSuccess());
        DynamicObject stored = new HRBaseServiceHelper("haos_projectroles").queryOne(4600L);
        assertEquals("1", stored.getString("enable"));
        assertEquals(1, rows("haos_projectroleshis", "bo", 4600L).length);
        assertEquals(9501L, rows("hbos_workroles", "position.id", 4600L)[0].getLong("parentrole.id"));
    }

    @Test
    void disablingATeamDisablesItsMemberRolesButNotTheMainRole() {
        // Adds member role 4701 to T3 under its main role 4503; its work role is read below as
        // 9701.
        role(4701L, 503L, false, 4503L);
        ProjectRolesServiceFacade.disableProjRolesByProjTeam(teams(503L), model);
        HRBaseServiceHelper roles = new HRBaseServiceHelper("haos_projectroles");
        assertEquals("0", roles.queryOne(4701L).getString("enable"));
        assertEquals("1", roles.queryOne(4503L).getString("enable"));
        assertEquals("0", new HRBaseServiceHelper("hbos_workroles").queryOne(9701L).getString("enable"));
        // Disabling wrote exactly one history version for the member role.
        assertEquals(1, rows("haos_projectroleshis", "bo", 4701L).length);

        // a team with only its main role, or with no role left enabled: nothing to disable
        ProjectRolesServiceFacade.disableProjRolesByProjTeam(teams(501L, 503L), model);
        // The second pass finds nothing to disable: T1's main role stays enabled and 4701 still
        // has one version, so a role already disabled gets no new version.
        assertEquals("1", roles.queryOne(4501L).getString("enable"));
        assertEquals(1, rows("haos_projectroleshis", "bo", 4701L).length);
    }

    @Test
    void mainRoleFollowsTheParentTeamsMainRole() {
        // A null new parent detaches T3's main role: superroles becomes 0, and its work role 9503
        // loses its parent role too.
        ProjectRolesServiceFacade.changeSuperProjectRoles(ref("hbos_projteambase", 503L), null, model);
        assertEquals(0L, new HRBaseServiceHelper("haos_projectroles").queryOne(4503L).getLong("superroles.id"));
        DynamicObject[] versions = rows("haos_projectroleshis", "bo", 4503L);
        assertEquals(1, versions.length);
        // The version's ce field holds the id of the change event that produced it.
        DynamicObject event = new HRBaseServiceHelper("haos_projectrolesevent").queryOne(versions[0].getLong("ce"));
        assertEquals("projectrolesmod", event.getString("sourceentity"));
        assertEquals("3", event.getString("operatetype"));
        assertEquals(0L, new HRBaseServiceHelper("hbos_workroles").queryOne(9503L).getLong("parentrole.id"));

        // back under T1: a new version; once more: unchanged, no version
        ProjectRolesServiceFacade.changeSuperProjectRoles(ref("hbos_projteambase", 503L), ref("hbos_projteambase", 501L), model);
        // The repeated call finds superroles already 4501, so the total stays at two versions: one
        // for detaching, one for re-attaching.
        ProjectRolesServiceFacade.changeSuperProjectRoles(ref("hbos_projteambase", 503L), ref("hbos_projteambase", 501L), model);
        assertEquals(4501L, new HRBaseServiceHelper("haos_projectroles").queryOne(4503L).getLong("superroles.id"));
        assertEquals(2, rows("haos_projectroleshis", "bo", 4503L).length);
        assertEquals(9501L, new HRBaseServiceHelper("hbos_workroles").queryOne(9503L).getLong("parentrole.id"));
    }

    @Test
    void teamRelationToTheParentsOrgTeam() {
        // Structure row 1503 belongs to T3; the assertions show that its parent is T1.
        DynamicObject struct = new HRBaseServiceHelper("hbos_projteamstruct").queryOne(1503L);
        OperationResult result = ProjTeamCptRelFacade.dealProjectTeamRelation(new DynamicObject[] {struct}, "hbos_projteambase",
            "hbos_teamcooprel", "new");
        assertTrue(result.isSuccess());
        DynamicObject relation = MemoryStore.list("hbos_teamcooprel").get(0);
        assertEquals(503L, relation.getLong("org.id"));
        assertEquals(501L, relation.getLong("cooporgteamid.id"));

        // Disable updates the relation written above rather than adding a row.
        ProjTeamCptRelFacade.dealProjectTeamRelation(new DynamicObject[] {struct}, "hbos_projteambase", "hbos_teamcooprel", "disable");
        assertEquals("0", MemoryStore.list("hbos_teamcooprel").get(0).getString("enable"));

        // a parent that is no org team, or an unknown key: nothing is written, the result succeeds
        struct.set("parent", ref("hbos_projteambase", 999L));
        // Team 999 is not an org team, so no relation is written, yet the call reports success.
        assertTrue(ProjTeamCptRelFacade.dealProjectTeamRelation(new DynamicObject[] {struct}, "hbos_projteambase", "hbos_teamcooprel", "new").isSuccess());
        struct.set("parent", ref("hbos_projteambase", 501L));
        // An operation key other than new or disable is ignored with a successful result; the
        // single relation row counted next shows that neither call wrote.
        assertTrue(ProjTeamCptRelFacade.dealProjectTeamRelation(new DynamicObject[] {struct}, "hbos_projteambase", "hbos_teamcooprel", "other").isSuccess());
        assertEquals(1, MemoryStore.list("hbos_teamcooprel").size());
    }
}
