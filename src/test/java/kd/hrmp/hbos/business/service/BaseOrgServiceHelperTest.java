/*
 * These tests import BOS orgs into HR admin orgs, either directly or as change bills with history
 * versions. setUp clears the store, registers org pattern 7 and admin org type 1020 linked to it,
 * then adds five BOS orgs through the BOS service. G, C1 and D1 form a chain with pattern 7, X has
 * no pattern, and Y sits under X with pattern 7. Each import call returns the names of the orgs it
 * did not bring over; every other org comes over with a structure row and usually a management
 * strategy.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.AdminOrgFixture;

/** AO13, AO14: BOS orgs imported into HR, directly or as change history. */
class BaseOrgServiceHelperTest {

    @BeforeEach
    void setUp() {
        // Clearing first means each test sees only the rows built below.
        MemoryStore.clear();
        row("bos_org_pattern", "id", 7L, "number", "P1");
        row("hbos_adminorgtypestd", "id", 1020L, "number", "1020_S");
        // Type 1020 points at pattern 7, which is why the imported D1 gets admin org type 1020.
        row("hbos_adminorgtype", "id", 1020L, "status", "C", "enable", "1", "orgpattern", ref("bos_org_pattern", 7L),
            "adminorgtypest", ref("hbos_adminorgtypestd", 1020L));
        bosOrg(100000L, "G", 0L, 7L);
        bosOrg(1001L, "C1", 100000L, 7L);
        bosOrg(1002L, "D1", 1001L, 7L);
        // X has a null pattern.
        bosOrg(1005L, "X", 100000L, null);
        bosOrg(1006L, "Y", 1005L, 7L);
    }

    /**
     * Adds one BOS org with a custom id, so the HR rows created from it can be fetched by the same
     * id.
     */
    private static void bosOrg(long id, String number, long parent, Long pattern) {
        OrgParam param = new OrgParam();
        param.setCustomOrgId(id);
        param.setNumber(number);
        param.setName(number + " name");
        param.setParentId(parent);
        param.setOrgPatternId(pattern);
        OrgUnitServiceHelper.add(Collections.singletonList(param));
    }

    private static DynamicObject strategy(long orgId) {
        return new HRBaseServiceHelper("haos_defmanagestratgy").queryOne(new QFilter[] {new QFilter("adminorg", "=", orgId)});
    }

    @Test
    void importsOrgsWithAPatternAndTheirStrategies() {
        // X, which has no pattern, and Y, which sits under X, come back by name, and neither gets
        // a strategy.
        assertEquals(new HashSet<>(Arrays.asList("X name", "Y name")),
            new HashSet<>(BaseOrgServiceHelper.syncBaseOrgToHR(Arrays.asList(100000L, 1001L, 1002L, 1005L, 1006L))));
        DynamicObject dept = new HRBaseServiceHelper("hbos_adminorg").queryOne(1002L);
        // The imported org gets enable "2", status "A", index 999, type 1020, and its BOS parent
        // 1001.
        assertEquals("2 A 999 1020 1001", dept.getString("enable") + " " + dept.getString("status") + " " + dept.getString("index")
            + " " + dept.getLong("adminorgtype") + " " + dept.getLong("parent"));
        assertTrue(dept.getBoolean("isbaseorg"));
        DynamicObject struct = new HRBaseServiceHelper("hbos_adminstruct").queryOne(new QFilter[] {new QFilter("adminorg", "=", 1002L)});
        // The HR structure row reuses the id of the BOS structure row.
        assertEquals(AdminOrgFixture.bosStructure(1002L).getLong("id"), struct.getLong("id"));
        assertEquals("G!C1!D1 3", struct.getString("longnumber") + " " + struct.getInt("level"));
        assertEquals(null, new HRBaseServiceHelper("hbos_adminorg").queryOne(1006L));
        assertEquals(null, strategy(1005L));
        assertEquals(null, strategy(1006L));
        // The root's strategy has type "3". D1's has type "0", with HR unit and source org 100000
        // and inherited org 1001, its parent.
        assertEquals("3", strategy(100000L).getString("stratgytype"));
        DynamicObject deptStrategy = strategy(1002L);
        assertEquals("0 100000 100000 1001", deptStrategy.getString("stratgytype") + " " + deptStrategy.getLong("hrbu") + " "
            + deptStrategy.getLong("sourceorg") + " " + deptStrategy.getLong("inheritedorg"));
    }

    @Test
    void importsAnOrgWhoseParentIsNotInHrYet() {
        // D1 is imported alone, with no ancestor in HR, and its strategy still resolves the HR
        // unit to 100000.
        BaseOrgServiceHelper.syncBaseOrgToHR(Collections.singletonList(1002L));
        assertEquals("D1", new HRBaseServiceHelper("hbos_adminorg").queryOne(1002L).getString("number"));
        assertEquals(100000L, strategy(1002L).getLong("hrbu"));
    }

    @Test
    void importsOrgsAsChangeHistory() {
        // G and C1 are imported first so D1 already has its parent and company in HR.
        BaseOrgServiceHelper.syncBaseOrgToHR(Arrays.asList(100000L, 1001L));
        // Only X fails here, and D1 is written as a change bill instead.
        assertEquals(Collections.singletonList("X name"),
            BaseOrgServiceHelper.syncBaseOrgToHRHis(Arrays.asList(1002L, 1005L), "hbos_orgchangebill", "1010"));
        DynamicObject bill = new HRBaseServiceHelper("hbos_orgchangebill").query(new QFilter[0])[0];
        // The bill records org 1002, company 1001, the change operation "1010" passed in, and
        // effect status "1".
        assertEquals("1002 1001 1010 1", bill.getLong("adminorg") + " " + bill.getLong("company") + " " + bill.getLong("changeoper")
            + " " + bill.getString("effectstatus"));
        // The history import writes exactly one version for D1 as well as the current admin org
        // row.
        DynamicObject[] versions = new HRBaseServiceHelper("hbos_adminorghis").query(new QFilter[] {new QFilter("bo", "=", 1002L)});
        assertEquals(1, versions.length);
        assertEquals("D1", versions[0].getString("number"));
        assertEquals("D1", new HRBaseServiceHelper("hbos_adminorg").queryOne(1002L).getString("number"));
    }
}
