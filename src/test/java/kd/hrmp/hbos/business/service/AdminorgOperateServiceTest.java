/*
 * These tests drive the host's save, enable, disable and delete operations on admin orgs through
 * an in-memory store. Each test calls the helper in the host's order:
 * beforeExecuteOperationTransaction returns a result model, and the record-log ids from that model
 * go into beginOperationTransaction. For save only, the host then stores the orgs. setUp builds
 * the host org tree and the BOS orgs, then sets the index of every stored org. The assertions read
 * back the structure rows, BOS orgs, sync records, work roles and strategies that each operation
 * wrote.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.AdminOrgFixture;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;

/** AO9-AO12 (with AO4): the host's save, enable, disable and delete operations on admin orgs. */
class AdminorgOperateServiceTest {

    /**
     * Both helpers are shared by every test and read the store that setUp fills again before each
     * test.
     */
    private final HRBaseServiceHelper orgs = new HRBaseServiceHelper("hbos_adminorg");

    private final HRBaseServiceHelper structs = new HRBaseServiceHelper("hbos_adminstruct");

    @BeforeEach
    void setUp() {
        HostFixture.orgTree();
        AdminOrgFixture.bosOrgs();
        // DEPT2 gets index 2 and every other org gets index 1, so DEPT2 is the one sibling whose
        // sort code ends in 002.
        for (DynamicObject org : orgs.query(new QFilter[0])) {
            org.set("index", org.getLong("id") == DEPT2 ? 2 : 1);
            orgs.saveOne(org);
        }
    }

    /**
     * Builds an unsaved org of type 1040 with enable "2" and status "A". The parent is only a
     * reference, so the parent org must already exist for the structure to resolve.
     */
    private static DynamicObject newOrg(long id, String number, long parent, int index) {
        DynamicObject org = new DynamicObject(MemoryStore.type("hbos_adminorg"));
        org.set("id", id);
        org.set("number", number);
        org.set("name", new OrmLocaleValue(number + " name"));
        org.set("index", index);
        org.set("parent", ref("hbos_adminorg", parent));
        org.set("adminorgtype", ref("hbos_adminorgtype", 1040L));
        org.set("enable", "2");
        org.set("status", "A");
        return org;
    }

    /** The host's save operation: the before step, the begin step, then the host stores the orgs. */
    private AdminOrgOperationResultModel save(DynamicObject... objs) {
        // The before step has to run first because it produces the record-log ids that the begin
        // step takes.
        AdminOrgOperationResultModel result = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(objs, "save");
        AdminOrgOperateServiceHelper.beginOperationTransaction(objs, "save", result.getRecLogIdList());
        // The host stores the orgs only after both steps, so the structure assertions check what
        // the begin step built, not anything the store wrote.
        orgs.save(objs);
        return result;
    }

    /**
     * Returns the org's single structure row, or null once the org is deleted (the delete test
     * relies on this).
     */
    private DynamicObject struct(long orgId) {
        return structs.queryOne(new QFilter[] {new QFilter("adminorg", "=", orgId)});
    }

    /**
     * Each record-log id is looked up in haos_syncbosorgrec, and its optstatus is collected in the
     * same order as the ids.
     */
    private List<String> recordStatuses(List<Long> ids) {
        List<String> statuses = new ArrayList<>();
        ids.forEach(id -> statuses.add(new HRBaseServiceHelper("haos_syncbosorgrec").queryOne(id).getString("optstatus")));
        return statuses;
    }

    /**
     * Joins long number, sort code and level with spaces so one assertion checks all three, e.g.
     * "G!C1!N 001!001!007 3".
     */
    private String structRow(long orgId) {
        DynamicObject struct = struct(orgId);
        return struct.getString("longnumber") + " " + struct.getString("sortcode") + " " + struct.getInt("level");
    }

