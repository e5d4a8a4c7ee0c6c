/*
 * Seeds an in-memory store with a four-level chain of admin orgs and one structure row for each,
 * then asks for the orgs under one of them, the full path name of the deepest, and the result of
 * the "disable" validation on the third, printing each answer. The org helper must be called
 * parent first, because it loads the parent by id from the same store before saving the child.
 */
package kd.hrmp.hbos.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;

/**
 * The start: does the host's part (stores a few admin orgs and their structure rows), then calls
 * the org lookups and the operation validation as a host plug-in would, and prints what they return.
 */
public class AdminOrgExample {

    public static void main(String[] args) {
        // Ids form the chain 100000, 1001, 1002, 1003; a parentId of 0 marks the root, which gets
        // no parent reference.
        org(100000L, "G", 0L, "G");
        org(1001L, "C1", 100000L, "G!C1");
        org(1002L, "D1", 1001L, "G!C1!D1");
        org(1003L, "D2", 1002L, "G!C1!D1!D2");

        // The org id is passed in string form here.
        List<Long> subOrgs = AdminOrgBusinesServiceHelper.getSubAdminOrgList("1001");
        System.out.println("orgs under C1: " + subOrgs);
        System.out.println("full name of D2: " + AdminOrgBusinesServiceHelper.getFullNameByOrgId(1003L));

        // Reloads D1 from the store so the validator sees the saved object, parent included.
        DynamicObject d1 = new HRBaseServiceHelper("hbos_adminorg").queryOne(1002L);
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(new DynamicObject[] {d1}, "disable");
        System.out.println("disable D1, refused ids by rule: " + result);
    }

    private static void org(long id, String number, long parentId, String longNumber) {
        DynamicObject org = new DynamicObject(MemoryStore.type("hbos_adminorg"));
        org.set("id", id);
        org.set("number", number);
        org.set("name", new OrmLocaleValue("Org " + number));
        org.set("enable", "1");
        if (parentId != 0L) {
            // Loads the parent from the store, which is why a parent must be saved before its
            // children.
            org.set("parent", new HRBaseServiceHelper("hbos_adminorg").queryOne(parentId));
        }
        new HRBaseServiceHelper("hbos_adminorg").saveOne(org);

        DynamicObject struct = new DynamicObject(MemoryStore.type("hbos_adminstruct"));
        struct.set("adminorg", org);
        struct.set("parent", org.get("parent"));
        struct.set("longnumber", longNumber);
        // The level is the count of "!"-separated segments, so "G!C1!D1" gives 3 and the root "G"
        // gives 1.
        struct.set("level", Arrays.asList(longNumber.split("!")).size());
        new HRBaseServiceHelper("hbos_adminstruct").saveOne(struct);
    }
}
