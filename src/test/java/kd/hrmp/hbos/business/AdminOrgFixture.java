package kd.hrmp.hbos.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;

/**
 * Admin-org test data beyond HostFixture: the host database's t_haos_* tables that the raw SQL
 * reads, filled from the org tree rows in the store.
 */
public final class AdminOrgFixture {

    private AdminOrgFixture() {
    }

    /** Audits the org types with a BOS org pattern each (type id + 1) and adds a BOS org for each stored org, under the same id. */
    public static void bosOrgs() {
        HRBaseServiceHelper types = new HRBaseServiceHelper("hbos_adminorgtype");
        for (DynamicObject type : types.query(new QFilter[0])) {
            type.set("status", "C");
            type.set("orgpattern", HostFixture.ref("bos_org_pattern", type.getLong("id") + 1));
            types.saveOne(type);
        }
        List<OrgParam> params = new ArrayList<>();
        for (DynamicObject org : MemoryStore.list("hbos_adminorg")) {
            OrgParam param = new OrgParam();
            param.setCustomOrgId(org.getLong("id"));
            param.setName(org.getString("name"));
            param.setNumber(org.getString("number"));
            param.setParentId(org.getLong("parent"));
            params.add(param);
        }
        OrgUnitServiceHelper.add(params);
    }

    /** The BOS org structure row of an org. */
    public static DynamicObject bosStructure(long orgId) {
        return new HRBaseServiceHelper("bos_adminorg_structure").queryOne(new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** Runs SQL on the host database. */
    public static void sql(String sql, Object... params) {
        HRDBUtil.update(HBOSAdminOrgConstants.DB_ROUTE_HAOS, sql, params);
    }

    /** Creates the org, structure, type and plan tables anew and copies the stored orgs, structures and types into them. */
    public static void sqlTables() {
        for (String table : new String[] {"adminorg", "adminstruct", "adminorgtype", "adminorgtypestd", "adminorgplan"}) {
            sql("drop table if exists t_haos_" + table);
        }
        sql("create table t_haos_adminorg (fid bigint, fnumber varchar(50), fadminorgtypeid bigint, fenable char(1), fstatus char(1))");
        sql("create table t_haos_adminstruct (fid bigint, fadminorgid bigint, fparentid bigint, flongnumber varchar(200),"
            + " fsortcode varchar(200), flevel int)");
        sql("create table t_haos_adminorgtype (fid bigint, fadminorgtypestdid varchar(20))");
        sql("create table t_haos_adminorgtypestd (fid bigint)");
        sql("create table t_haos_adminorgplan (fid bigint, fadminorgid bigint, forgplannum int)");
        for (DynamicObject org : MemoryStore.list("hbos_adminorg")) {
            sql("insert into t_haos_adminorg values (?, ?, ?, ?, ?)", org.getLong("id"), org.getString("number"),
                org.getLong("adminorgtype"), org.getString("enable"), org.getString("status"));
        }
        for (DynamicObject struct : MemoryStore.list("hbos_adminstruct")) {
            sql("insert into t_haos_adminstruct values (?, ?, ?, ?, ?, ?)", struct.getLong("id"), struct.getLong("adminorg"),
                struct.getLong("parent"), struct.getString("longnumber"), struct.getString("sortcode"), struct.getInt("level"));
        }
        for (DynamicObject type : MemoryStore.list("hbos_adminorgtype")) {
            sql("insert into t_haos_adminorgtype values (?, ?)", type.getLong("id"), type.getString("adminorgtypest.id"));
        }
        for (DynamicObject std : MemoryStore.list("hbos_adminorgtypestd")) {
            sql("insert into t_haos_adminorgtypestd values (?)", std.getLong("id"));
        }
    }
}
