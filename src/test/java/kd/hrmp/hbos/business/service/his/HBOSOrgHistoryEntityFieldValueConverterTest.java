/*
 * Checks that a converter obtained for 1010 and adminorg fills an org form from the org's history
 * row marked as current. The test demotes the seeded history row and saves a copy with a new
 * number as the current version, then fills the form. A second getInstance call for 1020 and
 * projteam comes between getting the converter and using it, and the form must still be filled as
 * an org form.
 */
package kd.hrmp.hbos.business.service.his;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.form;
import static kd.hrmp.hbos.business.OrgChangeFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.OrgChangeFixture;

/** OC14: an org form filled from the org's effective history. */
class HBOSOrgHistoryEntityFieldValueConverterTest {

    @Test
    void fillsTheFormFromTheCurrentVersions() {
        OrgChangeFixture.orgsWithHistory();
        // Takes the first history row of DEPT1 and marks it no longer current, so only the copy
        // saved below is current.
        DynamicObject old = rows("hbos_adminorghis", "bo", DEPT1)[0];
        old.set("iscurrentversion", Boolean.FALSE);
        new HRBaseServiceHelper("hbos_adminorghis").updateOne(old);
        DynamicObject current = old.copy(old.getDataEntityType());
        // The copy has its id cleared to 0 so it does not carry the original row's id.
        current.set("id", 0L);
        current.set("number", "D1-NEW");
        current.set("iscurrentversion", Boolean.TRUE);
        new HRBaseServiceHelper("hbos_adminorghis").saveOne(current);

        IDataModel form = form("hbos_adminorg", new HashMap<>());
        HBOSOrgHistoryEntityFieldValueConverter converter = HBOSOrgHistoryEntityFieldValueConverter.getInstance("1010", "adminorg");
        // another request takes a converter of the project teams meanwhile
        HBOSOrgHistoryEntityFieldValueConverter.getInstance("1020", "projteam");
        converter.assembleHistoryDynamicObjectToDataModle(form, DEPT1);

        // The number comes from the current copy, D1-NEW; the parent was copied unchanged from the
        // seeded row, so it still points to COMPANY.
        assertEquals("D1-NEW", form.getValue("number"));
        assertEquals(COMPANY, ((DynamicObject) form.getValue("parent")).getLong("id"));
    }
}
