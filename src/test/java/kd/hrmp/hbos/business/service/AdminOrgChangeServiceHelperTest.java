/*
 * Checks the admin-org change bill service through the helper() factory, which builds one
 * AdminOrgChangeServiceHelper from a fixture context and hands it that context before any bill
 * operation runs. Each test rebuilds the orgs and their history through OrgChangeFixture, submits,
 * effects, audits, unsubmits or discards bills, and then reads the stored rows back. The reads
 * cover the bill, its change event (haos_orgbillchgevent), the change record (haos_orgchangered),
 * pending or current history versions (hbos_adminorghis) and the live org, structure and
 * cooperation rows. Moves to another company are checked through the old-to-new org mapping in
 * hbos_orgrefred.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.OrgChangeFixture.COMPANY2;
import static kd.hrmp.hbos.business.OrgChangeFixture.bill;
import static kd.hrmp.hbos.business.OrgChangeFixture.context;
import static kd.hrmp.hbos.business.OrgChangeFixture.day;
import static kd.hrmp.hbos.business.OrgChangeFixture.org;
import static kd.hrmp.hbos.business.OrgChangeFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.AdminOrgFixture;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.business.OrgChangeFixture;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;

/** OC1-OC4: change bills submitted, effected, audited, unsubmitted and discarded by a host operation. */
class AdminOrgChangeServiceHelperTest {

    /**
     * Runs before every test so that bills ids reused across tests, such as 9004 and 9005, start
     * from the same stored orgs and history.
     */
    @BeforeEach
    void setUp() {
        // Replaces the stored orgs with a fixture that carries history rows, which the pending and
        // current version checks below query by "ce" and "bo".
        OrgChangeFixture.orgsWithHistory();
    }

    /**
     * Builds the helper from the context's operation parameters and then sets the same context on
     * it; every bill call in these tests goes through a helper made here.
     */
    private static AdminOrgChangeServiceHelper helper(AdminOrgValidContext context) {
        AdminOrgChangeServiceHelper helper = new AdminOrgChangeServiceHelper(context.getOpInvocationParams());
        helper.setContext(context);
        return helper;
    }

    @Test
    void submitRecordsAPendingRenameWithItsEvent() {
        // The default fixture context; passing key and value pairs, as the from-service test does,
        // adds operation parameters.
        AdminOrgValidContext context = context();
        // A bill for DEPT1 effective at day(5); the test expects a later-effective submit to leave
        // the live org untouched.
        DynamicObject bill = bill(9001L, DEPT1, day(5));
        bill.set("name", new OrmLocaleValue("Sales"));
        helper(context).submitBillDyList(context.getAdminOrgPageInfoModel(), bill);

        // The bill is stored under its own id, so it can be read back by 9001 after the submit.
        DynamicObject saved = new HRBaseServiceHelper("hbos_orgchangebill").queryOne(9001L);
        // After a submit the bill is expected to carry effect status "0" and audit status "B".
        assertEquals("0", saved.getString("effectstatus"));
        assertEquals("B", saved.getString("auditstatus"));
        // The event is found by its source bill id and names the bill entity it came from.
        DynamicObject event = rows("haos_orgbillchgevent", "sourcebill", 9001L)[0];
        assertEquals("0", event.getString("status"));
        assertEquals("hbos_orgchangebill", event.getString("sourceentity"));
        // The change record points at the event by id, which ties the bill, the event and the
        // history version together.
        DynamicObject record = rows("haos_orgchangered", "bill", 9001L)[0];
        assertEquals(event.getLong("id"), record.getLong("event"));
        assertEquals("0", record.getString("datastatus"));
        assertEquals(7L, record.getLong("person"));
        // The pending history version is keyed by the event id in "ce" and already holds the new
        // name.
        DynamicObject pending = rows("hbos_adminorghis", "ce", event.getLong("id"))[0];
        assertEquals("0", pending.getString("datastatus"));
        assertEquals("Sales", pending.getString("name"));
        // The live org keeps its old name until the bill takes effect.
        assertEquals("D1 name", new HRBaseServiceHelper("hbos_adminorg").queryOne(DEPT1).getString("name"));
    }

