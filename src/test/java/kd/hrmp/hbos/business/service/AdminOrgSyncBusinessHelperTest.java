/*
 * Checks AdminOrgSyncBusinessHelper, which writes sync records to haos_syncbosorgrec and pushes
 * admin orgs to the BOS org service. Each test starts from the fixture tree plus matching BOS orgs
 * and structures from AdminOrgFixture.bosOrgs. Record tests compare stored new and old value
 * strings and status codes; org tests add, save, freeze, unfreeze and delete BOS orgs and read
 * back bos_org rows and BOS structure rows.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.AdminOrgFixture.bosStructure;
import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.HRSyncBOSStatus;
import kd.hrmp.hbos.business.AdminOrgFixture;
import kd.hrmp.hbos.business.HostFixture;

/** AO7, AO8: BOS sync records and pushing orgs to the BOS org service. */
class AdminOrgSyncBusinessHelperTest {

    /**
     * The record store is read back by the ids that the insert calls return.
     */
    private final HRBaseServiceHelper records = new HRBaseServiceHelper("haos_syncbosorgrec");

    @BeforeEach
    void setUp() {
        // Both fixtures are needed: the admin orgs to push and the BOS orgs they are compared
        // with.
        HostFixture.orgTree();
        AdminOrgFixture.bosOrgs();
    }

    private static DynamicObject org(long id) {
        return new HRBaseServiceHelper("hbos_adminorg").queryOne(id);
    }

    /**
     * Builds an unsaved department of type 1040 under the given parent, with number "N" plus the
     * id and enable "2".
     */
    private static DynamicObject newOrg(long id, long parent) {
        DynamicObject org = new DynamicObject(MemoryStore.type("hbos_adminorg"));
        org.set("id", id);
        org.set("number", "N" + id);
        org.set("name", new OrmLocaleValue("New " + id));
        org.set("parent", ref("hbos_adminorg", parent));
        org.set("adminorgtype", ref("hbos_adminorgtype", 1040L));
        org.set("enable", "2");
        return org;
    }

    @Test
    void syncRecordsHoldNewAndOldValuesAndStatusCodes() {
        DynamicObject renamed = org(DEPT1);
        renamed.set("name", new OrmLocaleValue("D1 renamed"));
        // The null slot is skipped, so one record id comes back for one org.
        List<Long> ids = AdminOrgSyncBusinessHelper.insertNewSyncBosOrgRec(new DynamicObject[] {renamed, null}, "save");
        assertEquals(1, ids.size());
        DynamicObject rec = records.queryOne(ids.get(0));
        assertEquals(HRSyncBOSStatus.READY.getSyncStatus(), rec.get("optstatus"));
        assertEquals("save", rec.getString("opttype"));
        assertEquals("D1 renamed", rec.getString("newname"));
        assertEquals("D1 name", rec.getString("name"));
        assertEquals(COMPANY, rec.getLong("parentorg"));
        // Both value strings list name, number and parent id as "key:value," pairs with a trailing
        // comma; the old one comes from the stored org.
        assertEquals("name:D1 renamed,number:D1,parent:1001,", rec.getString("newvaluestring"));
        assertEquals("name:D1 name,number:D1,parent:1001,", rec.getString("oldvaluestring"));
        assertEquals(1L, rec.getLong("creator"));

        // A new org has no stored version, so its record gets no old value string.
        List<Long> newIds = AdminOrgSyncBusinessHelper.insertNewSyncBosOrgRec(new DynamicObject[] {newOrg(2001L, DEPT1)}, "new");
        assertNull(records.queryOne(newIds.get(0)).get("oldvaluestring"));

        // SUCCESS is stored as "1"; the overload with a text stores it as the description and
        // DISCARD as "3".
        AdminOrgSyncBusinessHelper.updateSyncBosOrgRecStatus(ids, HRSyncBOSStatus.SUCCESS);
        assertEquals("1", records.queryOne(ids.get(0)).get("optstatus"));
        AdminOrgSyncBusinessHelper.updateSyncBosOrgRecStatus(newIds, "refused", HRSyncBOSStatus.DISCARD);
        DynamicObject discarded = records.queryOne(newIds.get(0));
        assertEquals("3", discarded.get("optstatus"));
        assertEquals("refused", discarded.getString("description"));
        assertEquals(1L, discarded.getLong("modifier"));
    }