    @Test
    void saveAddsStructureForNewOrgsAndPushesChangedOnesToBos() {
        // An existing org is changed in both name and index, to check the push to BOS and the new
        // sort code together.
        DynamicObject renamed = orgs.queryOne(DEPT2);
        renamed.set("name", new OrmLocaleValue("D2 renamed"));
        renamed.set("index", 5);
        DynamicObject added = newOrg(2001L, "N", DEPT1, 1);
        AdminOrgOperationResultModel result = save(added, renamed);
        assertTrue(result.getErrorMessageMap().isEmpty(), result.getErrorMessageMap().toString());
        // The success list keeps the order of the arguments: the added org first, then the renamed
        // one.
        assertEquals(Arrays.asList(2001L, DEPT2), result.getSuccessOrgIdList());
        assertEquals("D2 renamed", new HRBaseServiceHelper("bos_org").queryOne(DEPT2).getString("name"));
        // One sync record per saved org, and both end with status "1".
        assertEquals(Arrays.asList("1", "1"), recordStatuses(result.getRecLogIdList()));

        // N sits under G, C1 and D1, so it has four long-number segments, four sort-code segments
        // and level 4.
        DynamicObject struct = struct(2001L);
        assertEquals("G!C1!D1!N", struct.getString("longnumber"));
        assertEquals("001!001!001!001", struct.getString("sortcode"));
        assertEquals("G_C1_D1_N name", struct.getString("fullname"));
        assertEquals(4, struct.getInt("level"));
        assertTrue(struct.getBoolean("isleaf"));
        // DEPT1 gains its first child and is no longer a leaf.
        assertFalse(struct(DEPT1).getBoolean("isleaf"));
        // The last segment comes from the new index 5, padded to three digits.
        assertEquals("001!001!005", struct(DEPT2).getString("sortcode"));
    }

    @Test
    void saveMovesAnOrgAndRebuildsItsDescendants() {
        // Builds the chain N, M, K. K has index 2, so its last segment is 002, and it ends at
        // level 6.
        save(newOrg(2001L, "N", DEPT1, 1), newOrg(2002L, "M", 2001L, 1), newOrg(2003L, "K", 2002L, 2));
        assertEquals("G!C1!D1!N!M!K 001!001!001!001!001!002 6", structRow(2003L));

        // N moves from DEPT1 to COMPANY with index 7, which drops its subtree one level.
        DynamicObject moved = orgs.queryOne(2001L);
        moved.set("parent", ref("hbos_adminorg", COMPANY));
        moved.set("index", 7);
        AdminOrgOperationResultModel result = save(moved);
        assertTrue(result.getErrorMessageMap().isEmpty(), result.getErrorMessageMap().toString());
        assertEquals("G!C1!N 001!001!007 3", structRow(2001L));
        assertEquals(COMPANY, struct(2001L).getLong("parent"));
        // Descendants keep their own segments but take N's new prefix: K goes from level 6 to 5
        // and from 001!001!001!001!001!002 to 001!001!007!001!002.
        assertEquals("G!C1!N!M 001!001!007!001 4", structRow(2002L));
        assertEquals("G!C1!N!M!K 001!001!007!001!002 5", structRow(2003L));
        // the lookups by long number follow the descendants to their new place
        assertEquals(new HashSet<>(Arrays.asList(2001L, 2002L, 2003L)), new HashSet<>(AdminOrgBusinesServiceHelper.getSubAdminOrgList("2001")));
        // DEPT1's subtree no longer reaches K after the move.
        assertFalse(AdminOrgBusinesServiceHelper.getSubAdminOrgList(String.valueOf(DEPT1)).contains(2003L));
        // The trailing "!%" matches only strict descendants of N (M and K), not N itself.
        DynamicObject[] below = structs.query(new QFilter[] {new QFilter("longnumber", "like", "G!C1!N!%")});
        DynamicObject[] belowOrgs = AdminOrgBusinesServiceHelper.getAdminOrgDynObjsByAdminOrgStruct(below);
        assertEquals("M K", belowOrgs[0].getString("number") + " " + belowOrgs[1].getString("number"));
        // DEPT1 lost its only child and is a leaf again, while COMPANY gained N.
        assertTrue(struct(DEPT1).getBoolean("isleaf"));
        assertFalse(struct(COMPANY).getBoolean("isleaf"));
    }

