/*
 * Builds virtual-team test data in the shared in-memory store. base() clears the store and writes
 * role types, number prefixes and root team 900, with its structure, history and role rows.
 * newTeamChange builds the change bill that newTeam runs through the type-1030 history facade.
 * changeBill fills a bill from a stored team row. team, rows and current read back what was
 * written. Since team(parent) and changeBill load stored rows, base() has to run before them so
 * the root exists as a parent.
 */
package kd.hrmp.hbos.business;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.virtualteam.his.VirtualTeamEntityHistoryFacade;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * Shared virtual-team data: the page model, role types and number prefixes, a preset root team 900
 * ("ROOT", structure number S900) with its duty role 901 and work role 902, and new teams created
 * through the type-1030 history as a host page saves them.
 */
public final class VirtTeamFixture {

    public static final long ROOT = 900L;

    public static final long ROOT_DUTY = 901L;

    public static final long ROOT_WORK = 902L;

    private VirtTeamFixture() {
    }

    /**
     * Maps each virtual-team page key to its entity, with app id "hbos". newTeamChange and
     * changeBill take the change page and the change event page from this model, so a model with
     * other keys makes them build bills of other entities.
     */
    public static VirtTeamInfoModel model() {
        VirtTeamInfoModel model = new VirtTeamInfoModel();
        model.setVirtTeamBasePage("haos_virtteambase");
        model.setVirtualTeamPage("haos_virtualteam");
        model.setVirtTeamHisPage("haos_virtteamhis");
        model.setVirtTeamNonHisPage("haos_virtteamnonhis");
        model.setVirtTeamStructPage("haos_virtteamstruct");
        model.setVirtTeamCHGPage("haos_virtteamchg");
        model.setVirtTeamCHGEventPage("haos_virtteamchgevent");
        model.setAppId("hbos");
        return model;
    }

    /**
     * The 24L keeps the day arithmetic in long, so a large int offset cannot overflow. For
     * example, offset -100 moves the time back 100 × 86,400,000 ms before the value goes to dayOf;
     * base() uses that day as the root's start.
     */
    public static Date day(int offset) {
        return AbstractAttachService.dayOf(new Date(System.currentTimeMillis() + offset * 24L * 3600 * 1000));
    }

    /** Empties the store and writes the role types, number prefixes and the preset root team. */
    public static void base() {
        MemoryStore.clear();
        row("hbss_roletype", "id", 11L, "number", "1010_S");
        row("hbss_roletype", "id", 12L, "number", "1020_S");
        // Two prefixes, VT for org teams and VR for duty work roles, both tied to team type 1010
        // and org type 1030.
        for (String[] prefix : new String[][] {{"VT", "ORGTEAM"}, {"VR", "DUTYWORKROLES"}}) {
            row("hbss_numberprefix", "numberprefix", prefix[0], "type", prefix[1], "teamtype", ref("hbss_teamtype", 1010L),
                "orgtype", ref("hbss_orgtype", 1030L));
        }
        row("haos_virtteambase", "id", ROOT, "number", "ROOT", "name", "Root", "enable", "1", "structnumber", "S900",
            "index", "1", "startdate", day(-100), "issyspreset", "1");
        // Reloads the saved root so that the struct, history and role rows below hold the stored
        // row itself, not a reference carrying only the id.
        DynamicObject root = new HRBaseServiceHelper("haos_virtteambase").queryOne(ROOT);
        // The root's long number is its own structure number S900 alone, with sort code 001.
        row("haos_virtteamstruct", "virtteam", root, "structlongnumber", "S900", "sortcode", "001");
        row("haos_virtteamhis", "bo", ROOT, "virtteam", root, "number", "ROOT", "name", "Root", "enable", "1", "structnumber", "S900",
            "index", "1", "datastatus", "1", "iscurrentversion", true, "bsed", day(-100));
        row("haos_virtteamstructhis", "bo", ROOT, "virtteam", root, "structlongnumber", "S900", "datastatus", "1",
            "iscurrentversion", true, "bsed", day(-100));
        // Duty role 901 and work role 902 both carry number R0. The work role points to the root
        // through adminorg and to duty role 901 through position.
        row("haos_virtteamroles", "id", ROOT_DUTY, "number", "R0", "name", "Root leader", "enable", "1", "isdutypers", "1",
            "issyspreset", "1", "virtteamid", root);
        row("hbos_workroleslist", "id", ROOT_WORK, "number", "R0", "enable", "1", "adminorg", root,
            "position", ref("hbss_dutyworkroles", ROOT_DUTY));
    }