    @Test
    void addsAndUpdatesBosOrgs() {
        DynamicObject added = newOrg(2001L, DEPT1);
        // The id set on the new org is kept, and its BOS org is placed under DEPT1 with orgpattern
        // 1041 and duty "01".
        List<OrgParam> params = AdminOrgSyncBusinessHelper.addNewOrgUnit(new DynamicObject[] {added});
        assertTrue(params.get(0).isSuccess());
        assertEquals(2001L, added.getLong("id"));
        DynamicObject bosOrg = new HRBaseServiceHelper("bos_org").queryOne(2001L);
        assertEquals(DEPT1, bosOrg.getLong("parent"));
        assertEquals(1041L, bosOrg.getLong("orgpattern"));
        assertEquals("01", bosOrg.getString("duty"));
        // The BOS long number appends the new org's number to its parent's: "G!C1!D1" plus
        // "!N2001".
        assertEquals("G!C1!D1!N2001", bosStructure(2001L).getString("longnumber"));

        DynamicObject renamed = org(DEPT1);
        renamed.set("name", new OrmLocaleValue("D1 renamed"));
        DynamicObject[] orgs = {renamed, org(DEPT2)};
        // Only DEPT1, whose name changed, is reported as changed.
        Map<Long, Boolean> changed = AdminOrgSyncBusinessHelper.isBosOrgPropChange(orgs);
        assertTrue(changed.get(DEPT1));
        assertFalse(changed.get(DEPT2));
        // matched by id, not by position, and empty slots are skipped
        assertEquals(changed, AdminOrgSyncBusinessHelper.isBosOrgPropChange(new DynamicObject[] {org(DEPT2), renamed, null}));
        // With true no params come back; with false one param per org is returned and the rename
        // reaches bos_org.
        assertNull(AdminOrgSyncBusinessHelper.saveOrgUnit(orgs, true));
        assertEquals(2, AdminOrgSyncBusinessHelper.saveOrgUnit(orgs, false).size());
        assertEquals("D1 renamed", new HRBaseServiceHelper("bos_org").queryOne(DEPT1).getString("name"));
        // An org with id 0 counts as new, so one such org makes the array count as adding.
        assertTrue(AdminOrgSyncBusinessHelper.isAddNewAdminOrg(new DynamicObject[] {org(DEPT1), newOrg(0L, DEPT1)}));
        assertFalse(AdminOrgSyncBusinessHelper.isAddNewAdminOrg(orgs));
        // Deleting removes both the bos_org row and the BOS structure row of each org.
        assertEquals(2, AdminOrgSyncBusinessHelper.deleteOrgUnit(orgs).size());
        assertNull(new HRBaseServiceHelper("bos_org").queryOne(DEPT1));
        assertNull(bosStructure(DEPT2));
    }

    @Test
    void freezesAndUnfreezesBosOrgsAndAddsThoseNotYetUsed() {
        // Disabling freezes the BOS structure of the given org only; DEPT2 stays unfrozen.
        assertTrue(AdminOrgSyncBusinessHelper.disableOrgUnit(new DynamicObject[] {org(DEPT1)}).get(0).isSuccess());
        assertTrue(bosStructure(DEPT1).getBoolean("isfreeze"));
        assertFalse(bosStructure(DEPT2).getBoolean("isfreeze"));

        // Org 2001 is stored with a structure row but has no BOS org yet.
        new HRBaseServiceHelper("hbos_adminorg").saveOne(newOrg(2001L, DEPT2));
        HostFixture.row("hbos_adminstruct", "adminorg", ref("hbos_adminorg", 2001L), "parent", ref("hbos_adminorg", DEPT2),
            "longnumber", "G!C1!D2!N2001");
        // Enabling unfreezes DEPT1 and adds a BOS org only for 2001, so the returned params hold
        // just its id.
        List<OrgParam> added = AdminOrgSyncBusinessHelper.enableOrgUnit(new DynamicObject[] {org(DEPT1), org(2001L)});
        assertEquals(Collections.singletonList(2001L), Arrays.asList(added.get(0).getId()));
        assertFalse(bosStructure(DEPT1).getBoolean("isfreeze"));
        assertEquals("N2001", new HRBaseServiceHelper("bos_org").queryOne(2001L).getString("number"));

        AdminOrgSyncBusinessHelper.deleteOrgUnit(new DynamicObject[] {org(DEPT2)});
        // Once DEPT2's BOS org is deleted, disabling it is expected to fail.
        assertFalse(AdminOrgSyncBusinessHelper.disableOrgUnit(new DynamicObject[] {org(DEPT2)}).get(0).isSuccess());
    }
}
