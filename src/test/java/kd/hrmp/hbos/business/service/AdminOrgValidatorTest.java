/*
 * Checks AdminOrgValidatorServiceHelper.validator, which takes orgs or change bills with an
 * operation key and returns a map from rule name to the ids that fail it. Each test starts from
 * the fixture tree, changes stored orgs through set(), builds save bills through bill() and reads
 * the id lists of the rules it cares about. Several checks show that orgs in the same batch count
 * for each other, as a parent enabled, disabled, deleted or saved together with its children.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.HostFixture;

/** AO6: validation of admin-org operations. */
class AdminOrgValidatorTest {

    /**
     * One day in milliseconds (86,400,000), used to move dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    void setUp() {
        HostFixture.orgTree();
    }

    private static DynamicObject org(long id) {
        return new HRBaseServiceHelper("hbos_adminorg").queryOne(id);
    }

    /**
     * Reads the stored org, changes one field and saves it back, so later org() calls see the
     * change.
     */
    private static void set(long id, String field, Object value) {
        DynamicObject org = org(id);
        org.set(field, value);
        new HRBaseServiceHelper("hbos_adminorg").saveOne(org);
    }

    /** A change bill of a save: the org it saves, its parent (0: none) and type, established a day ago and effective now. */
    private static DynamicObject bill(long billId, long orgId, long parentId, long typeId, String name, String number) {
        // The parent reference is null when parentId is 0; the establishment date lies a day
        // before the effective date of now.
        DynamicObject bill = new DynamicObject(MemoryStore.type("hbos_orgchangebill"));
        bill.set("id", billId);
        bill.set("adminorg", ref("hbos_adminorg", orgId));
        bill.set("parent", parentId == 0L ? null : ref("hbos_adminorg", parentId));
        bill.set("adminorgtype", ref("hbos_adminorgtype", typeId));
        bill.set("name", new OrmLocaleValue(name));
        bill.set("number", number);
        bill.set("establishmentdate", new Date(System.currentTimeMillis() - DAY));
        bill.set("effdt", new Date());
        return bill;
    }

    /**
     * Passes the objects before the key, as the validator takes them.
     */
    private static Map<String, List<Long>> validate(String key, DynamicObject... objs) {
        return AdminOrgValidatorServiceHelper.validator(objs, key);
    }

    @Test
    void disableIsRefusedWhileEnabledChildrenOrPositionsRemain() {
        // An enabled position on DEPT1 holds it back under "hasPosition", while COMPANY is held by
        // its enabled children under "hasSubOrgs".
        HostFixture.row("hbos_position", "adminorg", ref("hbos_adminorg", DEPT1), "enable", "1");
        Map<String, List<Long>> result = validate("disable", org(COMPANY), org(DEPT1));
        assertEquals(Collections.singletonList(COMPANY), result.get("hasSubOrgs"));
        assertEquals(Collections.singletonList(DEPT1), result.get("hasPosition"));
        // children disabled together with their parent do not hold it back
        assertEquals(Collections.emptyList(), validate("disable", org(COMPANY), org(DEPT1), org(DEPT2)).get("hasSubOrgs"));
    }

    @Test
    void enableNeedsAnEnabledParentOrOneEnabledInTheSameBatch() {
        set(COMPANY, "enable", "0");
        set(DEPT1, "enable", "0");
        // DEPT1 alone fails because its parent COMPANY is disabled; enabling COMPANY in the same
        // batch clears it.
        assertEquals(Collections.singletonList(DEPT1), validate("enable", org(DEPT1)).get("parentUnEnable"));
        assertEquals(Collections.emptyList(), validate("enable", org(COMPANY), org(DEPT1)).get("parentUnEnable"));
        set(GROUP, "enable", "0");
        // GROUP has no parent, so it passes even while disabled.
        assertEquals(Collections.emptyList(), validate("enable", org(GROUP)).get("parentUnEnable"));
        // Once GROUP is disabled, COMPANY fails and DEPT1 is listed too, although COMPANY is in
        // the batch.
        assertEquals(Arrays.asList(COMPANY, DEPT1), validate("enable", org(COMPANY), org(DEPT1)).get("parentUnEnable"));
    }

    @Test
    void saveAcceptsANewParentSavedWithItsChild() {
        // 2002's parent 2001 is not stored but is saved in the same batch, so every rule list
        // comes back empty.
        Map<String, List<Long>> result = validate("save", bill(3001L, 2001L, COMPANY, 1040L, "D3 name", "D3"),
            bill(3002L, 2002L, 2001L, 1040L, "D4 name", "D4"));
        result.forEach((key, ids) -> assertTrue(ids.isEmpty(), key + " " + ids));
        // a parent that is neither stored nor saved in the batch fails its children and theirs
        result = validate("save", bill(3002L, 2002L, 2001L, 1040L, "D4 name", "D4"), bill(3003L, 2003L, 2002L, 1040L, "D5 name", "D5"));
        // Without 2001, 2002 has no parent and 2003, whose parent is 2002, fails as well.
        assertEquals(Arrays.asList(2002L, 2003L), result.get("noParent"));
    }

