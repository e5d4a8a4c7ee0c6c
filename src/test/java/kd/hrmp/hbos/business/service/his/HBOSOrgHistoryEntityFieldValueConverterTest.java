package kd.hrmp.hbos.business.service.his;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.OrgChangeFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.OrgChangeFixture;

/** OC14: an org form filled from the org's effective history. */
class HBOSOrgHistoryEntityFieldValueConverterTest {

    /** The data of an admin-org form. */
    private static final class OrgForm implements IDataModel {

        private final Map<String, Object> values = new HashMap<>();

        @Override
        public MainEntityType getDataEntityType() {
            return EntityMetadataCache.getDataEntityType("hbos_adminorg");
        }

        @Override
        public void setValue(String name, Object value) {
            values.put(name, value);
        }

        @Override
        public Object getValue(String name) {
            return values.get(name);
        }
    }

    @Test
    void fillsTheFormFromTheCurrentVersions() {
        OrgChangeFixture.orgsWithHistory();
        DynamicObject old = rows("hbos_adminorghis", "bo", DEPT1)[0];
        old.set("iscurrentversion", Boolean.FALSE);
        new HRBaseServiceHelper("hbos_adminorghis").updateOne(old);
        DynamicObject current = old.copy(old.getDataEntityType());
        current.set("id", 0L);
        current.set("number", "D1-NEW");
        current.set("iscurrentversion", Boolean.TRUE);
        new HRBaseServiceHelper("hbos_adminorghis").saveOne(current);

        OrgForm form = new OrgForm();
        HBOSOrgHistoryEntityFieldValueConverter.getInstance("1010", "adminorg").assembleHistoryDynamicObjectToDataModle(form, DEPT1);

        assertEquals("D1-NEW", form.getValue("number"));
        assertEquals(COMPANY, ((DynamicObject) form.getValue("parent")).getLong("id"));
    }
}