    @Test
    void submitAndEffectRenamesNowAndMovesWithinTheCompany() {
        // Three bills go in one call: two dated day(-1) that take effect at once and one dated
        // day(4) that only gets audited.
        AdminOrgValidContext context = context();
        DynamicObject rename = bill(9002L, DEPT1, day(-1));
        rename.set("name", new OrmLocaleValue("Sales"));
        DynamicObject move = bill(9003L, DEPT2, day(-1));
        move.set("parent", org(DEPT1));
        // The later bill changes the company's number, which the last assertion expects to stay
        // "C1" in the live org.
        DynamicObject later = bill(9010L, COMPANY, day(4));
        later.set("number", "C1X");
        helper(context).submitAndEffectBillDyList(context.getAdminOrgPageInfoModel(), rename, move, later);

        HRBaseServiceHelper bills = new HRBaseServiceHelper("hbos_orgchangebill");
        // A bill that takes effect at once is expected to end with effect status "1" and audit
        // status "C".
        assertEquals("1", bills.queryOne(9002L).getString("effectstatus"));
        assertEquals("C", bills.queryOne(9002L).getString("auditstatus"));
        long renameEvent = rows("haos_orgbillchgevent", "sourcebill", 9002L)[0].getLong("id");
        assertEquals("1", rows("haos_orgchangered", "bill", 9002L)[0].getString("datastatus"));
        assertEquals("Sales", new HRBaseServiceHelper("hbos_adminorg").queryOne(DEPT1).getString("name"));
        // The current history version of DEPT1 records, in "lme", the event that last changed it.
        assertEquals(renameEvent, rows("hbos_adminorghis", "bo", DEPT1)[0].getLong("lme"));
        // The move within the company rewrites DEPT2's structure row so that its parent is DEPT1.
        assertEquals(DEPT1, rows("hbos_adminstruct", "adminorg", DEPT2)[0].getLong("parent"));
        // The team cooperation row of DEPT2 follows the move and points at DEPT1 as well.
        DynamicObject coop = rows("hbos_teamcooprel", "org", DEPT2)[0];
        assertEquals(DEPT1, coop.getLong("cooporgteamid"));
        // a bill that takes effect later is audited but waits with a pending version
        assertEquals("0", bills.queryOne(9010L).getString("effectstatus"));
        assertEquals("C", bills.queryOne(9010L).getString("auditstatus"));
        long laterEvent = rows("haos_orgbillchgevent", "sourcebill", 9010L)[0].getLong("id");
        assertEquals("0", rows("hbos_adminorghis", "ce", laterEvent)[0].getString("datastatus"));
        assertEquals("C1", new HRBaseServiceHelper("hbos_adminorg").queryOne(COMPANY).getString("number"));
    }

    /**
     * An org stored with no hbos_adminstruct row must still let its bill be submitted and get one
     * event.
     */
    @Test
    void submitTakesTheBillOfAnOrgWithNoStructureRow() {
        // Org 1007 is added under DEPT1 in COMPANY directly as a row, so it has no structure row.
        HostFixture.row("hbos_adminorg", "id", 1007L, "number", "D7", "name", new OrmLocaleValue("D7 name"), "enable", "1", "status", "C",
            "adminorgtype", ref("hbos_adminorgtype", 1040L), "parent", ref("hbos_adminorg", DEPT1), "company", ref("hbos_adminorg", COMPANY));
        AdminOrgValidContext context = context();
        helper(context).submitBillDyList(context.getAdminOrgPageInfoModel(), bill(9012L, 1007L, day(5)));
        assertEquals("B", new HRBaseServiceHelper("hbos_orgchangebill").queryOne(9012L).getString("auditstatus"));
        assertEquals(1, rows("haos_orgbillchgevent", "sourcebill", 9012L).length);
    }

    /**
     * With the "fromservice" parameter set to "yes", the bill is prepared in memory but never
     * stored.
     */
    @Test
    void submitFromAServiceKeepsTheBillUnsavedAndRecordsNoChange() {
        AdminOrgValidContext context = context("fromservice", "yes");
        DynamicObject bill = bill(9011L, DEPT1, day(5));
        bill.set("name", new OrmLocaleValue("Sales"));
        helper(context).submitBillDyList(context.getAdminOrgPageInfoModel(), bill);

        // The in-memory bill object still gets audit status "B".
        assertEquals("B", bill.getString("auditstatus"));
        // No stored bill and no change record, yet an event and a history version with the new
        // name exist.
        assertNull(new HRBaseServiceHelper("hbos_orgchangebill").queryOne(9011L));
        assertEquals(0, rows("haos_orgchangered", "bill", 9011L).length);
        long event = rows("haos_orgbillchgevent", "sourcebill", 9011L)[0].getLong("id");
        assertEquals("Sales", rows("hbos_adminorghis", "ce", event)[0].getString("name"));
    }

    /** D1's main in-charge work role. */
    private static void headOfD1() {
        HostFixture.row("hbos_workroles", "id", 3001L, "number", "R1", "name", "Head D1", "adminorg", ref("hbos_adminorg", DEPT1),
            "enable", "1", "mainpeoincharge", Boolean.TRUE, "roletemple", ref("hbos_roletemple", 1010L),
            "roletype", ref("hbos_roletype", 1010L));
    }

