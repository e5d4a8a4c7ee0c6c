package kd.hrmp.hbos.business;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/** Project teams and roles stored as a host would hold them. */
public final class ProjectTeamFixture {

    public static final long DAY = 24L * 3600 * 1000;

    public static final Date START = new Date(System.currentTimeMillis() - 30 * DAY);

    private static final Date END = new Date(32503680000000L);

    private ProjectTeamFixture() {
    }

    /** Empties the store; writes the role, team and org types and the number prefixes. */
    public static void types() {
        MemoryStore.clear();
        row("hbss_roletype", "id", 1010L, "number", "1010_S", "name", "主责角色");
        row("hbss_roletype", "id", 1020L, "number", "1020_S", "name", "协作角色");
        row("hbss_teamtype", "id", 1010L, "number", "1010_S");
        row("hbss_orgtype", "id", 1020L, "number", "1020_S");
        for (String type : new String[] {"DUTYWORKROLES", "ORGTEAM"}) {
            row("hbss_numberprefix", "numberprefix", "PT", "type", type, "teamtype", ref("hbss_teamtype", 1010L),
                "orgtype", ref("hbss_orgtype", 1020L));
        }
    }

    /**
     * A team (hbos_projteambase id) under the parent (or a root when null), with its structure row
     * and their effective history versions, its org team and its enabled main role (id + 4000,
     * reporting to the parent's main role), as the host holds them.
     */
    public static void team(long id, String number, Long parent, String structLongNumber, int index) {
        DynamicObject parentRef = parent == null ? null
            : named("hbos_projteambase", parent, new HRBaseServiceHelper("hbos_projteambase").queryOne(parent).getString("name"));
        String structNumber = structLongNumber.substring(structLongNumber.lastIndexOf('!') + 1);
        row("hbos_projteambase", "id", id, "number", number, "name", number + " name", "parent", parentRef, "startdate", START,
            "enable", "1", "structnumber", structNumber, "index", index);
        row("hbos_projteamstruct", "id", id + 1000, "projteam", ref("hbos_projteambase", id), "parent", parentRef,
            "structlongnumber", structLongNumber);
        row("hbos_projteamstructhis", "id", id + 2000, "bo", id, "projteam", ref("hbos_projteambase", id), "parent", parentRef,
            "structlongnumber", structLongNumber, "datastatus", "1", "iscurrentversion", true, "islastversion", true, "bsed", START,
            "bsled", END, "ce", 1L, "lme", 0L);
        row("hbos_projteamhis", "id", id + 3000, "bo", id, "projteam", ref("hbos_projteambase", id), "number", number, "name", number + " name", "parent", parentRef, "structnumber", structNumber,
            "index", index, "datastatus", "1", "iscurrentversion", true, "islastversion", true, "bsed", START, "bsled", END, "ce", 1L,
            "lme", 0L, "structlongnumberv", ref("hbos_projteamstructhis", id + 2000));
        row("hbss_orgteam", "id", id, "number", "PT_" + number, "name", number + " name", "startdate", START);
        role(id + 4000, id, true, parent == null ? null : parent + 4000);
    }

    /** An enabled role of the team: the main (duty) role or a cooperation role, with its work role (id + 5000). */
    public static DynamicObject role(long id, long team, boolean main, Long superRole) {
        DynamicObject role = row("haos_projectroles", "id", id, "number", "R" + id, "name", (main ? "PM " : "Member ") + team,
            "projteam", ref("hbos_projteambase", team), "rolestype", ref("hbss_roletype", main ? 1010L : 1020L), "isdutypers", main,
            "enable", "1", "startdate", START, "source", "1", "issyspreset", true,
            "superroles", superRole == null ? null : ref("haos_projectroles", superRole));
        row("hbos_workroles", "id", id + 5000, "number", "R" + id, "name", role.getString("name"), "enable", "1",
            "position", ref("hbss_dutyworkroles", id), "adminorg", ref("hbss_orgteam", team),
            "parentrole", superRole == null ? null : ref("hbos_workroles", superRole + 5000));
        return role;
    }

    /** A reference to a row of the entity as a loaded base data value: its id and name. */
    public static DynamicObject named(String entity, long id, String name) {
        DynamicObject ref = ref(entity, id);
        ref.set("name", name);
        return ref;
    }

    /** A new team under the parent (or a root when null), as the host hands it to the project-team history (type 1020). */
    public static HistoryObjectInfoMdoel newTeam(long id, String number, Long parent) {
        DynamicObject team = new DynamicObject(MemoryStore.type("hbos_projteambase"));
        team.set("projteam", id);
        team.set("number", number);
        team.set("name", number + " name");
        team.set("index", 4);
        team.set("startdate", new Date());
        team.set("establishmentdate", new Date());
        team.set("parent", parent == null ? null : named("hbos_projteambase", parent, "parent name"));
        return new HistoryObjectInfoMdoel("hbos_projteamchgevent", 9000L + id, 0L, "1", team, "startdate");
    }

    /** The rows of the entity that meet the filter, in id order. */
    public static DynamicObject[] rows(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[] {new QFilter(field, "=", value)}, "id");
    }
}
