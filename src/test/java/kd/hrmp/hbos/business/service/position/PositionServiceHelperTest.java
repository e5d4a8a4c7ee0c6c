/*
 * Calls each position-history operation of the helper and checks the position rows, history
 * versions, change records and operation events it leaves. Every test starts from an org tree that
 * supplies DEPT1 and DEPT2. Each operation takes unsaved position objects built by edited plus an
 * operation type string. Within a test the calls are chained, so each step sees the versions the
 * earlier steps wrote. The file also covers turning due pending versions effective, the date-bound
 * lookups, and sub-position and ring checks over parent links.
 */
package kd.hrmp.hbos.business.service.position;

import static kd.hrmp.hbos.business.HostFixture.DEPT1;
import static kd.hrmp.hbos.business.HostFixture.DEPT2;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.OrgMoveFixture.count;
import static kd.hrmp.hbos.business.OrgMoveFixture.inDays;
import static kd.hrmp.hbos.business.OrgMoveFixture.one;
import static kd.hrmp.hbos.business.OrgMoveFixture.position;
import static kd.hrmp.hbos.business.OrgMoveFixture.today;
import static kd.hrmp.hbos.business.OrgMoveFixture.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/** PO1-PO4: position history for each operation, its scheduled effect, the lookups and the hierarchy. */
class PositionServiceHelperTest {

    /**
     * A single page model is passed to every helper call in the class. It is obtained the same way
     * the move service test gets its model.
     */
    private final PositionPageInfoModel model = PositionModelService.getPositionPageInfo();

    @BeforeEach
    void setUp() {
        HostFixture.orgTree();
    }

    /** A position as a host plug-in hands it over (not stored). */
    private static DynamicObject edited(long id, String name, long org, Date effdt) {
        // Starting from an empty object of the position entity gives every field of the entity.
        // Nothing is saved here; the helper call under test does the writing.
        DynamicObject position = new HRBaseServiceHelper("hbos_position").generateEmptyDynamicObject();
        position.set("id", id);
        position.set("number", "P" + id);
        position.set("name", name);
        position.set("adminorg", ref("hbos_adminorg", org));
        position.set("enable", "1");
        position.set("effdt", effdt);
        return position;
    }

    private static DynamicObject stored(long id) {
        return new HRBaseServiceHelper("hbos_position").queryOne(id);
    }

    private static DynamicObject[] versions(long bo) {
        return where("hbos_positionhis", "bo", bo);
    }

    /**
     * The tests read the last element returned as the newest change record of the position.
     */
    private static DynamicObject lastRecord(long position) {
        DynamicObject[] records = where("hbos_positionchangered", "position", position);
        return records[records.length - 1];
    }

    @Test
    void eachOperationWritesItsVersionsAndRecords() {
        // 2001 starts today, so it is stored at once with a version of datastatus "1". 2002 starts
        // in five days, so it gets only a version with datastatus "0", no position row, and an
        // operation event with status "0".
        PositionServiceHelper.savePositionHis(Arrays.asList(edited(2001L, "A", DEPT1, today()), edited(2002L, "B", DEPT1, inDays(5))), "2", model);
        assertEquals("A", stored(2001L).getString("name"));
        assertEquals("1", one("hbos_positionhis", "bo", 2001L).getString("datastatus"));
        assertNull(stored(2002L));
        DynamicObject pending = one("hbos_positionhis", "bo", 2002L);
        assertEquals("0", pending.getString("datastatus"));
        assertEquals("0", new HRBaseServiceHelper("hbos_positionopevent").queryOne(pending.getLong("ce")).getString("status"));
        assertEquals("0", lastRecord(2002L).getString("datastatus"));
        // Two duty work role rows exist after the save, matching the two positions saved.
        assertEquals(2, count("hbss_dutyworkroles"));

        // same org: a new version of the line; another org: a new line
        PositionServiceHelper.changePositionHis(new DynamicObject[] {edited(2001L, "A2", DEPT1, today())}, "5", model);
        DynamicObject[] lines = versions(2001L);
        assertEquals(2, lines.length);
        // The old version's lme holds the new version's ce, linking the two versions through the
        // event.
        assertEquals(lines[1].getLong("ce"), lines[0].getLong("lme"));
        assertFalse(lines[0].getBoolean("iscurrentversion"));
        assertFalse(lines[1].getBoolean("isnewbo"));
        assertEquals("A2", stored(2001L).getString("name"));
        // The same change moved to DEPT2 makes the third version start a new line, so isnewbo is
        // true on index 2.
        PositionServiceHelper.changePositionHis(new DynamicObject[] {edited(2001L, "A3", DEPT2, today())}, "5", model);
        assertTrue(versions(2001L)[2].getBoolean("isnewbo"));
        assertEquals(DEPT2, stored(2001L).getLong("adminorg"));
        assertEquals("5", lastRecord(2001L).getString("operatetype"));

        // disable and enable take effect today whatever date they carry
        DynamicObject disabled = edited(2001L, "A3", DEPT2, inDays(3));
        disabled.set("enable", "0");
        PositionServiceHelper.disablePositionHis(new DynamicObject[] {disabled}, "7", model);
        assertEquals("0", stored(2001L).getString("enable"));
        assertEquals(today(), stored(2001L).getDate("effdt"));
        assertEquals("7", lastRecord(2001L).getString("operatetype"));
        PositionServiceHelper.enablePositionHis(new DynamicObject[] {edited(2001L, "A3", DEPT2, inDays(3))}, "6", model);
        assertEquals("1", stored(2001L).getString("enable"));
        assertEquals("6", lastRecord(2001L).getString("operatetype"));

        // an update of a pending position adds a pending version, one of an effective one corrects it in place
        PositionServiceHelper.updatePositionHis(Arrays.asList(edited(2002L, "B2", DEPT1, inDays(5)), edited(2001L, "A4", DEPT2, today())), "3", model);
        assertEquals("B2", versions(2002L)[1].getString("name"));
        assertEquals("0", versions(2002L)[1].getString("datastatus"));
        // By this point 2001 has five versions, and the last one (index 4) holds the name "A4".
        assertEquals(5, versions(2001L).length);
        assertEquals("A4", versions(2001L)[4].getString("name"));
        assertEquals("A4", stored(2001L).getString("name"));
    }