    @Test
    void aNewOrgWithoutParentIsARootUnderItsOwnIdAndRootsKeepTheirLevels() {
        // newOrg needs a parent id, so GROUP is passed and then cleared to make a parentless org.
        DynamicObject root = newOrg(2001L, "R", GROUP, 1);
        root.set("parent", null);
        save(root);
        // With no parent, the long number is the org's own number, the sort code has the single
        // segment 001, and the level is 1.
        assertEquals("R 001 1", structRow(2001L));
        assertEquals("G", orgs.queryOne(GROUP).getString("number"));
        // Recomputing levels below GROUP with a null argument leaves DEPT1 at level 3.
        AdminOrgBusinesServiceHelper.updateSubOrgStructureLevel(orgs.queryOne(GROUP), null);
        assertEquals("G!C1!D1 001!001!001 3", structRow(DEPT1));
    }

    /**
     * Loads the stored orgs by id and runs both steps under the given operation key; unlike save,
     * no host store step follows.
     */
    private AdminOrgOperationResultModel operate(String key, long... ids) {
        DynamicObject[] objs = Arrays.stream(ids).mapToObj(orgs::queryOne).toArray(DynamicObject[]::new);
        AdminOrgOperationResultModel result = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(objs, key);
        AdminOrgOperateServiceHelper.beginOperationTransaction(objs, key, result.getRecLogIdList());
        return result;
    }

    /**
     * Stores a work role of role type 1010 whose adminorg is an hbss_orgteam reference with the
     * org's id, starting at the epoch.
     */
    private static DynamicObject role(long orgId, boolean main, String enable) {
        return HostFixture.row("hbos_workroles", "adminorg", ref("hbss_orgteam", orgId), "roletype", 1010L, "mainpeoincharge", main,
            "enable", enable, "rolesourcetype", "1060", "startdate", new Date(0L));
    }

    /**
     * Sorting by mainpeoincharge descending puts the main role first, so index 0 is the head role.
     */
    private DynamicObject[] roles(long orgId) {
        return new HRBaseServiceHelper("hbos_workroles").query("", new QFilter[] {new QFilter("adminorg", "=", orgId)}, "mainpeoincharge desc");
    }

    @Test
    void enableAddsOrUnfreezesBosOrgsAndGivesRoles() {
        // N exists only in HR after the save, and DEPT2 is frozen in BOS, so enable has to add one
        // org and unfreeze the other.
        save(newOrg(2001L, "N", DEPT1, 1));
        AdminOrgSyncBusinessHelper.disableOrgUnit(new DynamicObject[] {orgs.queryOne(DEPT2)});
        // The disabled DEPT2 role should be re-enabled, and DEPT1's enabled main role is the one
        // N's new head role should report to.
        DynamicObject deptRole = role(DEPT2, false, "0");
        DynamicObject parentMain = role(DEPT1, true, "1");
        // Two enabled templates with rangeofuse "0": a main Head and a non-main Staff. The
        // assertions expect one role per template on N.
        HostFixture.row("hbss_workroletemp", "name", "Head", "roletype", 1010L, "mainpeoincharge", true, "enable", "1", "rangeofuse", "0");
        HostFixture.row("hbss_workroletemp", "name", "Staff", "roletype", 1020L, "mainpeoincharge", false, "enable", "1", "rangeofuse", "0");

        AdminOrgOperationResultModel result = operate("enable", 2001L, DEPT2);
        assertTrue(result.getErrorMessageMap().isEmpty(), result.getErrorMessageMap().toString());
        assertEquals("N", new HRBaseServiceHelper("bos_org").queryOne(2001L).getString("number"));
        assertFalse(AdminOrgFixture.bosStructure(DEPT2).getBoolean("isfreeze"));

        DynamicObject enabled = new HRBaseServiceHelper("hbos_workroles").queryOne(deptRole.getPkValue());
        assertEquals("1", enabled.getString("enable"));
        DynamicObject[] created = roles(2001L);
        assertEquals(2, created.length);
        assertEquals("Head", created[0].getString("name"));
        // Head reports to DEPT1's main role and org, and Staff reports to Head.
        assertEquals(parentMain.getLong("id"), created[0].getLong("parentrole.id"));
        assertEquals(DEPT1, created[0].getLong("parentorg.id"));
        assertEquals(created[0].getLong("id"), created[1].getLong("parentrole.id"));
        assertEquals("1", created[1].getString("enable"));
    }

