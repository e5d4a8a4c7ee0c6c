/*
 * Tests the work-role helper: roles are saved through the host operation, saveWorkRolesHis, and
 * through saveWorkRolesHisComm, which writes role history, a reporting relation to the parent
 * role, that relation's change records and its history. The code passed picks the operation; in
 * these tests "2" adds, "1" saves or modifies, "3" moves a role to another org, "4" deletes and
 * "5" enables. setUp seeds company main role 11 and its position 31; newRole and added build roles
 * reporting to it, and each test reads back rows, versions ordered by vid and change records to
 * check the cascade.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static kd.hrmp.hbos.business.HostFixture.orgTree;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/** WR1-WR7: work-role operations with their reporting relations, the host operation and the lookups. */
class WorkRoleServiceHelperTest {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, computed in long because of the 24L.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** The main in-charge role of the company, with duty position 31. */
    private static final long MAIN = 11L;

    /**
     * The default page model, passed to every history and relation call that takes one.
     */
    private final WorkRolesPageInfoModel info = WorkRoleServiceHelper.getDefaultModel();

    @BeforeEach
    void setUp() {
        orgTree();
        // Position 31 points back at MAIN; it is the position stored(MAIN, ...) assigns (11 + 20),
        // and relations to MAIN report it as parentposition.
        row("hbos_position", "id", 31L, "workrole", ref("hbos_workroles", MAIN));
        stored(MAIN, COMPANY, "1", null);
    }