    @Test
    void reviseStartsTheHistoryAnewAndDeleteRemovesIt() {
        PositionServiceHelper.savePositionHis(Collections.singletonList(edited(2002L, "B", DEPT1, inDays(5))), "2", model);
        // The event of 2002's first pending version is kept, so the revise can be checked against
        // it afterwards.
        long firstEvent = one("hbos_positionhis", "bo", 2002L).getLong("ce");

        // The revise carries an earlier start date (four days rather than five) for the
        // still-pending position 2002.
        PositionServiceHelper.saveRevisePosition(new DynamicObject[] {edited(2002L, "B2", DEPT1, inDays(4))}, "5", model);

        DynamicObject[] lines = versions(2002L);
        assertEquals(2, lines.length);
        // The revise marks the old version "-2" and adds a new pending version that starts a new
        // line. The old event's operatetype becomes "3", and two waiting events are found for
        // 2002.
        assertEquals("-2", lines[0].getString("datastatus"));
        assertEquals("0", lines[1].getString("datastatus"));
        assertTrue(lines[1].getBoolean("isnewbo"));
        assertEquals("3", new HRBaseServiceHelper("hbos_positionopevent").queryOne(firstEvent).getString("operatetype"));
        assertEquals(2, PositionServiceHelper.queryWaitEffectEventBySourceBo(Collections.singletonList(2002L), model).length);

        PositionServiceHelper.deletePositionHis(Collections.singletonList(2002L), model);
        // Deleting by position id removes every history version of 2002.
        assertEquals(0, versions(2002L).length);
    }

    @Test
    void scheduledEffectTurnsDuePendingVersionsEffective() {
        PositionServiceHelper.savePositionHis(Collections.singletonList(edited(2003L, "C", DEPT1, inDays(2))), "2", model);
        // A start two days out is not yet due, so this run leaves datastatus at "0".
        PositionServiceHelper.effectPosition(model);
        assertEquals("0", one("hbos_positionhis", "bo", 2003L).getString("datastatus"));

        DynamicObject pending = one("hbos_positionhis", "bo", 2003L);
        // Moving bsed to today and storing the version makes it due on the next run, which sets
        // "1" and writes the name to the position row.
        pending.set("bsed", today());
        new HRBaseServiceHelper("hbos_positionhis").updateOne(pending);
        PositionServiceHelper.effectPosition(model);

        assertEquals("1", one("hbos_positionhis", "bo", 2003L).getString("datastatus"));
        assertEquals("C", stored(2003L).getString("name"));
    }

