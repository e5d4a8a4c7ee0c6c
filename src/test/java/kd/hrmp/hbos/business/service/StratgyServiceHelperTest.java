/*
 * Tests two kinds of management strategy over the org tree that orgTree builds: default
 * strategies, and employee strategies made of a header and its entries. Each save is expected to
 * leave a history row with the same id, so the tests check the live row and its copy; deleting
 * removes the live row and disables the copy. defStratgy and empStratgy save rows the way the app
 * does, and the change helpers then replace strategies along chains of orgs whose inheritedorg
 * points at a parent. The last test follows the lookup of the HR business unit through its
 * fallbacks.
 */
package kd.hrmp.hbos.business.service;

import static kd.hrmp.hbos.business.HostFixture.COMPANY;
import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.GROUP;
import static kd.hrmp.hbos.business.HostFixture.orgTree;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** ST1-ST3: default and employee management strategies and the HR business unit of an org. */
class StratgyServiceHelperTest {

    /**
     * Thirty days before the class loads: 86,400,000 ms a day times 30 is 2,592,000,000 ms, kept
     * in long arithmetic by the L suffix. Dates start here so that effecting a strategy visibly
     * moves them later.
     */
    private static final long OLD_DAY = System.currentTimeMillis() - 86400000L * 30;

    @BeforeEach
    void setUp() {
        orgTree();
    }

    /** A default strategy saved as the org import saves it. */
    private static DynamicObject defStratgy(long org, long inherited, long source, long hrbu) {
        // adminorg, inheritedorg, sourceorg and hrbu all get org references; the save assigns the
        // id that callers read back.
        DynamicObject stratgy = new HRBaseServiceHelper("haos_defmanagestratgy").generateEmptyDynamicObject();
        stratgy.set("adminorg", ref("hbos_adminorg", org));
        stratgy.set("inheritedorg", ref("hbos_adminorg", inherited));
        stratgy.set("sourceorg", ref("hbos_adminorg", source));
        stratgy.set("hrbu", ref("hbos_adminorg", hrbu));
        stratgy.set("stratgytype", "0");
        stratgy.set("enable", "1");
        stratgy.set("effdt", new Date(OLD_DAY));
        StratgyServiceHelper.saveDefManageRelStratgy(stratgy);
        return stratgy;
    }