    @Test
    void submitAndEffectRebuildsDepartmentsMovedToAnotherCompany() {
        // Adds D3 (1005) under DEPT1 with long number "G!C1!D1!D3", so moving DEPT1 must rebuild
        // its child too.
        OrgChangeFixture.dept(1005L, "D3", DEPT1, "G!C1!D1!D3");
        // Adds D11 (1006) directly under COMPANY; its long number "G!C1!D11" starts with D1's
        // "G!C1!D1", so a plain text prefix match would wrongly take it into D1's subtree.
        OrgChangeFixture.dept(1006L, "D11", COMPANY, "G!C1!D11");
        headOfD1();
        AdminOrgValidContext context = context();
        // Both bills move an org from COMPANY to COMPANY2 with effect day(-1), so they take effect
        // in this call.
        DynamicObject move = bill(9004L, DEPT1, day(-1));
        move.set("parent", org(COMPANY2));
        DynamicObject sibling = bill(9005L, 1006L, day(-1));
        sibling.set("parent", org(COMPANY2));
        helper(context).submitAndEffectBillDyList(context.getAdminOrgPageInfoModel(), move, sibling);

        // one new org per old org: the sibling "G!C1!D11" is not taken into D1's subtree
        assertEquals(0, rows("hbos_orgrefred", "oldorg", COMPANY).length);
        // D11 moves by its own bill and so gets exactly one mapping row, not a second one from
        // D1's subtree.
        assertEquals(1, rows("hbos_orgrefred", "oldorg", 1006L).length);
        // A move to another company creates new orgs; the mapping gives the new id for each old
        // one.
        long newDept = rows("hbos_orgrefred", "oldorg", DEPT1)[0].getLong("neworg");
        long newChild = rows("hbos_orgrefred", "oldorg", 1005L)[0].getLong("neworg");
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("hbos_adminorg");
        // The old department and its child are disabled ("0") rather than changed in place.
        assertEquals("0", orgs.queryOne(DEPT1).getString("enable"));
        assertEquals("0", orgs.queryOne(1005L).getString("enable"));
        DynamicObject dept = orgs.queryOne(newDept);
        // The new department sits under COMPANY2 both as parent and as company, enabled and with
        // status "C".
        assertEquals(COMPANY2, dept.getLong("parent"));
        assertEquals(COMPANY2, dept.getLong("company"));
        assertEquals("1", dept.getString("enable"));
        assertEquals("C", dept.getString("status"));
        // The new number is the old number followed by the effective date formatted "yyyy-MM-dd",
        // so repeated moves on other days stay unique.
        assertEquals("D1" + HRDateTimeUtils.format(day(-1), "yyyy-MM-dd"), dept.getString("number"));
        // The rebuilt child hangs under the new department, not the old one, in the org row and in
        // its structure row.
        assertEquals(newDept, orgs.queryOne(newChild).getLong("parent"));
        assertEquals(COMPANY2, orgs.queryOne(newChild).getLong("company"));
        assertEquals("C", orgs.queryOne(newChild).getString("status"));
        assertEquals(newDept, rows("hbos_adminstruct", "adminorg", newChild)[0].getLong("parent"));
        // The BOS org of the new department is placed under COMPANY2 as well.
        assertEquals(COMPANY2, new HRBaseServiceHelper("bos_org").queryOne(newDept).getLong("parent"));
        // The org team created for the new department takes its number from "ORG_" plus the new
        // org number.
        assertEquals("ORG_" + dept.getString("number"), new HRBaseServiceHelper("hbss_orgteam").queryOne(newDept).getString("number"));
        // The work role is recreated with the same date suffix on its number and is attached to
        // the new department.
        assertEquals(newDept, rows("hbos_workroles", "number", "R1" + HRDateTimeUtils.format(day(-1), "yyyy-MM-dd"))[0].getLong("adminorg"));
    }

