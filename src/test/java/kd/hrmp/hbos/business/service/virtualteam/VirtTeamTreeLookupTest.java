/*
 * Checks lookups that read structure tables directly. VirtTeamLeftBarService works over
 * odvta_virtteamstruct rows linked by parent and by a "!"-separated longnumber, and
 * OrgTeamSeviceHelper works over haos_adminstruct rows written on top of HostFixture's org tree.
 * The last test covers values kept per page by VirtTeamPageCacheHelper.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.business.service.virtualteam.util.VirtTeamPageCacheHelper;

/** VT12: tree lookups of the virtual-team pages, the org-team structure and the page cache. */
class VirtTeamTreeLookupTest {

    @Test
    void leftBarFindsTypesChildrenAndDescendants() {
        HostFixture.orgTree();
        // Team 51 has admin org type 1040, which is the value getAdminOrgTypeById must return.
        row("odvta_virtteamhis", "id", 51L, "adminorgtype", ref("hbos_adminorgtype", 1040L));
        // The rows form the chain 51, 52, 53 by parent, with long numbers A, A!B and A!B!C. Row 64
        // has "AB", which starts with "A" but not with "A!", and the descendant count of 51 comes
        // out as 2.
        row("odvta_virtteamstruct", "id", 61L, "virtteam", ref("odvta_virtteamhis", 51L), "longnumber", "A");
        row("odvta_virtteamstruct", "id", 62L, "virtteam", ref("odvta_virtteamhis", 52L), "parent", ref("odvta_virtteamhis", 51L), "longnumber", "A!B");
        row("odvta_virtteamstruct", "id", 63L, "virtteam", ref("odvta_virtteamhis", 53L), "parent", ref("odvta_virtteamhis", 52L), "longnumber", "A!B!C");
        row("odvta_virtteamstruct", "id", 64L, "virtteam", ref("odvta_virtteamhis", 54L), "longnumber", "AB");
        assertEquals(1040L, VirtTeamLeftBarService.getAdminOrgTypeById(51L).longValue());
        // The direct children of 51 are found through parent, which gives only row 62.
        assertEquals(62L, VirtTeamLeftBarService.getSubDeptDynamicObjectArray("51")[0].getLong("id"));
        assertEquals(2, VirtTeamLeftBarService.getAllSubDeptDynamicObjectArray("51").length);
        // A team with a struct row gets its longnumber back; an id with no row, 59, gets the empty
        // string rather than null.
        assertEquals("A!B", VirtTeamLeftBarService.getAdminOrgLongNumber(52L));
        assertEquals("", VirtTeamLeftBarService.getAdminOrgLongNumber(59L));
    }

    @Test
    void orgTeamStructureLookupsKeepToTheStandardTypes() {
        HostFixture.orgTree();
        // All existing admin structures are removed first, so only the five rows below exist.
        new HRBaseServiceHelper("haos_adminstruct").deleteByFilter(new QFilter[0]);
        row("hbos_adminorgtypestd", "id", 1050L, "number", "1050");
        row("hbos_adminorgtype", "id", 1050L, "adminorgtypest", ref("hbos_adminorgtypestd", 1050L));
        // Org 1004 uses admin org type 1050, whose standard type has number "1050", unlike the
        // orgs from the fixture tree.
        row("hbos_adminorg", "id", 1004L, "name", "Other", "enable", "1", "adminorgtype", ref("hbos_adminorgtype", 1050L));
        Object[][] structs = {{GROUP, null, "G", "001"}, {COMPANY, GROUP, "G!C1", "001!001"}, {DEPT2, COMPANY, "G!C1!D2", "001!001!002"},
            {DEPT1, COMPANY, "G!C1!D1", "001!001!001"}, {1004L, COMPANY, "G!C1!X", "001!001!003"}};
        for (Object[] struct : structs) {
            row("haos_adminstruct", "adminorg", ref("hbos_adminorg", (Long) struct[0]), "parent", struct[1] == null ? null : ref("hbos_adminorg", (Long) struct[1]),
                "structlongnumber", struct[2], "longnumber", struct[2], "sortcode", struct[3]);
        }
        // Three struct rows have COMPANY as parent, but only two come back, so 1004 is left out.
        // DEPT1 comes first even though its row was written after DEPT2's, and its sortcode
        // 001!001!001 is the lower one.
        DynamicObjectCollection children = OrgTeamSeviceHelper.getAdminStructByParentId(COMPANY);
        assertEquals(2, children.size());
        assertEquals(DEPT1, children.get(0).getLong("id"));
        assertEquals("D1 name", children.get(0).getString("name"));
        // Of the structure for org 1004 and the one for the company, only one is returned.
        assertEquals(1, OrgTeamSeviceHelper.getAdminStructByStructLongNumber(Arrays.asList("G!C1!X", "G!C1")).size());
        // When the org ids are listed explicitly, all three children under G!C1 come back, 1004
        // included.
        assertEquals(3, OrgTeamSeviceHelper.getChildAdminStructByStructLongNumber("G!C1", Arrays.asList(DEPT1, DEPT2, 1004L)).size());
    }

    @Test
    void pageCacheKeepsValuesPerPage() {
        // Values are stored under a key built from the field and the page id, so "name" under page
        // p2 is read back only through p2.
        VirtTeamPageCacheHelper.cacheIdByPageNumber("orgid", "haos_virtteambase", "p1");
        VirtTeamPageCacheHelper.putCache("name", "Team", "p2");
        assertEquals("1.pagecacheorgid.pageid.p1", VirtTeamPageCacheHelper.getPageCacheKey("orgid", "p1"));
        assertEquals("Team", VirtTeamPageCacheHelper.getCache("name", "p2"));
    }
}