    /**
     * Returns null once the row is gone, which is how the tests prove a delete.
     */
    private static DynamicObject find(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    /**
     * All rows whose field equals the value, ordered by id; callers that take [0] rely on at least
     * one match.
     */
    private static DynamicObject[] live(String entity, String field, long value) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[] {new QFilter(field, "=", value)}, "id");
    }

    @Test
    void defaultStrategiesAreSavedEffectedAndDisabledWithTheirHistory() {
        // COMPANY inherits from GROUP; its history copy shares the id and keeps hrbu GROUP.
        DynamicObject stratgy = defStratgy(COMPANY, GROUP, GROUP, GROUP);
        assertEquals(GROUP, find("haos_defmanagestratgy_his", stratgy.getLong("id")).getLong("hrbu.id"));
        DynamicObjectCollection stratgys = new DynamicObjectCollection();
        // A strategy with only adminorg and enable set still saves through the batch call, which
        // writes the id back into the collection's element.
        stratgys.add(new HRBaseServiceHelper("haos_defmanagestratgy").generateEmptyDynamicObject());
        stratgys.get(0).set("adminorg", ref("hbos_adminorg", DEPT1));
        stratgys.get(0).set("enable", "1");
        StratgyServiceHelper.saveDefManageRelStratgys(stratgys);
        long second = stratgys.get(0).getLong("id");
        assertEquals(DEPT1, find("haos_defmanagestratgy_his", second).getLong("adminorg.id"));

        // Effecting the two orgs moves COMPANY's effdt past OLD_DAY on both the live row and its
        // history.
        StratgyServiceHelper.setDefManageRelStratgysEffected(Arrays.asList(COMPANY, DEPT1));
        assertTrue(find("haos_defmanagestratgy", stratgy.getLong("id")).getDate("effdt").getTime() > OLD_DAY);
        assertTrue(find("haos_defmanagestratgy_his", stratgy.getLong("id")).getDate("effdt").getTime() > OLD_DAY);
        assertEquals(COMPANY, StratgyServiceHelper.getDefManageRelStratgyByOrg(COMPANY).getLong("adminorg.id"));

        // The single and the batch disable end the same way, checked per id below: live row gone,
        // history enable "0" with leffdt set.
        StratgyServiceHelper.disableDefManageRelStratgy(find("haos_defmanagestratgy", stratgy.getLong("id")));
        StratgyServiceHelper.disableDefManageRelStratgys(new DynamicObject[] {find("haos_defmanagestratgy", second)});
        for (long id : new long[] {stratgy.getLong("id"), second}) {
            assertNull(find("haos_defmanagestratgy", id));
            assertEquals("0", find("haos_defmanagestratgy_his", id).getString("enable"));
            assertNotNull(find("haos_defmanagestratgy_his", id).getDate("leffdt"));
        }
    }

    @Test
    void defaultStrategyChangeReplacesTheStrategiesTakenFromTheOrg() {
        // COMPANY is its own source; DEPT1 inherits from COMPANY and takes COMPANY as source;
        // DEPT2 inherits from COMPANY but takes GROUP as source.
        DynamicObject source = defStratgy(COMPANY, GROUP, COMPANY, COMPANY);
        DynamicObject child = defStratgy(DEPT1, COMPANY, COMPANY, COMPANY);
        defStratgy(DEPT2, COMPANY, GROUP, GROUP);
        DynamicObject changed = new HRBaseServiceHelper("haos_defmanagestratgy").generateEmptyDynamicObject();
        changed.set("hrbu", ref("hbos_adminorg", GROUP));
        changed.set("sourceorg", ref("hbos_adminorg", GROUP));
        // Only hrbu and sourceorg of the change are set, both to GROUP.
        StratgyChangeServiceHelper.defStratgyChange(source, changed);
        // DEPT1's row, taken from COMPANY, is deleted and its history disabled, then replaced by a
        // new row carrying the changed hrbu and source while still inheriting from COMPANY.
        assertNull(find("haos_defmanagestratgy", child.getLong("id")));
        assertEquals("0", find("haos_defmanagestratgy_his", child.getLong("id")).getString("enable"));
        DynamicObject replaced = live("haos_defmanagestratgy", "adminorg", DEPT1)[0];
        assertEquals(GROUP, replaced.getLong("hrbu"));
        assertEquals(GROUP, replaced.getLong("sourceorg"));
        assertEquals("1", replaced.getString("enable"));
        assertEquals(COMPANY, replaced.getLong("inheritedorg.id"));
        // The replacement has exactly one history row of its own.
        assertEquals(1, live("haos_defmanagestratgy_his", "id", replaced.getLong("id")).length);

        // an org that is not its own source passes the change down its inheriting descendants
        long parent = DEPT2;
        // Index equals level, so ids[1] to ids[28] belong to orgs 2001 to 2028 and slot 0 stays
        // unused; 2001 inherits from DEPT2 and each later org from the one before, all with source
        // GROUP.
        long[] ids = new long[29];
        for (int level = 1; level <= 28; level++) {
            ids[level] = defStratgy(2000L + level, parent, GROUP, GROUP).getLong("id");
            parent = 2000L + level;
        }
        // DEPT2's source is GROUP, not itself, yet the change goes down its chain: 2001's live row
        // still inherits from DEPT2, org 2027's original row is gone, and org 2028 keeps its
        // original id.
        StratgyChangeServiceHelper.defStratgyChange(live("haos_defmanagestratgy", "adminorg", DEPT2)[0], changed);
        assertEquals(DEPT2, live("haos_defmanagestratgy", "adminorg", 2001L)[0].getLong("inheritedorg.id"));
        assertNull(find("haos_defmanagestratgy", ids[27]));
        assertEquals(ids[28], live("haos_defmanagestratgy", "adminorg", 2028L)[0].getLong("id"));

        // an org whose strategy inherits from itself is replaced once, with its heir
        defStratgy(3002L, 3001L, GROUP, GROUP);
        // 3001 inherits from itself and 3002 from 3001; after the change each org holds exactly
        // one live row, so the self-reference yields neither a loop nor duplicate rows.
        StratgyChangeServiceHelper.defStratgyChange(defStratgy(3001L, 3001L, GROUP, GROUP), changed);
        assertEquals(1, live("haos_defmanagestratgy", "adminorg", 3001L).length);
        assertEquals(1, live("haos_defmanagestratgy", "adminorg", 3002L).length);
    }

    /** An employee strategy with one entry, each saved with its history copy as the app saves them. */
    private static DynamicObject empStratgy(long org, long inherited, long source, long field, long hrbu) {
        // The header is saved before the entry because the entry stores the header's id as a plain
        // long in empstratgy, and that id exists only after saveEmpStratgys.
        DynamicObjectCollection headers = new DynamicObjectCollection();
        DynamicObject header = new HRBaseServiceHelper("haos_empmanagestratgy_rp").generateEmptyDynamicObject();
        header.set("org", ref("hbos_adminorg", org));
        header.set("inheritedorg", ref("hbos_adminorg", inherited));
        header.set("sourceorg", ref("hbos_adminorg", source));
        header.set("stratgytype", "1");
        header.set("enable", "1");
        headers.add(header);
        StratgyServiceHelper.saveEmpStratgys(headers);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        DynamicObject entry = new HRBaseServiceHelper("haos_empstratgyentry").generateEmptyDynamicObject();
        entry.set("empstratgy", header.getLong("id"));
        entry.set("adminorg", ref("hbos_adminorg", org));
        entry.set("bussinessfield", ref("hbss_bussinessfield", field));
        entry.set("hrbu", ref("hbos_adminorg", hrbu));
        entry.set("enable", "1");
        entry.set("stratgyentrytype", "1");
        // createtime is old, like the effdt of the default strategies.
        entry.set("createtime", new Date(OLD_DAY));
        entries.add(entry);
        StratgyServiceHelper.saveEmpStratgyEntrys(entries);
        // Only the header is returned; callers reach the entry through getEmpStratgyEntry.
        return header;
    }

    @Test
    void parentChangeRebuildsTheEmployeeStrategiesOfTheOrgAndItsHeirs() {
        // GROUP and DEPT2 are their own source; DEPT1 inherits from COMPANY with source GROUP and
        // hrbu COMPANY; 3001 inherits from DEPT1.
        empStratgy(GROUP, GROUP, GROUP, 7L, GROUP);
        empStratgy(DEPT2, DEPT2, DEPT2, 7L, DEPT2);
        DynamicObject org = empStratgy(DEPT1, COMPANY, GROUP, 7L, COMPANY);
        DynamicObject heir = empStratgy(3001L, DEPT1, GROUP, 7L, DEPT1);
        long oldEntry = StratgyServiceHelper.getEmpStratgyEntry(org.getLong("id"))[0].getLong("id");

        // The arguments are old parent COMPANY, new parent DEPT2 and org DEPT1. The old header is
        // deleted and its history and its entry's history are disabled; the new header inherits
        // from DEPT2 and, DEPT2 being its own source, takes DEPT2 as source, while its new entry
        // keeps hrbu COMPANY.
        StratgyChangeServiceHelper.empStratgyChangeByParentChange(COMPANY, DEPT2, DEPT1);
        assertNull(StratgyServiceHelper.getEmpStratgyById(org.getLong("id")));
        assertEquals("0", find("haos_empmanagestratgy_his", org.getLong("id")).getString("enable"));
        assertEquals("0", find("haos_empstratgyentry_his", oldEntry).getString("enable"));
        DynamicObject moved = StratgyServiceHelper.getEmpStratgyByOrgId(DEPT1);
        assertEquals(DEPT2, moved.getLong("inheritedorg.id"));
        assertEquals(DEPT2, moved.getLong("sourceorg.id"));
        DynamicObject[] entries = StratgyServiceHelper.getEmpStratgyEntry(moved.getLong("id"));
        assertEquals(COMPANY, entries[0].getLong("hrbu.id"));
        assertNotEquals(oldEntry, entries[0].getLong("id"));
        // The heir 3001 is rebuilt too: a new header still inheriting from DEPT1 with one entry,
        // and the old header gone.
        DynamicObject heirMoved = StratgyServiceHelper.getEmpStratgyByOrgId(3001L);
        assertEquals(DEPT1, heirMoved.getLong("inheritedorg.id"));
        assertEquals(1, StratgyServiceHelper.getAllEmpStratgyEntry(heirMoved.getLong("id")).length);
        assertNull(StratgyServiceHelper.getEmpStratgyById(heir.getLong("id")));

        // no change: the same parent, or a strategy that is not inherited from the old parent
        StratgyChangeServiceHelper.empStratgyChangeByParentChange(DEPT2, DEPT2, DEPT1);
        // DEPT1 now inherits from DEPT2, so GROUP as old parent matches nothing, and the header id
        // left by the rebuild stays.
        StratgyChangeServiceHelper.empStratgyChangeByParentChange(GROUP, COMPANY, DEPT1);
        assertEquals(moved.getLong("id"), StratgyServiceHelper.getEmpStratgyByOrgId(DEPT1).getLong("id"));
    }

    @Test
    void employeeStrategyEntriesAreUpdatedDeletedAndLookedUp() {
        // Two business fields, the second disabled; getBussinessFields is expected to return just
        // one of them.
        row("hbss_bussinessfield", "id", 7L, "number", "F7", "name", "Field", "enable", "1");
        row("hbss_bussinessfield", "id", 8L, "number", "F8", "name", "Off", "enable", "0");
        DynamicObject header = empStratgy(DEPT1, COMPANY, COMPANY, 7L, COMPANY);
        // The entry of type "1" that empStratgy created; its hrbu is changed and written back.
        DynamicObject entry = StratgyServiceHelper.getEmpStratgyEntryByEntryType(header.getLong("id"), "1")[0];
        entry.set("hrbu", ref("hbos_adminorg", DEPT1));
        DynamicObjectCollection updates = new DynamicObjectCollection();
        updates.add(entry);
        // The update also reaches the history copy, as the two checks after it show.
        StratgyServiceHelper.updateEmpStratgyEntrys(updates);
        assertEquals(DEPT1, find("haos_empstratgyentry", entry.getLong("id")).getLong("hrbu.id"));
        assertEquals(DEPT1, find("haos_empstratgyentry_his", entry.getLong("id")).getLong("hrbu.id"));
        assertEquals(1, StratgyServiceHelper.getBussinessFields().size());

        // This delete keeps the history row and disables it; the call after it removes that
        // history row as well.
        StratgyServiceHelper.deleteStratgyEntryAndDisableHis(new Long[] {entry.getLong("id")});
        assertNull(find("haos_empstratgyentry", entry.getLong("id")));
        assertEquals("0", find("haos_empstratgyentry_his", entry.getLong("id")).getString("enable"));
        StratgyServiceHelper.deleteStratgyEntryAndHis(new Long[] {entry.getLong("id")});
        assertNull(find("haos_empstratgyentry_his", entry.getLong("id")));

        // Deleting the header disables its history and sets leffdt.
        StratgyServiceHelper.delStratgyAndDisableHis(header.getLong("id"));
        assertNull(find("haos_empmanagestratgy_rp", header.getLong("id")));
        DynamicObject his = find("haos_empmanagestratgy_his", header.getLong("id"));
        assertEquals("0", his.getString("enable"));
        assertNotNull(his.getDate("leffdt"));
    }

    @Test
    void hrBusinessUnitComesFromTheEntryTheSourceEntryOrTheDefaultStrategy() {
        // DEPT1 holds its own employee strategy for field 7 with hrbu DEPT1.
        empStratgy(DEPT1, COMPANY, COMPANY, 7L, DEPT1);
        // DEPT2's header is a raw row naming DEPT1 as source and has no entries.
        row("haos_empmanagestratgy_rp", "org", ref("hbos_adminorg", DEPT2), "sourceorg", ref("hbos_adminorg", DEPT1), "enable", "1");
        defStratgy(COMPANY, GROUP, GROUP, GROUP);

        // The asserted order: the org's own entry ("entry"), else the entry of its sourceorg's
        // strategy ("sourceentry", same id as DEPT1's result), else the org's default strategy
        // ("defstratgy", COMPANY's hrbu GROUP), else an empty map, as for GROUP, which has
        // neither.
        Map<String, Object> own = StratgyServiceHelper.getHRBUFromManageRelStratgy(DEPT1, 0L, 7L);
        assertEquals("entry", own.get("type"));
        assertEquals(DEPT1, ((DynamicObject) own.get("hrbu")).getLong("id"));
        Map<String, Object> fromSource = StratgyServiceHelper.getHRBUFromManageRelStratgy(DEPT2, 0L, 7L);
        assertEquals("sourceentry", fromSource.get("type"));
        assertEquals(own.get("id"), fromSource.get("id"));
        Map<String, Object> byDefault = StratgyServiceHelper.getHRBUFromManageRelStratgy(COMPANY, 0L, 7L);
        assertEquals("defstratgy", byDefault.get("type"));
        assertEquals(GROUP, ((DynamicObject) byDefault.get("hrbu")).getLong("id"));
        assertEquals(Collections.emptyMap(), StratgyServiceHelper.getHRBUFromManageRelStratgy(GROUP, 0L, 7L));
    }
}
