package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.HostFixture;

/** AO6: validation of admin-org operations. */
class AdminOrgValidatorTest {

    @BeforeEach
    void setUp() {
        HostFixture.orgTree();
    }

    private static DynamicObject org(long id) {
        return new HRBaseServiceHelper("hbos_adminorg").queryOne(id);
    }

    @Test
    void disableIsRefusedWhileEnabledChildrenOrPositionsRemain() {
        HostFixture.row("hbos_position", "adminorg", ref("hbos_adminorg", DEPT1), "enable", "1");
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(new DynamicObject[] {org(COMPANY), org(DEPT1)}, "disable");
        assertEquals(Collections.singletonList(COMPANY), result.get("hasSubOrgs"));
        assertEquals(Collections.singletonList(DEPT1), result.get("hasPosition"));
    }

    @Test
    void statusRulesAndUnknownKey() {
        assertEquals(Collections.singletonList(COMPANY), AdminOrgValidatorServiceHelper.validator(new DynamicObject[] {org(COMPANY)}, "submit").get("submit"));
        assertTrue(AdminOrgValidatorServiceHelper.validator(new DynamicObject[] {org(COMPANY)}, "other").isEmpty());
    }
}