    @Test
    void departmentsMovedToAnotherCompanyCarryLongNumbersAndMoveAgain() {
        OrgChangeFixture.dept(1005L, "D3", DEPT1, "G!C1!D1!D3");
        headOfD1();
        AdminOrgValidContext context = context();
        // Dated day(-2) so that the second move at day(-1) carries a different date suffix.
        DynamicObject move = bill(9004L, DEPT1, day(-2));
        move.set("parent", org(COMPANY2));
        helper(context).submitAndEffectBillDyList(context.getAdminOrgPageInfoModel(), move);
        long newDept = rows("hbos_orgrefred", "oldorg", DEPT1)[0].getLong("neworg");
        long newChild = rows("hbos_orgrefred", "oldorg", 1005L)[0].getLong("neworg");
        String date = HRDateTimeUtils.format(day(-2), "yyyy-MM-dd");
        // The history long number replaces C1 by C2 and appends the date suffix to D1's number;
        // the child's adds "!D3" plus the same suffix.
        assertEquals("G!C2!D1" + date, rows("hbos_adminstructhis", "bo", newDept)[0].getString("structlongnumber"));
        assertEquals("G!C2!D1" + date + "!D3" + date, rows("hbos_adminstructhis", "bo", newChild)[0].getString("structlongnumber"));
        // The live structure row of the new department carries the same long number as its history
        // version.
        assertEquals("G!C2!D1" + date, rows("hbos_adminstruct", "adminorg", newDept)[0].getString("longnumber"));

        // the new department moves on with its new child
        DynamicObject again = bill(9005L, newDept, day(-1));
        // Moves the rebuilt department back under COMPANY, which starts a second rebuild of it and
        // of its rebuilt child.
        again.set("parent", org(COMPANY));
        helper(context).submitAndEffectBillDyList(context.getAdminOrgPageInfoModel(), again);
        // The rebuilt child from the first move now has its own mapping to a further new org.
        long nextChild = rows("hbos_orgrefred", "oldorg", newChild)[0].getLong("neworg");
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("hbos_adminorg");
        // The first rebuilt child is disabled and its BOS structure row frozen once replaced.
        assertEquals("0", orgs.queryOne(newChild).getString("enable"));
        assertTrue(AdminOrgFixture.bosStructure(newChild).getBoolean("isfreeze"));
        assertEquals(rows("hbos_orgrefred", "oldorg", newDept)[0].getLong("neworg"), orgs.queryOne(nextChild).getLong("parent"));
        assertEquals(COMPANY, orgs.queryOne(nextChild).getLong("company"));
        // Only the prefix is checked, since the second move extends the department's number again.
        assertTrue(rows("hbos_adminstructhis", "bo", nextChild)[0].getString("structlongnumber").startsWith("G!C1!D1" + date));
    }

    @Test
    void auditPassSetsTheEffectStatusByTheEffectDate() {
        AdminOrgValidContext context = context();
        // The day(-1) bill is expected to take effect at once ("1"), the day(3) bill to stay at
        // "0" while audited "C".
        helper(context).auditPassBillDyList(bill(9006L, DEPT1, day(-1)), bill(9007L, DEPT2, day(3)));

        HRBaseServiceHelper bills = new HRBaseServiceHelper("hbos_orgchangebill");
        assertEquals("1", bills.queryOne(9006L).getString("effectstatus"));
        assertEquals("0", bills.queryOne(9007L).getString("effectstatus"));
        assertEquals("C", bills.queryOne(9007L).getString("auditstatus"));
    }

    @Test
    void unsubmitAndDiscardDropTheRecordsEventsAndPendingHistory() {
        AdminOrgValidContext context = context();
        // Both bills are dated day(2), so submitting them leaves pending versions that the
        // unsubmit and discard must drop.
        DynamicObject first = bill(9008L, DEPT1, day(2));
        first.set("name", new OrmLocaleValue("Sales"));
        DynamicObject second = bill(9009L, DEPT2, day(2));
        second.set("number", "D2X");
        helper(context).submitBillDyList(context.getAdminOrgPageInfoModel(), first, second);

        // Each call below uses a fresh helper over the same context.
        helper(context).unSubmitBillDyList(first);
        // Discard receives a new bill object with the same id, so the helper must find the stored
        // event, record and history by the bill id.
        helper(context).discardBillDyList(bill(9009L, DEPT2, day(2)));

        HRBaseServiceHelper bills = new HRBaseServiceHelper("hbos_orgchangebill");
        // Unsubmit sets audit status "G" and keeps effect status "0"; discard sets effect status
        // "-1" and keeps audit status "B".
        assertEquals("G", bills.queryOne(9008L).getString("auditstatus"));
        assertEquals("0", bills.queryOne(9008L).getString("effectstatus"));
        assertEquals("-1", bills.queryOne(9009L).getString("effectstatus"));
        assertEquals("B", bills.queryOne(9009L).getString("auditstatus"));
        // For both bills the event, the change record and the pending history version all end at
        // "-1".
        for (long billId : new long[] {9008L, 9009L}) {
            DynamicObject event = rows("haos_orgbillchgevent", "sourcebill", billId)[0];
            assertEquals("-1", event.getString("status"));
            assertEquals("-1", rows("haos_orgchangered", "bill", billId)[0].getString("datastatus"));
            assertEquals("-1", rows("hbos_adminorghis", "ce", event.getLong("id"))[0].getString("datastatus"));
        }
    }
}