    @Test
    void lookupsReadVersionsRecordsAndPositions() throws Exception {
        DynamicObject first = edited(2001L, "A", DEPT1, today());
        // The first save gets yesterday as modifytime and the change gets now. This fixes an order
        // between the two versions.
        first.set("modifytime", inDays(-1));
        PositionServiceHelper.savePositionHis(Collections.singletonList(first), "2", model);
        DynamicObject later = edited(2001L, "A2", DEPT1, inDays(3));
        later.set("modifytime", new Date());
        PositionServiceHelper.changePositionHis(new DynamicObject[] {later}, "5", model);
        DynamicObject[] lines = versions(2001L);

        // With the model, the query at now gives "A" and the query at three days ahead gives null.
        // The overload without the model gives "A2" for that same date.
        assertEquals("A", PositionServiceHelper.queryPositionHisByEffectTime(new Date(), 2001L, model).getString("name"));
        assertNull(PositionServiceHelper.queryPositionHisByEffectTime(inDays(3), 2001L, model));
        assertEquals("A2", PositionServiceHelper.queryPositionHisByEffectTime(inDays(3), 2001L).getString("name"));
        assertEquals("A2", PositionServiceHelper.getPositionHisById("hbos_positionhis", "id,name", lines[1].getLong("id")).getString("name"));
        // With a bound one day ahead both versions return, "A2" first. With today as the bound
        // only one returns.
        DynamicObject[] newestFirst = PositionServiceHelper.getPositionHis("hbos_positionhis", 2001L, "id,name", inDays(1));
        assertEquals("A2", newestFirst[0].getString("name"));
        assertEquals(2, newestFirst.length);
        assertEquals(1, PositionServiceHelper.getPositionHis("hbos_positionhis", 2001L, "id,name", today()).length);
        DynamicObject[] records = PositionServiceHelper.getPositionRecord("hbos_positionchangered", 2001L, "id", inDays(1));
        assertEquals(2, records.length);
        // A bound of yesterday returns no change records for 2001.
        assertEquals(0, PositionServiceHelper.getPositionRecord("hbos_positionchangered", 2001L, "id", inDays(-1)).length);
        assertEquals(2001L, PositionServiceHelper.getPositionRecordById("hbos_positionchangered", "position", records[0].getLong("id")).getLong("position"));
        assertEquals("A", PositionServiceHelper.queryPositionsById(Collections.singletonList(2001L))[0].getString("name"));
        assertEquals(lines[1].getLong("id"),
            PositionServiceHelper.queryLastVersionPosition(new DynamicObject[] {first}, model).get(2001L).getLong("id"));
        assertEquals("5", PositionServiceHelper.queryWaitEffectEventBySourceBo(Collections.singletonList(2001L), model)[0].getString("operatetype"));
    }

    @Test
    void hierarchyFindsSubPositionsAndRings() {
        // The tree is 2001 → 2002 → 2003, with 2001 → 2004 beside it.
        position(2001L, DEPT1, "1");
        position(2002L, DEPT1, "1", "parent", ref("hbos_position", 2001L));
        position(2003L, DEPT1, "1", "parent", ref("hbos_position", 2002L));
        position(2004L, DEPT1, "1", "parent", ref("hbos_position", 2001L));

        // Starting from 2001 at depth 0, the set collects children and grandchildren: 2002, 2004
        // and, through 2002, 2003.
        Set<DynamicObject> subs = PositionServiceHelper.getSubPositionsById(new HashSet<>(), Collections.singletonList(2001L), 0);
        assertEquals(new HashSet<>(Arrays.asList(2002L, 2003L, 2004L)), subs.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()));
        // Each superior maps to all positions beneath it, not just its direct children.
        Map<Long, Set<Long>> sup2Subs = PositionServiceHelper.getSup2Subs(Arrays.asList(where("hbos_position", "enable", "1")));
        assertEquals(new HashSet<>(Arrays.asList(2002L, 2003L, 2004L)), sup2Subs.get(2001L));
        assertEquals(Collections.singleton(2003L), sup2Subs.get(2002L));
        // A leaf such as 2004 still has an entry, holding an empty set.
        assertTrue(sup2Subs.get(2004L).isEmpty());

        // 5 and 6 point at each other, forming a loop, while 7 has parent 0.
        Map<Long, Long> parents = new HashMap<>();
        parents.put(5L, 6L);
        parents.put(6L, 5L);
        parents.put(7L, 0L);
        // Linking 5 and 6 closes the loop, so it is a ring. Linking 5 and 7 does not close one.
        assertTrue(PositionServiceHelper.isRing(parents, 5L, 6L, 0));
        assertFalse(PositionServiceHelper.isRing(parents, 5L, 7L, 0));
    }
}
