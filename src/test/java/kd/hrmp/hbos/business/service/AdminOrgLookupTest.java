/*
 * Checks the read-only lookups of AdminOrgBusinesServiceHelper over the fixture tree GROUP,
 * COMPANY, DEPT1 and DEPT2 that setUp rebuilds before each test. Lookups return subtree ids, full
 * names, companies, departments, tree node maps with leaf flags and counts, the owning company of
 * an org, and fill form parameters and attachment panels. Several tests disable orgs through
 * AdminOrgFixture.enable or a direct save to show which lookups filter on the enable flag.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.AdminOrgFixture.enable;
import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AdminOrgQueryParamInfo;
import kd.hrmp.hbos.business.HostFixture;

/** AO1-AO3, AO5: tree nodes, org and structure lookups, owning company, form helpers. */
class AdminOrgLookupTest {

    @BeforeEach
    void setUp() {
        // Rebuilds the four-level tree so that disabling orgs in one test does not leak into
        // another.
        HostFixture.orgTree();
    }

    @Test
    void subOrgsAndFullNames() {
        // The subtree of COMPANY includes COMPANY itself; the comparison uses sets because the
        // order is not part of the result.
        assertEquals(new HashSet<>(Arrays.asList(COMPANY, DEPT1, DEPT2)),
            new HashSet<>(AdminOrgBusinesServiceHelper.getSubAdminOrgList(String.valueOf(COMPANY))));
        // Full names run from the top down, joined by "_", from the org names.
        assertEquals("G name_C1 name_D1 name", AdminOrgBusinesServiceHelper.getFullNameByOrgId(DEPT1));
        // With type "1020" only COMPANY is returned below GROUP, and each row reaches the org
        // through "adminorg.id".
        DynamicObject[] companies = AdminOrgBusinesServiceHelper.getSubCompanyDynamicObjectArray(String.valueOf(GROUP), "1020");
        assertEquals(1, companies.length);
        assertEquals(COMPANY, companies[0].getLong("adminorg.id"));
        // Both departments under COMPANY are returned while they are enabled.
        assertEquals(2, AdminOrgBusinesServiceHelper.getAllSubDeptDynamicObjectArray(String.valueOf(COMPANY)).length);
        assertEquals(1020L, AdminOrgBusinesServiceHelper.getAdminOrgTypeById(COMPANY));
    }

    @Test
    void orgAndStructureReads() {
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("hbos_adminorg");
        DynamicObject dept2 = orgs.queryOne(DEPT2);
        // Disables DEPT2 by saving the org row directly before the filtered lookups.
        dept2.set("enable", "0");
        orgs.saveOne(dept2);
        // The "1" filter keeps enabled orgs only, so DEPT2 drops out; "all" below still yields all
        // three.
        assertEquals(new HashSet<>(Arrays.asList(COMPANY, DEPT1)),
            new HashSet<>(AdminOrgBusinesServiceHelper.getSubAdminOrgList(Collections.singletonList(COMPANY), "1")));
        assertEquals(3, AdminOrgBusinesServiceHelper.getSubAdminOrgList(Collections.singletonList(COMPANY), "all").size());
        // This department lookup still counts the disabled DEPT2, unlike the "1" filter above.
        assertEquals(2, AdminOrgBusinesServiceHelper.getSubDeptDynamicObjectArray(String.valueOf(COMPANY)).length);
        assertEquals("C1", AdminOrgBusinesServiceHelper.getAdminOrgById(COMPANY).getString("number"));
        assertEquals(2, AdminOrgBusinesServiceHelper.getAdminOrgByIds(Arrays.asList(GROUP, COMPANY)).length);
        assertEquals(1, AdminOrgBusinesServiceHelper.getAdminOrgAarryById(Collections.singletonList(DEPT1)).length);
        assertEquals("1040", AdminOrgBusinesServiceHelper.getOrgTypeStd("1040"));
        assertEquals(COMPANY, AdminOrgBusinesServiceHelper.getParentOrgByOrgId(DEPT1).getLong("parent.id"));
        // The fixture tree sets no establishment date, so null comes back rather than a default.
        assertNull(AdminOrgBusinesServiceHelper.getEstablishmentDate(DEPT1));
        // Unlike getFullNameByOrgId, this list form joins org numbers, so COMPANY maps to "G_C1".
        assertEquals("G_C1", AdminOrgBusinesServiceHelper.getFullNameByOrgIdList(Arrays.asList(COMPANY, DEPT1)).get(COMPANY));

        // Structure rows in, their orgs out
        DynamicObject[] structs = new HRBaseServiceHelper("hbos_adminstruct").query(new QFilter[] {new QFilter("parent", "=", COMPANY)});
        // Maps structure rows to their org rows; compared as a set since the order is not fixed.
        DynamicObject[] depts = AdminOrgBusinesServiceHelper.getAdminOrgDynObjsByAdminOrgStruct(structs);
        assertEquals(new HashSet<>(Arrays.asList(DEPT1, DEPT2)),
            new HashSet<>(Arrays.asList(depts[0].getLong("id"), depts[1].getLong("id"))));
    }

