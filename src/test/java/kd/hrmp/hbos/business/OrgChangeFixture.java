package kd.hrmp.hbos.business;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * Shared data of the admin-org change bills: the org tree of {@link HostFixture} with its effective
 * history (a second company 1004 "C2" under the group; structure rows and versions hold the long number
 * in structlongnumber; parents are held as loaded org rows, as a host form and a loaded version hold
 * them), change bills and the context a host
 * operation plug-in hands over.
 */
public final class OrgChangeFixture {

    public static final long COMPANY2 = 1004L;

    /** The day the history of the tree starts. */
    public static final Date START = day(-400);

    private OrgChangeFixture() {
    }

    /** Midnight of today plus the days. */
    public static Date day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** Empties the store and writes the org tree, a second company and the effective history of each org. */
    public static void orgsWithHistory() {
        HostFixture.orgTree();
        row("hbos_adminorg", "id", COMPANY2, "number", "C2", "name", new OrmLocaleValue("C2 name"), "enable", "1", "status", "C",
            "adminorgtype", ref("hbos_adminorgtype", 1020L), "parent", ref("hbos_adminorg", HostFixture.GROUP),
            "company", ref("hbos_adminorg", COMPANY2));
        row("hbos_adminstruct", "id", COMPANY2 + 50000L, "adminorg", ref("hbos_adminorg", COMPANY2),
            "parent", ref("hbos_adminorg", HostFixture.GROUP), "longnumber", "G!C2", "level", 2);
        row("hbss_numberprefix", "numberprefix", "ORG", "type", "ORGTEAM", "teamtype", ref("hbss_teamtype", 1010L),
            "orgtype", ref("hbss_orgtype", 1010L));
        history(HostFixture.GROUP, 0L, "G");
        history(HostFixture.COMPANY, HostFixture.GROUP, "G!C1");
        history(HostFixture.DEPT1, HostFixture.COMPANY, "G!C1!D1");
        history(HostFixture.DEPT2, HostFixture.COMPANY, "G!C1!D2");
        history(COMPANY2, HostFixture.GROUP, "G!C2");
    }

    /** Adds an enabled department of company 1001 under the parent, with its structure and history. */
    public static void dept(long id, String number, long parentId, String longNumber) {
        row("hbos_adminorg", "id", id, "number", number, "name", new OrmLocaleValue(number + " name"), "enable", "1",
            "status", "C", "adminorgtype", ref("hbos_adminorgtype", 1040L), "parent", ref("hbos_adminorg", parentId),
            "company", ref("hbos_adminorg", HostFixture.COMPANY));
        row("hbos_adminstruct", "id", id + 50000L, "adminorg", ref("hbos_adminorg", id),
            "parent", ref("hbos_adminorg", parentId), "longnumber", longNumber);
        history(id, parentId, longNumber);
    }

    private static void history(long orgId, long parentId, String longNumber) {
        DynamicObject org = org(orgId);
        row("hbos_adminorghis", "bo", orgId, "adminorg", ref("hbos_adminorg", orgId), "name", org.get("name"),
            "number", org.get("number"), "adminorgtype", org.get("adminorgtype"), "company", org.get("company"),
            "enable", "1", "establishmentdate", START, "datastatus", "1", "iscurrentversion", Boolean.TRUE,
            "islastversion", Boolean.TRUE, "bsed", START, "bsled", day(30000), "ce", 0L, "lme", 0L, "vid", MemoryStore.nextId());
        DynamicObject struct = rows("hbos_adminstruct", "adminorg", orgId)[0];
        struct.set("structlongnumber", longNumber);
        new HRBaseServiceHelper("hbos_adminstruct").updateOne(struct);
        row("hbos_adminstructhis", "bo", orgId, "adminorg", ref("hbos_adminorg", orgId),
            "parent", parentId == 0L ? null : org(parentId), "structlongnumber", longNumber,
            "datastatus", "1", "iscurrentversion", Boolean.TRUE, "islastversion", Boolean.TRUE, "bsed", START,
            "bsled", day(30000), "ce", 0L, "lme", 0L);
    }

    /** The org row, as a loaded reference holds it. */
    public static DynamicObject org(long orgId) {
        return new HRBaseServiceHelper("hbos_adminorg").queryOne(orgId);
    }

    /** An unsaved change bill of the org: its current name, number, type, parent and company, effective on the date. */
    public static DynamicObject bill(long billId, long orgId, Date effectDate) {
        DynamicObject org = org(orgId);
        DynamicObject bill = new DynamicObject(MemoryStore.type("hbos_orgchangebill"));
        bill.set("id", billId);
        bill.set("billno", "B" + billId);
        bill.set("adminorg", ref("hbos_adminorg", orgId));
        bill.set("name", org.get("name"));
        bill.set("number", org.get("number"));
        bill.set("adminorgtype", org.get("adminorgtype"));
        bill.set("parent", org.getLong("parent") == 0L ? null : org(org.getLong("parent")));
        bill.set("company", org.get("company"));
        bill.set("enable", "1");
        bill.set("establishmentdate", START);
        bill.set("effectdate", effectDate);
        bill.set("changeoper", 1020L);
        bill.set("creator", ref("bos_user", 7L));
        return bill;
    }

    /** The context of an operation with the option's variables (name, value, ...). */
    public static AdminOrgValidContext context(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        AdminOrgValidContext context = new AdminOrgValidContext(OpInvocationParams.create(option));
        context.setAdminOrgPageInfoModel(new AdminOrgPageInfoModel());
        return context;
    }

    /** The rows of the entity that meet the filter. */
    public static DynamicObject[] rows(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[] {new QFilter(field, "=", value)});
    }
}