    private static Date days(int n) {
        // n is widened to long before the multiplication by DAY, so large day offsets do not
        // overflow int.
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    private static HRBaseServiceHelper helper(String entity) {
        return new HRBaseServiceHelper(entity);
    }

    /** A role row as the host holds it; its parent role is the loaded parent row. */
    private static DynamicObject stored(long id, long org, String enable, Long parent) {
        // mainpeoincharge is true exactly when no parent is given, and the position id is the role
        // id plus 20; the parent must already be stored, since queryOne yields null for a missing
        // row.
        return row("hbos_workroles", "id", id, "number", "R" + id, "name", "Role" + id, "adminorg", ref("hbos_adminorg", org),
            "enable", enable, "startdate", days(-10), "roletype", 1010L, "mainpeoincharge", parent == null,
            "position", ref("hbos_position", id + 20L), "parentrole", parent == null ? null : helper("hbos_workroles").queryOne(parent));
    }

    /** A new role of the form, reporting to the main role. */
    private static DynamicObject newRole(long org, Date start) {
        // The role starts unsaved, and the first save call assigns its id; its number N<org> is
        // what a moved copy's number starts with later.
        DynamicObject role = helper("hbos_workroles").generateEmptyDynamicObject();
        role.set("number", "N" + org);
        role.set("name", "New" + org);
        role.set("enable", "1");
        role.set("startdate", start);
        role.set("adminorg", ref("hbos_adminorg", org));
        role.set("parentrole", helper("hbos_workroles").queryOne(MAIN));
        role.set("position", ref("hbos_position", 32L));
        role.set("orgtype", "1010");
        role.set("rolesourcetype", "1010");
        return role;
    }

    /** Adds the role as the host does: its save operation stores it, then the history is recorded. */
    private DynamicObject added(long org, String enable) {
        // Starting yesterday makes its versions effective at once; the host save stores the row
        // before the history call records it, and the row is re-read so callers see the stored
        // state.
        DynamicObject role = newRole(org, days(-1));
        role.set("enable", enable);
        WorkRoleServiceHelper.saveWorkRolesHis("2", role);
        WorkRoleServiceHelper.saveWorkRolesHisComm("2", info, role);
        return helper("hbos_workroles").queryOne(role.getLong("id"));
    }

    private static DynamicObject relation(long roleId) {
        // The relation whose role is the given id, or null when none exists.
        return helper("hbos_reportingrelation").queryOne("", new QFilter[] {new QFilter("role", "=", roleId)});
    }

    private static DynamicObject[] versions(String hisEntity, long bo) {
        return helper(hisEntity).query("", new QFilter[] {new QFilter("bo", "=", bo)}, "vid");
    }

    /**
     * Change records in id order, so the list reads in the order they were written.
     */
    private static List<String> reds(long relationId) {
        List<String> types = new ArrayList<>();
        for (DynamicObject red : helper("hbos_reportrelred").query("", new QFilter[] {new QFilter("relation", "=", relationId)}, "id")) {
            types.add(red.getString("operatetype"));
        }
        return types;
    }

    /**
     * Relations sit in DEPT1 with reporting type "1010" and an enable date five days back; the
     * disable date is supplied per call.
     */
    private static void relationRow(long id, long role, long parent, String enable, Date disabled) {
        row("hbos_reportingrelation", "id", id, "role", ref("hbos_workroles", role), "parent", ref("hbos_workroles", parent),
            "adminorg", ref("hbos_adminorg", DEPT1), "enable", enable, "reportingtype", "1010", "enabledate", days(-5), "disabledate", disabled);
    }

    @Test
    void addRecordsTheRoleHistoryAndARelationToItsParentRole() {
        DynamicObject role = newRole(DEPT1, days(-1));
        // Called without the host save: the history call alone assigns the id and builds the
        // relation.
        WorkRoleServiceHelper.saveWorkRolesHisComm("2", info, role);

        // A start of yesterday gives an effective first version, datastatus "1", under an event of
        // operation "2" whose sourcebo is the role.
        DynamicObject version = versions("hbos_workroleshis", role.getLong("id"))[0];
        assertEquals("1", version.getString("datastatus"));
        DynamicObject event = helper("hbos_workroles_opevent").queryOne(version.getLong("ce"));
        assertEquals("2", event.getString("operatetype"));
        assertEquals(role.getLong("id"), event.getLong("sourcebo"));
        DynamicObject relation = relation(role.getLong("id"));
        // The relation takes from parent MAIN its org COMPANY as parentadmin and parentcompany,
        // company resolves to COMPANY too, and parentposition is MAIN's position 31; one change
        // record "2" is written.
        assertEquals(MAIN, relation.getLong("parent.id"));
        assertEquals(COMPANY, relation.getLong("parentadmin"));
        assertEquals(COMPANY, relation.getLong("company"));
        assertEquals(COMPANY, relation.getLong("parentcompany"));
        assertEquals(31L, relation.getLong("parentposition"));
        assertEquals(Collections.singletonList("2"), reds(relation.getLong("id")));

        // A role starting in three days: the call sets enable "1" on the object but stores its
        // version with datastatus "0", and no live relation exists yet, only a relation history
        // row with datastatus "0".
        DynamicObject later = newRole(DEPT2, days(3));
        later.set("enable", "0");
        WorkRoleServiceHelper.saveWorkRolesHisComm("2", info, later);
        assertEquals("1", later.getString("enable"));
        assertEquals("0", versions("hbos_workroleshis", later.getLong("id"))[0].getString("datastatus"));
        assertNull(relation(later.getLong("id")));
        DynamicObject pending = helper("hbos_reportrelhis").queryOne("", new QFilter[] {new QFilter("role", "=", later.getLong("id"))});
        assertEquals("0", pending.getString("datastatus"));
    }

    @Test
    void modifyMovesOrClearsTheRelationOfAChangedParent() {
        stored(12L, GROUP, "1", null);
        DynamicObject moved = added(DEPT1, "1");
        DynamicObject cleared = added(DEPT2, "1");
        // Both changes go in one call: moved gets role 12 of GROUP as parent, cleared loses its
        // parent.
        moved.set("parentrole", helper("hbos_workroles").queryOne(12L));
        cleared.set("parentrole", null);
        WorkRoleServiceHelper.saveWorkRolesHisComm("1", info, moved, cleared);

        // The moved relation points at 12 with parentadmin GROUP and gains record "3" after the
        // "2" of its add; the cleared one is disabled and gains "7".
        DynamicObject relation = relation(moved.getLong("id"));
        assertEquals(12L, relation.getLong("parent.id"));
        assertEquals(GROUP, relation.getLong("parentadmin"));
        assertEquals(Arrays.asList("2", "3"), reds(relation.getLong("id")));
        DynamicObject disabled = relation(cleared.getLong("id"));
        assertEquals("0", disabled.getString("enable"));
        assertEquals(Arrays.asList("2", "7"), reds(disabled.getLong("id")));
    }

    @Test
    void saveChangeToAnotherOrgDisablesTheRoleAndAddsACopy() {
        DynamicObject role = added(DEPT1, "1");
        long oldRelation = relation(role.getLong("id")).getLong("id");
        // Changing adminorg under code "3" disables the old role and its relation, and a refred
        // row links oldrole to a new copy.
        role.set("adminorg", ref("hbos_adminorg", DEPT2));
        role.set("startdate", days(-1));
        WorkRoleServiceHelper.saveWorkRolesHisComm("3", info, role);

        assertEquals("0", helper("hbos_workroles").queryOne(role.getLong("id")).getString("enable"));
        assertEquals("0", helper("hbos_reportingrelation").queryOne(oldRelation).getString("enable"));
        DynamicObject record = helper("hbos_workrolesrefred").queryOne("", new QFilter[] {new QFilter("oldrole", "=", role.getLong("id"))});
        DynamicObject copy = helper("hbos_workroles").queryOne(record.getLong("newrole"));
        // The copy's number begins with the old number N<DEPT1> followed by 20; the copy sits in
        // DEPT2 and still reports to MAIN.
        assertTrue(copy.getString("number").startsWith("N" + DEPT1 + "20"));
        assertEquals(DEPT2, copy.getLong("adminorg.id"));
        assertEquals(MAIN, relation(copy.getLong("id")).getLong("parent.id"));
        // The last version of the old role and the first version of the copy each name their own
        // role as sourcebo, so the two are recorded under separate events.
        DynamicObject[] oldVersions = versions("hbos_workroleshis", role.getLong("id"));
        DynamicObject oldEvent = helper("hbos_workroles_opevent").queryOne(oldVersions[oldVersions.length - 1].getLong("ce"));
        assertEquals(role.getLong("id"), oldEvent.getLong("sourcebo"));
        DynamicObject copyEvent = helper("hbos_workroles_opevent").queryOne(versions("hbos_workroleshis", copy.getLong("id"))[0].getLong("ce"));
        assertEquals(copy.getLong("id"), copyEvent.getLong("sourcebo"));
    }

    @Test
    void deleteRemovesTheHistoryAndTheRelationsOfRolesNeverEnabled() {
        // A role added with enable "2" still gets a relation; deleting it removes the role
        // history, the relation history, the relation and its change records.
        DynamicObject draft = added(DEPT1, "2");
        long relation = relation(draft.getLong("id")).getLong("id");
        WorkRoleServiceHelper.deleteWorkRoles(Collections.singletonList(draft.getLong("id")));
        assertEquals(0, versions("hbos_workroleshis", draft.getLong("id")).length);
        assertEquals(0, versions("hbos_reportrelhis", relation).length);
        assertNull(relation(draft.getLong("id")));
        assertTrue(reds(relation).isEmpty());
    }

    @Test
    void disableAndEnableFollowTheParentRole() {
        DynamicObject sub = added(DEPT1, "1");
        DynamicObject other = added(DEPT2, "1");
        // Disabling MAIN also disables sub's relation, since MAIN is its parent; other's relation
        // gets "7" as its second change record.
        WorkRoleServiceHelper.batchDisableWorlRoles(Arrays.asList(MAIN, other.getLong("id")), "hbos_workroles");
        assertEquals("0", helper("hbos_workroles").queryOne(MAIN).getString("enable"));
        assertEquals("0", relation(sub.getLong("id")).getString("enable"));
        assertEquals("7", reds(relation(other.getLong("id")).getLong("id")).get(1));

        // the parent role stays disabled: the other role's relation stays as it is
        DynamicObject otherRole = helper("hbos_workroles").queryOne(other.getLong("id"));
        long otherRelation = relation(other.getLong("id")).getLong("id");
        int versionCount = versions("hbos_reportrelhis", otherRelation).length;
        // Enabling other under "5" enables the role, but its relation stays disabled, with no new
        // relation version and no "6" record.
        WorkRoleServiceHelper.saveWorkRolesHisComm("5", info, otherRole);
        assertEquals("1", helper("hbos_workroles").queryOne(other.getLong("id")).getString("enable"));
        assertEquals("0", relation(other.getLong("id")).getString("enable"));
        assertEquals(versionCount, versions("hbos_reportrelhis", otherRelation).length);
        assertFalse(reds(otherRelation).contains("6"));

        // Order matters: MAIN is enabled first, so enabling sub afterwards re-enables its relation
        // and records "6".
        WorkRoleServiceHelper.saveWorkRolesHisComm("5", info, helper("hbos_workroles").queryOne(MAIN));
        WorkRoleServiceHelper.saveWorkRolesHisComm("5", info, helper("hbos_workroles").queryOne(sub.getLong("id")));
        assertEquals("1", relation(sub.getLong("id")).getString("enable"));
        assertTrue(reds(relation(sub.getLong("id")).getLong("id")).contains("6"));
    }

    @Test
    void hostOperationStoresTheRoles() {
        DynamicObject role = newRole(DEPT1, days(-1));
        // "1" stores the new role, visible through hbos_workroleslist under the same id.
        OperationResult saved = WorkRoleServiceHelper.saveWorkRolesHis("1", role);
        assertTrue(saved.isSuccess());
        assertEquals(role.getLong("id"), helper("hbos_workroleslist").queryOne(role.getLong("id")).getLong("id"));
        // The local enable "0" does not survive: "5" stores enable "1"; "4" then deletes the row.
        role.set("enable", "0");
        WorkRoleServiceHelper.saveWorkRolesHis("5", role);
        assertEquals("1", helper("hbos_workroles").queryOne(role.getLong("id")).getString("enable"));
        assertTrue(WorkRoleServiceHelper.saveWorkRolesHis("4", role).isSuccess());
        assertNull(helper("hbos_workroles").queryOne(role.getLong("id")));
    }

    @Test
    void mainChargeRoleOfAnOrgCarriesItsReportingParent() {
        // stored gives 13 a parent and therefore mainpeoincharge false; the flag is set and saved
        // afterwards to make 13 the main role of DEPT1.
        stored(13L, DEPT1, "1", MAIN);
        DynamicObject head = helper("hbos_workroles").queryOne(13L);
        head.set("mainpeoincharge", true);
        helper("hbos_workroles").saveOne(head);
        stored(14L, DEPT1, "1", MAIN);
        // Relation 41 links 13 to MAIN, the parent the main-role lookup returns.
        relationRow(41L, 13L, MAIN, "1", null);

        DynamicObject main = WorkRoleServiceHelper.getMainChargeRoleByOrgId(DEPT1, "hbos_workroles");
        assertEquals(13L, main.getLong("id"));
        assertEquals(MAIN, main.getLong("parentrole.id"));
        // By role id 14 the lookup finds the main role of 14's org; by org DEPT1 alone it finds
        // the same role 13.
        assertEquals(13L, WorkRoleServiceHelper.getMainChargeRoleByRoleId(14L, null, "hbos_workroleslist").getLong("id"));
        assertEquals(13L, WorkRoleServiceHelper.getMainChargeRoleByRoleId(null, DEPT1, "hbos_workroles").getLong("id"));
        // MAIN for COMPANY and 13 for DEPT1; DEPT2 has no main role and yields null.
        assertEquals(2, WorkRoleServiceHelper.getMainChargeRoleByOrgIds(Arrays.asList(COMPANY, DEPT1), "hbos_workroles").length);
        assertNull(WorkRoleServiceHelper.getMainChargeRoleByOrgId(DEPT2, "hbos_workroles"));
    }

    @Test
    void newRolesReportToTheMainRoleOfTheirOrgOrOfTheParentOrg() {
        DynamicObject parentMain = newRole(COMPANY, days(0));
        parentMain.set("mainpeoincharge", true);
        DynamicObject main = newRole(DEPT1, days(0));
        main.set("mainpeoincharge", true);
        main.set("parentorg", ref("hbos_adminorg", COMPANY));
        DynamicObject member = newRole(DEPT1, days(0));
        member.set("mainpeoincharge", false);
        DynamicObject orphan = newRole(DEPT2, days(0));
        orphan.set("mainpeoincharge", false);
        // All four start without a parent, so any parent afterwards comes from
        // setParentRoleForAdminOrg.
        for (DynamicObject role : Arrays.asList(parentMain, main, member, orphan)) {
            role.set("parentrole", null);
        }
        // Works on the unsaved list: a main role takes the main role of its parentorg from the
        // list, other roles the main role of their own org, and the same instance is assigned;
        // DEPT2 has no main role in the list, so orphan keeps no parent.
        WorkRoleServiceHelper.setParentRoleForAdminOrg(Arrays.asList(parentMain, main, member, orphan));
        assertSame(parentMain, main.get("parentrole"));
        assertSame(main, member.get("parentrole"));
        assertNull(orphan.get("parentrole"));
    }

    @Test
    void relationsAreBuiltAndAlteredOutsideTheOperation() {
        DynamicObject role = helper("hbos_workroles").queryOne(stored(15L, DEPT1, "1", MAIN).getLong("id"));
        // The position change stays in memory; the relation below still reports MAIN's position 31
        // as parentposition.
        role.set("position", ref("hbos_position", 33L));
        // The relation takes the org passed, DEPT2, not the role's DEPT1, and its event names the
        // relation as sourcebo.
        WorkRoleServiceHelper.createNewReportRelation(role, DEPT2, helper("hbos_workroles").queryOne(MAIN), "1", info);
        DynamicObject built = relation(15L);
        assertEquals(DEPT2, built.getLong("adminorg"));
        assertEquals(COMPANY, built.getLong("company"));
        assertEquals(COMPANY, built.getLong("parentcompany"));
        assertEquals(31L, built.getLong("parentposition"));
        DynamicObject event = helper("hbos_reportrelopevent").queryOne(versions("hbos_reportrelhis", built.getLong("id"))[0].getLong("ce"));
        assertEquals(built.getLong("id"), event.getLong("sourcebo"));

        stored(16L, DEPT2, "1", MAIN);
        // With 0L as the org argument the relation takes the role's own org, DEPT2.
        WorkRoleServiceHelper.createNewReportingRelation(helper("hbos_workroles").queryOne(16L), 0L, "1", info);
        DynamicObject second = relation(16L);
        assertEquals(DEPT2, second.getLong("adminorg"));
        stored(12L, GROUP, "1", null);
        DynamicObject moved = helper("hbos_workroles").queryOne(16L);
        moved.set("parentrole", helper("hbos_workroles").queryOne(12L));
        // Moving the parent to 12 under code "3" records "5" after the "2" of the add.
        WorkRoleServiceHelper.modifyReportingRelations(second, moved, "1", "3", info);
        assertEquals(12L, relation(16L).getLong("parent.id"));
        assertEquals(Arrays.asList("2", "5"), reds(second.getLong("id")));
        // The pair form realigns relation 15 with its role's org, back to DEPT1.
        WorkRoleServiceHelper.modifyReportingRelations(Collections.singletonList(Pair.of(role, relation(15L))), "1", info);
        assertEquals(DEPT1, relation(15L).getLong("adminorg"));

        // Code "1" disables relation 15; code "2" deletes relation 16 together with its history.
        WorkRoleServiceHelper.clearReportRelations(Arrays.asList(Pair.of("1", relation(15L)), Pair.of("2", relation(16L))), info);
        assertEquals("0", relation(15L).getString("enable"));
        assertNull(relation(16L));
        assertEquals(0, versions("hbos_reportrelhis", second.getLong("id")).length);
    }

    @Test
    void relationsOfARoleAreEnabledDisabledAndDeleted() {
        stored(17L, DEPT1, "0", MAIN);
        // Role 17 is disabled and has two disabled relations: 42 closed two days ago, 43 six days
        // ago.
        relationRow(42L, 17L, MAIN, "0", days(-2));
        relationRow(43L, 17L, MAIN, "0", days(-6));
        // With the model, only 42 is enabled and versioned; 43 is left as it is.
        WorkRoleServiceHelper.enableReportingRelation(17L, info);
        assertEquals("1", helper("hbos_reportingrelation").queryOne(42L).getString("enable"));
        assertEquals(1, versions("hbos_reportrelhis", 42L).length);
        assertEquals(0, versions("hbos_reportrelhis", 43L).length);
        // Without the model, 43 is enabled as well, and 42 gets no further version.
        WorkRoleServiceHelper.enableReportingRelation(17L);
        assertEquals("1", helper("hbos_reportingrelation").queryOne(43L).getString("enable"));
        assertEquals(1, versions("hbos_reportrelhis", 42L).length);

        WorkRoleServiceHelper.disableReportingRelation(17L, info);
        assertEquals("0", helper("hbos_reportingrelation").queryOne(42L).getString("enable"));
        // 44 has MAIN as role and 45 has MAIN as parent; the batch disable for MAIN closes both.
        relationRow(44L, MAIN, 18L, "1", null);
        relationRow(45L, 19L, MAIN, "1", null);
        WorkRoleServiceHelper.batchDdisableReportingRelation(Collections.singletonList(MAIN), info);
        assertEquals("0", helper("hbos_reportingrelation").queryOne(44L).getString("enable"));
        assertEquals("0", helper("hbos_reportingrelation").queryOne(45L).getString("enable"));

        // A relation with enable "2" stays at "2" through the delete and the rebuild that follow.
        relationRow(46L, 17L, MAIN, "2", null);
        WorkRoleServiceHelper.deleteReportingRelation(17L);
        WorkRoleServiceHelper.createNewReportingRelations(Collections.singletonList(helper("hbos_workroles").queryOne(17L)), info);
        assertEquals("2", helper("hbos_reportingrelation").queryOne(46L).getString("enable"));
    }

    @Test
    void lookupsOfRolesRelationsAndPersons() {
        // Role 20 is enabled and 21 disabled, both in DEPT1 under MAIN; position 34 and relation
        // 47 belong to 20, and only person 71's record is effective.
        stored(20L, DEPT1, "1", MAIN);
        stored(21L, DEPT1, "0", MAIN);
        row("hbos_position", "id", 34L, "workrole", ref("hbos_workroles", 20L));
        relationRow(47L, 20L, MAIN, "1", null);
        row("hbos_personrolerelhis", "person", ref("hbos_person", 71L), "role", ref("hbos_workroles", 20L), "iseffective", true);
        row("hbos_personrolerelhis", "person", ref("hbos_person", 72L), "role", ref("hbos_workroles", 20L), "iseffective", false);

        assertEquals(2, WorkRoleServiceHelper.getRolesById(Arrays.asList(20L, 21L), "hbos_workroleslist").length);
        assertEquals(DEPT1, WorkRoleServiceHelper.getOrgIdByRoleId(20L).longValue());
        // An unknown role or position yields 0 rather than null.
        assertEquals(0L, WorkRoleServiceHelper.getOrgIdByRoleId(99L).longValue());
        assertEquals("R20", WorkRoleServiceHelper.getRoleByRoleId(20L).getString("number"));
        assertEquals(2, WorkRoleServiceHelper.getRoleByRoleIds(Arrays.asList(20L, 21L)).length);
        assertEquals(20L, WorkRoleServiceHelper.getRoleIdByPositionId(34L).longValue());
        assertEquals(0L, WorkRoleServiceHelper.getRoleIdByPositionId(99L).longValue());
        assertEquals(Collections.singletonList(20L), WorkRoleServiceHelper.getRoleIdsByPositionIds(Collections.singletonList(34L)));
        assertEquals(34L, WorkRoleServiceHelper.getPositionByRoleId(20L).getLong("id"));
        assertEquals(DEPT1, WorkRoleServiceHelper.getInfoByRoleId(Collections.singletonList(21L))[0].getLong("adminorg.id"));
        // DEPT1 holds two non-main roles, yet one is expected.
        assertEquals(1, WorkRoleServiceHelper.getNotMainChargeRoleByOrgId(DEPT1, "hbos_workroles").length);
        // the roles of the entity asked for: a project role of D2, where no work role is
        row("haos_projectroles", "id", 22L, "adminorg", ref("hbos_adminorg", DEPT2), "enable", "1", "mainpeoincharge", false);
        assertEquals(22L, WorkRoleServiceHelper.getNotMainChargeRoleByOrgId(DEPT2, "haos_projectroles")[0].getLong("id"));
        // One role for getRoleByOrgId and both for getAllRoleByOrgId; adding COMPANY brings in
        // MAIN for three.
        assertEquals(1, WorkRoleServiceHelper.getRoleByOrgId(DEPT1).length);
        assertEquals(2, WorkRoleServiceHelper.getAllRoleByOrgId(DEPT1).length);
        assertEquals(3, WorkRoleServiceHelper.getAllRoleByOrgIds(Arrays.asList(COMPANY, DEPT1)).length);
        assertEquals(47L, WorkRoleServiceHelper.getReportingRelationByRoleId(20L).getLong("id"));
        assertNull(WorkRoleServiceHelper.getReportingRelationByRoleId(20L, "0"));
        assertEquals(47L, WorkRoleServiceHelper.getRepRelByRoleIdAndEnable(20L, "0", "hbos_reportingrelation").getLong("id"));
        assertEquals(MAIN, WorkRoleServiceHelper.getReportRelByRoleIdsAndReportType(new Long[] {20L, 21L}, "1010")[0].getLong("parent.id"));
        // Only effective records count: 71 appears, 72 does not, and the map holds one role.
        Map<Long, List<DynamicObject>> persons = WorkRoleServiceHelper.getPersonIdsByRoleId(Collections.singletonList(20L));
        assertEquals(71L, persons.get(20L).get(0).getLong("person.id"));
        assertEquals(persons.size(), 1);
        // Keyed by MAIN's name, the value lists sub-role names each followed by a comma, here
        // Role20 alone, the only role with a relation row to MAIN.
        assertEquals("Role20,", WorkRoleServiceHelper.getSubRoleOfNowWorkRole(Collections.singletonList(MAIN)).get("Role" + MAIN));
        assertNull(WorkRoleServiceHelper.getPermAdminOrg(1L, "hbos", "hbos_workroles", "47150e89000000ac", Boolean.TRUE));
    }
}
