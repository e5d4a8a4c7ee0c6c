package kd.hrmp.hbos.business;

import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;

/**
 * Shared test data of org moves and positions: work roles, reporting relations and positions stored as
 * the host holds them, a second company 1005 "C2" under the group, and the after-bill object of a move.
 */
public final class OrgMoveFixture {

    public static final long COMPANY2 = 1005L;

    /** The org that a cross-company move creates for the moved one. */
    public static final long NEW_ORG = 1006L;

    private static final long DAY = 24L * 3600 * 1000;

    private OrgMoveFixture() {
    }

    public static Date today() {
        return WorkRoleServiceHelper.getNowOneDate();
    }

    public static Date inDays(int days) {
        return new Date(today().getTime() + days * DAY);
    }

    /** The org tree of HostFixture plus company C2 under the group, whose main role is 3000. */
    public static void orgTreeWithSecondCompany() {
        HostFixture.orgTree();
        row("hbos_adminorg", "id", COMPANY2, "number", "C2", "enable", "1", "parent", ref("hbos_adminorg", GROUP),
            "company", ref("hbos_adminorg", COMPANY2));
        row("hbos_adminstruct", "id", COMPANY2 + 50000L, "adminorg", ref("hbos_adminorg", COMPANY2),
            "parent", ref("hbos_adminorg", GROUP), "longnumber", "G!C2", "level", 2);
        role(3000L, COMPANY2, true, "1");
    }

    /** A child org of the given parent, with its structure row. */
    public static void childOrg(long id, String number, long parent, String longNumber) {
        row("hbos_adminorg", "id", id, "number", number, "enable", "1", "parent", ref("hbos_adminorg", parent));
        row("hbos_adminstruct", "id", id + 50000L, "adminorg", ref("hbos_adminorg", id), "parent", ref("hbos_adminorg", parent),
            "longnumber", longNumber);
    }

    /**
     * A work role numbered "R" + id. A main role is the org's system-made main charge role (template
     * and role type 1010, source 1060); any other is a plain role (role type 1020, source 1020).
     */
    public static DynamicObject role(long id, long org, boolean main, String enable, Object... more) {
        return row("hbos_workroles", with(more, "id", id, "number", "R" + id, "adminorg", ref("hbos_adminorg", org), "enable", enable,
            "mainpeoincharge", main, "roletype", ref("hbss_roletype", main ? 1010L : 1020L),
            "roletemple", main ? ref("hbss_workroletemp", 1010L) : null, "rolesourcetype", ref("hbss_rolesourcetype", main ? 1060L : 1020L),
            "startdate", today()));
    }

    /** A reporting relation of the given type ("1010" administrative) from role to parent role. */
    public static DynamicObject relation(long id, long role, long parent, long org, String type, String enable, Object... more) {
        return row("hbos_reportingrelation", with(more, "id", id, "role", ref("hbos_workroles", role), "parent", ref("hbos_workroles", parent),
            "adminorg", ref("hbos_adminorg", org), "reportingtype", type, "enable", enable, "enabledate", today()));
    }

    /** A position numbered "P" + id. */
    public static DynamicObject position(long id, long org, String enable, Object... more) {
        return row("hbos_position", with(more, "id", id, "number", "P" + id, "name", "Position " + id, "adminorg", ref("hbos_adminorg", org),
            "enable", enable, "company", ref("hbos_adminorg", HostFixture.COMPANY), "effdt", today()));
    }

    /** The after-bill object of a moved org: the org made for it and its company. */
    public static DynamicObject dest(long newOrg, long company) {
        DynamicObject dest = new DynamicObject(MemoryStore.type("hbos_adminorgdetail"));
        dest.set("adminorg", newOrg);
        dest.set("company", ref("hbos_adminorg", company));
        dest.set("parent", ref("hbos_adminorg", company));
        return dest;
    }

    /** The rows of the entity whose field has the value. */
    public static DynamicObject[] where(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[] {new QFilter(field, "=", value)}, "id");
    }

    /** The one row of the entity whose field has the value. */
    public static DynamicObject one(String entity, String field, Object value) {
        DynamicObject[] rows = where(entity, field, value);
        if (rows.length != 1) {
            throw new AssertionError(entity + " rows with " + field + " = " + value + ": " + rows.length);
        }
        return rows[0];
    }

    /** The copy of a numbered row that a move made on the date. */
    public static DynamicObject copyOf(String entity, String number, Date effectDate) {
        return one(entity, "number", number + HRDateTimeUtils.formatDate(effectDate));
    }

    public static int count(String entity) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[0]).length;
    }

    private static Object[] with(Object[] more, Object... nameValues) {
        Object[] all = Arrays.copyOf(nameValues, nameValues.length + more.length);
        System.arraycopy(more, 0, all, nameValues.length, more.length);
        return all;
    }
}