    @Test
    void saveReportsEachBrokenRule() {
        // The name "x_y" trips errorName, and an establishment date two days ahead trips both date
        // rules.
        DynamicObject badDates = bill(3001L, 2001L, COMPANY, 1040L, "x_y", "N1");
        badDates.set("establishmentdate", new Date(System.currentTimeMillis() + 2 * DAY));
        // Established three days ago, while COMPANY below is set to two days ago, so it trips
        // ESTABLISH.
        DynamicObject beforeParent = bill(3006L, 2006L, COMPANY, 1040L, "N6 name", "N6");
        beforeParent.set("establishmentdate", new Date(System.currentTimeMillis() - 3 * DAY));
        set(COMPANY, "establishmentdate", new Date(System.currentTimeMillis() - 2 * DAY));
        // One bill per rule: no parent, itself as parent, type 1010 under COMPANY, type 1020 under
        // DEPT1, then a stored name and a stored number.
        Map<String, List<Long>> result = validate("save", badDates, bill(3002L, 2002L, 0L, 1040L, "N2 name", "N2"),
            bill(3003L, 2003L, 2003L, 1040L, "N3 name", "N3"), bill(3004L, 2004L, COMPANY, 1010L, "N4 name", "N4"),
            bill(3005L, 2005L, DEPT1, 1020L, "N5 name", "N5"), beforeParent,
            bill(3007L, 2007L, COMPANY, 1040L, "D1 name", "N7"), bill(3008L, 2008L, COMPANY, 1040L, "N8 name", "D2"),
            bill(3009L, 2009L, COMPANY, 1050L, "N9 name", "N9"));
        assertEquals(Collections.singletonList(2001L), result.get("errorName"));
        assertEquals(Collections.singletonList(2001L), result.get("effDateAfter"));
        assertEquals(Collections.singletonList(2001L), result.get("curDateAfter"));
        assertEquals(Collections.singletonList(2002L), result.get("noParent"));
        assertEquals(Collections.singletonList(2003L), result.get("parentSelf"));
        assertEquals(Collections.singletonList(2004L), result.get("groupValid"));
        assertEquals(Collections.singletonList(2005L), result.get("companyValid"));
        assertEquals(Collections.singletonList(2006L), result.get("ESTABLISH"));
        // "D1 name" and number "D2" clash with stored orgs, so only 2007 and 2008 are reported as
        // duplicates.
        assertEquals(Collections.singletonList(2007L), result.get("nameDuplicate"));
        assertEquals(Collections.singletonList(2008L), result.get("numberDuplicate"));
    }

    @Test
    void statusRulesAndUnknownKey() {
        // For the fixture's COMPANY, submit, unsubmit and audit all list it under "submit", while
        // unaudit lists nothing.
        assertEquals(Collections.singletonList(COMPANY), validate("submit", org(COMPANY)).get("submit"));
        assertEquals(Collections.singletonList(COMPANY), validate("unsubmit", org(COMPANY)).get("submit"));
        assertEquals(Collections.singletonList(COMPANY), validate("audit", org(COMPANY)).get("submit"));
        assertEquals(Collections.emptyList(), validate("unaudit", org(COMPANY)).get("submit"));
        // An unknown key yields an empty map rather than empty lists.
        assertTrue(validate("other", org(COMPANY)).isEmpty());
    }

    @Test
    void deleteSkipsTheRootAndOrgsWithChildrenLeft() {
        // Puts every org at status "A" and enable "2", so that delete checks apply to all of them.
        for (long id : new long[] {GROUP, COMPANY, DEPT1, DEPT2}) {
            set(id, "status", "A");
            set(id, "enable", "2");
        }
        Map<String, List<Long>> result = validate("delete", org(GROUP), org(COMPANY), org(DEPT1));
        // GROUP is refused as the root; COMPANY is held back while DEPT2 is left out of the batch.
        assertEquals(Collections.singletonList(GROUP), result.get("root"));
        assertEquals(Collections.singletonList(COMPANY), result.get("hasSubOrgs"));
        assertEquals(Collections.emptyList(), validate("delete", org(COMPANY), org(DEPT1), org(DEPT2)).get("hasSubOrgs"));
        // an audited org is not checked at all
        set(COMPANY, "status", "C");
        // With status "C" COMPANY is not checked at all, so nothing is listed even with DEPT2 left
        // out.
        assertEquals(Collections.emptyList(), validate("delete", org(COMPANY), org(DEPT1)).get("hasSubOrgs"));
    }
}