    /** A new team under the parent, saved through the type-1030 history as effective from the start day. */
    public static long newTeam(VirtTeamInfoModel model, String number, long parent, int index, Date start) {
        // Id 0 leaves the team id to the save, and the parent is passed as the loaded parent row.
        HistoryObjectInfoMdoel change = newTeamChange(model, 0L, number, team(parent), index, start);
        // The id returned is whatever the facade wrote into the bill's virtteam field during the
        // save.
        new VirtualTeamEntityHistoryFacade("1030", "virtteam", model).batchSaveAndEffectBoDataHis(Collections.singletonList(change));
        return change.getModifiedDynObj().getLong("virtteam");
    }

    /** A new team's change under the parent (a new id when 0), as a host page hands it to the type-1030 history. */
    public static HistoryObjectInfoMdoel newTeamChange(VirtTeamInfoModel model, long id, String number, DynamicObject parent, int index,
            Date start) {
        DynamicObject bill = new DynamicObject(MemoryStore.type(model.getVirtTeamCHGPage()));
        bill.set("virtteam", id);
        bill.set("number", number);
        bill.set("name", number + " name");
        bill.set("index", String.valueOf(index));
        bill.set("startdate", start);
        bill.set("belongadminorg", ref("hbos_adminorg", HostFixture.COMPANY));
        bill.set("parent", parent);
        // The event is an empty row of the change event page, and "startdate" names the bill field
        // that carries the effective date.
        return new HistoryObjectInfoMdoel(new DynamicObject(MemoryStore.type(model.getVirtTeamCHGEventPage())), bill, "startdate");
    }

    /** A change bill of the team filled from its current row, moved under the parent and renamed. */
    public static DynamicObject changeBill(VirtTeamInfoModel model, long teamId, long parent, String name, Date start) {
        DynamicObject bill = new DynamicObject(MemoryStore.type(model.getVirtTeamCHGPage()));
        // Copies every field of the team's current row except id, so the bill keeps the team's
        // other values but not its row id. The fields set below then overwrite the copied ones.
        team(teamId).getValues().forEach((field, value) -> {
            if (!"id".equals(field)) {
                bill.set(field, value);
            }
        });
        bill.set("virtteam", team(teamId));
        bill.set("parent", team(parent));
        bill.set("name", name);
        bill.set("startdate", start);
        // Change operation 5 is a bare reference; the description is built from the new name.
        bill.set("changeoper", ref("hbss_changeoper", 5L));
        bill.set("changedesc", "change " + name);
        return bill;
    }

    public static DynamicObject team(long id) {
        return new HRBaseServiceHelper("haos_virtteambase").queryOne(id);
    }

    public static DynamicObject[] rows(String entity, String field, Object value, String orderBy) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[] {new QFilter(field, "=", value)}, orderBy);
    }

    /**
     * Returns the history row of the business object that has datastatus "1" and is flagged as the
     * current version.
     */
    public static DynamicObject current(String hisEntity, long bo) {
        return new HRBaseServiceHelper(hisEntity).queryOne("", new QFilter[] {new QFilter("bo", "=", bo),
            new QFilter("datastatus", "=", "1"), new QFilter("iscurrentversion", "=", true)});
    }
}
