package kd.hrmp.hbos.business.service.his;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.OrgChangeFixture;

/** OC11: the links from the orgs a restructure closed to the orgs that replaced them. */
class AdminOrgRefRecordServiceTest {

    /** A link as a restructure builds it: the org ids held as bare ids. */
    private static DynamicObject link(long oldOrg, long newOrg) {
        DynamicObject record = new HRBaseServiceHelper("hbos_orgrefred").generateEmptyDynamicObject();
        record.set("oldorg", oldOrg);
        record.set("neworg", newOrg);
        record.set("effectdate", OrgChangeFixture.day(-1));
        return record;
    }

    @Test
    void savesLinksAndWalksThemBothWays() {
        MemoryStore.clear();
        AdminOrgRefRecordService service = new AdminOrgRefRecordService();
        service.saveRefRecord(new DynamicObject[] {link(11L, 12L), link(12L, 13L), link(21L, 22L)});

        assertEquals(Long.valueOf(12L), service.queryNewOrgIdByOldOrgId(11L));
        assertNull(service.queryNewOrgIdByOldOrgId(13L));
        assertEquals(Arrays.asList(13L, 12L, 11L), service.queryOldOrgIdByNewOrgId(13L));
        assertEquals(2, service.queryOrgRefRedByOldOrgId(Arrays.asList(11L, 21L)).length);
    }
}
