/*
 * Checks role generation for project teams. A new team T4 under T1 gets a manager role, a member
 * role under it, their history, duty work roles and work roles, and a cooperation relation to T1.
 * An enabled root team T5 gets the same two roles, with no superior and no relation. T4 is then
 * moved under T5, and a final call is made with empty input.
 */
package kd.hrmp.hbos.business.service.projectteam;

import static kd.hrmp.hbos.business.ProjectTeamFixture.newTeam;
import static kd.hrmp.hbos.business.ProjectTeamFixture.rows;
import static kd.hrmp.hbos.business.ProjectTeamFixture.team;
import static kd.hrmp.hbos.business.ProjectTeamFixture.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.his.facade.ProjectRolesServiceFacade;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/** PT1: the default roles of new or enabled project teams. */
class ProjTeamGenerateRolesHelperTest {

    @Test
    void newTeamGetsItsManagerAndMemberRoles() {
        types();
        team(501L, "T1", null, "S1", 1);
        // T4 is saved and made effective through the history facade first, because the helper is
        // handed the stored row.
        new EntityHistoryFacade("1020", "projteam").batchSaveAndEffectBoDataHis(Collections.singletonList(newTeam(504L, "T4", 501L)));
        DynamicObject t4 = new HRBaseServiceHelper("hbos_projteambase").queryOne(504L);
        OperationResult result = ProjTeamGenerateRolesHelper.generateProjTeamRolesAndPreset(Collections.singletonList(504L),
            new DynamicObject[] {t4}, "new", new ProjectTeamPageInfoModel());
        assertTrue(result.isSuccess());
        DynamicObject[] roles = rows("haos_projectroles", "projteam", 504L);
        // The manager role comes first in the result and the member role second.
        DynamicObject manager = roles[0];
        DynamicObject member = roles[1];
        assertEquals("项目经理", manager.getString("name"));
        assertEquals(1010L, manager.getLong("rolestype"));
        // The manager reports to role 4501 and the member reports to the manager, making a
        // two-level chain under the parent's role.
        assertEquals(4501L, manager.getLong("superroles"));
        assertEquals("项目成员", member.getString("name"));
        assertEquals(manager.getLong("id"), member.getLong("superroles"));
        assertTrue(manager.getBoolean("issyspreset") && !member.getBoolean("isdutypers"));
        // Only the member's history count is asserted, and it holds one row.
        assertEquals(1, rows("haos_projectroleshis", "bo", member.getLong("id")).length);
        // The duty work role shares the role's id, and its number is "PT_" followed by the role
        // number.
        assertEquals("PT_" + manager.getString("number"), new HRBaseServiceHelper("hbss_dutyworkroles").queryOne(manager.getLong("id")).getString("number"));
        DynamicObject managerWorkRole = rows("hbos_workroles", "position.id", manager.getLong("id"))[0];
        // The work roles mirror the role chain. The manager's parent is 9501, and the member's
        // parent is the manager's work role.
        assertEquals(9501L, managerWorkRole.getLong("parentrole.id"));
        assertEquals(managerWorkRole.getLong("id"), rows("hbos_workroles", "position.id", member.getLong("id"))[0].getLong("parentrole.id"));
        DynamicObject relation = MemoryStore.list("hbos_teamcooprel").get(0);
        assertEquals(504L, relation.getLong("org.id"));
        // The relation pairs the new team 504 with its parent 501.
        assertEquals(501L, relation.getLong("cooporgteamid.id"));

        // an enabled root team, handed as rows that refer to it: roles without a superior, no relation
        new EntityHistoryFacade("1020", "projteam").batchSaveAndEffectBoDataHis(Collections.singletonList(newTeam(505L, "T5", null)));
        // Here the helper gets structure rows that refer to T5 rather than T5's base row, which
        // the comment above calls rows that refer to it.
        ProjTeamGenerateRolesHelper.generateProjTeamRolesAndPreset(Collections.singletonList(505L),
            rows("hbos_projteamstruct", "projteam", 505L), "enable", new ProjectTeamPageInfoModel());
        roles = rows("haos_projectroles", "projteam", 505L);
        assertEquals(2, roles.length);
        assertEquals(0L, roles[0].getLong("superroles"));
        // The relation count stays at one, so T5 adds none.
        assertEquals(1, MemoryStore.list("hbos_teamcooprel").size());
        // T4 moves under T5: its new main role follows T5's new main role
        ProjectRolesServiceFacade.changeSuperProjectRoles(t4, rows("hbos_projteambase", "id", 505L)[0], new ProjectRoleInfoModel());
        // After the move, T4's manager role reports to T5's manager role (roles[0]).
        assertEquals(roles[0].getLong("id"), new HRBaseServiceHelper("haos_projectroles").queryOne(manager.getLong("id")).getLong("superroles"));
        // Empty ids and rows still give a successful result.
        assertTrue(ProjTeamGenerateRolesHelper.generateProjTeamRolesAndPreset(Collections.emptyList(), new DynamicObject[0], "new",
            new ProjectTeamPageInfoModel()).isSuccess());
    }
}
