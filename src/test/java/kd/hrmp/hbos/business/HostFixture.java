package kd.hrmp.hbos.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Shared test data: rows stored as a host would hold them, and a small admin-org tree
 * (group 100000 "G" > company 1001 "C1" > departments 1002 "D1" and 1003 "D2").
 */
public final class HostFixture {

    public static final long GROUP = 100000L;

    public static final long COMPANY = 1001L;

    public static final long DEPT1 = 1002L;

    public static final long DEPT2 = 1003L;

    private HostFixture() {
    }

    /** A reference to a row of the entity, holding its id. */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(MemoryStore.type(entity));
        ref.set("id", id);
        return ref;
    }

    /** A form of the entity as the host hands it in, its field values kept in the map. */
    public static IDataModel form(String entity, Map<String, Object> values) {
        return new IDataModel() {
            @Override
            public MainEntityType getDataEntityType() {
                return MemoryStore.type(entity);
            }

            @Override
            public void setValue(String name, Object value) {
                values.put(name, value);
            }

            @Override
            public Object getValue(String name) {
                return values.get(name);
            }
        };
    }

    /** Builds a row from name-value pairs and stores it. */
    public static DynamicObject row(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(MemoryStore.type(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(row);
        return row;
    }

    /** Empties the store and writes the org tree: types, orgs and their structure rows. */
    public static void orgTree() {
        MemoryStore.clear();
        for (long std : new long[] {1010L, 1020L, 1040L}) {
            row("hbos_adminorgtypestd", "id", std, "number", String.valueOf(std));
            row("hbos_adminorgtype", "id", std, "number", String.valueOf(std), "enable", "1",
                "adminorgtypest", ref("hbos_adminorgtypestd", std));
        }
        org(GROUP, "G", 1010L, 0L, "G", "001", 1);
        org(COMPANY, "C1", 1020L, GROUP, "G!C1", "001!001", 2);
        org(DEPT1, "D1", 1040L, COMPANY, "G!C1!D1", "001!001!001", 3);
        org(DEPT2, "D2", 1040L, COMPANY, "G!C1!D2", "001!001!002", 3);
    }

    private static void org(long id, String number, long type, long parent, String longNumber, String sortCode, int level) {
        row("hbos_adminorg", "id", id, "number", number, "name", new OrmLocaleValue(number + " name"), "enable", "1",
            "status", "C", "adminorgtype", ref("hbos_adminorgtype", type), "parent", parent == 0L ? null : ref("hbos_adminorg", parent),
            "company", ref("hbos_adminorg", type == 1040L ? COMPANY : id));
        row("hbos_adminstruct", "id", id + 50000L, "adminorg", ref("hbos_adminorg", id),
            "parent", parent == 0L ? null : ref("hbos_adminorg", parent), "longnumber", longNumber, "sortcode", sortCode,
            "level", level, "fullname", longNumber.replace('!', '_'));
    }
}
