package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.business.HostFixture;

/** AO2: org and structure lookups. */
class AdminOrgLookupTest {

    @BeforeEach
    void setUp() {
        HostFixture.orgTree();
    }

    @Test
    void subOrgsAndFullNames() {
        assertEquals(new HashSet<>(Arrays.asList(COMPANY, DEPT1, DEPT2)),
            new HashSet<>(AdminOrgBusinesServiceHelper.getSubAdminOrgList(String.valueOf(COMPANY))));
        assertEquals("G name_C1 name_D1 name", AdminOrgBusinesServiceHelper.getFullNameByOrgId(DEPT1));
        DynamicObject[] companies = AdminOrgBusinesServiceHelper.getSubCompanyDynamicObjectArray(String.valueOf(GROUP), "1020");
        assertEquals(1, companies.length);
        assertEquals(COMPANY, companies[0].getLong("adminorg.id"));
        assertEquals(2, AdminOrgBusinesServiceHelper.getAllSubDeptDynamicObjectArray(String.valueOf(COMPANY)).length);
        assertEquals(1020L, AdminOrgBusinesServiceHelper.getAdminOrgTypeById(COMPANY));
    }
}