    @Test
    void disableFreezesBosOrgsAndDisablesOrgsAndRoles() {
        // One enabled main role and one already disabled role on DEPT1, so only the first should
        // gain a disabled version.
        DynamicObject enabledRole = role(DEPT1, true, "1");
        role(DEPT1, false, "0");
        AdminOrgOperationResultModel result = operate("disable", DEPT1);
        assertTrue(result.getErrorMessageMap().isEmpty());
        assertTrue(AdminOrgFixture.bosStructure(DEPT1).getBoolean("isfreeze"));
        assertEquals("0", orgs.queryOne(DEPT1).getString("enable"));
        // Disable touches only the org passed, so DEPT2 keeps enable "1".
        assertEquals("1", orgs.queryOne(DEPT2).getString("enable"));
        assertEquals("0", new HRBaseServiceHelper("hbos_workroles").queryOne(enabledRole.getPkValue()).getString("enable"));
        // the disabled version of the enabled role starts today; the role disabled before gets none
        DynamicObject[] versions = new HRBaseServiceHelper("hbos_workroleshis").query(new QFilter[0]);
        assertEquals(1, versions.length);
        assertEquals(enabledRole.getLong("id"), versions[0].getLong("bo"));
        assertEquals("0", versions[0].getString("enable"));
        assertEquals(WorkRoleServiceHelper.getNowOneDate(), versions[0].getDate("startdate"));
    }

    @Test
    void deleteDropsStructureAndStrategiesAndKeepsParentsWithChildrenLeft() {
        // D3 is stored directly, with a hand-written structure row, so that COMPANY still has a
        // child after DEPT1 and DEPT2 are deleted.
        orgs.saveOne(newOrg(2003L, "D3", COMPANY, 3));
        HostFixture.row("hbos_adminstruct", "adminorg", ref("hbos_adminorg", 2003L), "parent", ref("hbos_adminorg", COMPANY),
            "longnumber", "G!C1!D3", "isleaf", "1");
        // A current strategy and a history strategy on DEPT1, both expected to be removed by the
        // delete.
        HostFixture.row("haos_defmanagestratgy", "adminorg", ref("hbos_adminorg", DEPT1), "enable", "1");
        HostFixture.row("haos_defmanagestratgy_his", "adminorg", ref("hbos_adminorg", DEPT1), "enable", "1");
        operate("delete", DEPT1, DEPT2);
        assertEquals(null, struct(DEPT1));
        assertEquals(null, struct(DEPT2));
        // D3 still hangs under COMPANY, so COMPANY stays a non-leaf.
        assertFalse(struct(COMPANY).getBoolean("isleaf"));
        assertEquals(0, new HRBaseServiceHelper("haos_defmanagestratgy").query(new QFilter[0]).length);
        assertEquals(0, new HRBaseServiceHelper("haos_defmanagestratgy_his").query(new QFilter[0]).length);
        // the last child gone, its parent is a leaf
        operate("delete", 2003L);
        assertTrue(struct(COMPANY).getBoolean("isleaf"));
    }
}