    @Test
    void treeNodesCountOnlyTheChildrenShown() {
        QFilter[] underGroup = {new QFilter("parent", "=", GROUP)};
        // Each node is a string map with orgId, name, parentId, longNumber and isleaf.
        List<Map<String, String>> nodes = AdminOrgBusinesServiceHelper.getOrgStructureByFilter(underGroup, new AdminOrgQueryParamInfo());
        assertEquals(1, nodes.size());
        Map<String, String> node = nodes.get(0);
        assertEquals(String.valueOf(COMPANY), node.get("orgId"));
        assertEquals("C1 name", node.get("name"));
        assertEquals(String.valueOf(GROUP), node.get("parentId"));
        assertEquals("G!C1", node.get("longNumber"));
        // its children are departments: hidden unless asked for
        assertEquals("1", node.get("isleaf"));
        QFilter[] company = {new QFilter("adminorg", "=", COMPANY)};
        // With the flags (true, false, false) COMPANY's departments count as children, so it is no
        // leaf ("0").
        assertEquals("0", AdminOrgBusinesServiceHelper.getOrgStructureByFilter(company, new AdminOrgQueryParamInfo(true, false, false))
            .get(0).get("isleaf"));
        // disabled children count only when disabled orgs are shown
        enable("0", DEPT1, DEPT2);
        // After both departments are disabled COMPANY is a leaf again under the same flags.
        assertEquals("1", AdminOrgBusinesServiceHelper.getOrgStructureByFilter(company, new AdminOrgQueryParamInfo(true, false, false))
            .get(0).get("isleaf"));
        // The map form of the flags; with disabled orgs shown, COMPANY counts both disabled
        // departments.
        Map<String, Boolean> shown = new HashMap<>();
        shown.put("isShowDept", true);
        shown.put("isShowDisable", true);
        shown.put("isShowUnUsing", false);
        assertEquals(Integer.valueOf(2),
            AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(shown, Collections.singletonList(String.valueOf(COMPANY))).get(String.valueOf(COMPANY)));
    }

    @Test
    void owningCompanyIsTheNearestEnabledCompanyAbove() {
        // An org of company type is its own owning company.
        assertEquals(COMPANY, AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(DEPT1).getLong("id"));
        assertEquals(COMPANY, AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(COMPANY).getLong("id"));
        assertEquals(COMPANY, AdminOrgBusinesServiceHelper.getOnlyCompanyByAdminOrgId(DEPT2).getLong("id"));
        assertEquals(COMPANY, AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(DEPT2, false).getLong("id"));
        // GROUP has no company at or above it, so null comes back.
        assertNull(AdminOrgBusinesServiceHelper.getOnlyCompanyByAdminOrgId(GROUP));
        // a disabled or unaudited company is no owning company for the first variant only
        enable("0", COMPANY);
        // After COMPANY is disabled the first variant finds no company for DEPT1, while
        // getOnlyCompanyByAdminOrgId still returns COMPANY.
        assertNull(AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(DEPT1));
        assertEquals(COMPANY, AdminOrgBusinesServiceHelper.getOnlyCompanyByAdminOrgId(DEPT1).getLong("id"));
    }

    @Test
    void formHelpers() {
        Map<String, String> pages = new HashMap<>();
        pages.put("1020", "page20");
        pages.put("1040", "page40");
        BillShowParameter company = new BillShowParameter();
        // The entity type page is looked up in the map by the type id and set as
        // "hbss_entitytype_id".
        AdminOrgBusinesServiceHelper.setBillShowParameterEntityTypeById("1020", company, pages);
        assertEquals("page20", company.getCustomParam("hbss_entitytype_id"));
        // Type "1020" sets no "org" parameter, while type "1040" below sets it to "1060".
        assertNull(company.getCustomParam("org"));
        BillShowParameter dept = new BillShowParameter();
        AdminOrgBusinesServiceHelper.setBillShowParameterEntityTypeById("1040", dept, pages);
        assertEquals("page40", dept.getCustomParam("hbss_entitytype_id"));
        assertEquals("1060", dept.getCustomParam("org"));

        // Two logo attachments on different orgs; the panel must only get the one whose interid
        // matches DEPT1.
        HostFixture.row("bos_attachment", "formid", "hbos_adminorg", "interid", String.valueOf(DEPT1), "attachkey", "logo", "name", "a.png");
        HostFixture.row("bos_attachment", "formid", "hbos_adminorg", "interid", String.valueOf(DEPT2), "attachkey", "logo", "name", "b.png");
        AttachmentPanel panel = new AttachmentPanel();
        AdminOrgBusinesServiceHelper.queryImage(panel, DEPT1, "hbos_adminorg", "logo");
        assertEquals(1, panel.getData().size());
        assertEquals("a.png", panel.getData().get(0).get("name"));
    }
}
