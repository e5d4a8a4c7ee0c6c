/*
 * Exercises the reporting-relation history helper against the in-memory store. A save writes a
 * history version and an operation event, and when the version takes effect at once it also writes
 * the live relation row. A later disable call adds a second version that takes over as current.
 * Versions dated in the future stay pending until effectReportRel runs on or after their start
 * date, and saveRelaitionRed writes one operation record per relation. Each test starts from an
 * emptied store, so ids 7, 8, 9 and 10 never collide between tests.
 */
package kd.hrmp.hbos.business.service.reportrelation;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** RR1-RR3: reporting-relation history writes, their scheduled effect and the operation records. */
class ReportRelationServiceHelperTest {

    /**
     * Fully qualified class name that every helper call receives as its time-sequence attach
     * service; the tests only pass it as a string.
     */
    private static final String HANDLER = "kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService";

    /**
     * One day in milliseconds (24 * 3600 * 1000 = 86,400,000), used to move dates two days ahead
     * or one day back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeEach
    void setUp() {
        // Emptying the shared in-memory store before each test keeps one test's rows out of the
        // next test's queries.
        MemoryStore.clear();
    }

    /**
     * Builds an unsaved, enabled relation row with role 11, parent 12 and the given enable date;
     * callers change the parent or the date to make a new version differ.
     */
    private static DynamicObject relation(long id, Date enableDate) {
        DynamicObject relation = new HRBaseServiceHelper("hbos_reportingrelation").generateEmptyDynamicObject();
        relation.set("id", id);
        relation.set("role", ref("hbos_workroles", 11L));
        relation.set("parent", ref("hbos_workroles", 12L));
        relation.set("enable", "1");
        relation.set("enabledate", enableDate);
        return relation;
    }

    private static DynamicObject[] versions(long bo) {
        // Loads every history version of one relation ordered by vid, so index 0 is the earliest
        // and the last index the newest.
        return new HRBaseServiceHelper("hbos_reportrelhis").query("", new QFilter[] {new QFilter("bo", "=", bo)}, "vid");
    }

    @Test
    void saveWritesAnEffectiveVersionAndTheRelation() {
        // A relation enabled today takes effect at once, so its version is written with status 1
        // and the live relation is saved with parent 12.
        ReportRelationServiceHelper.saveReportRelHis(Collections.singletonList(relation(7L, new Date())), "1",
            "hbos_reportrelopevent", "hbos_reportrelhis", HANDLER, "hbos");
        DynamicObject[] versions = versions(7L);
        assertEquals(1, versions.length);
        assertEquals("1", versions[0].getString("datastatus"));
        assertEquals(12L, new HRBaseServiceHelper("hbos_reportingrelation").queryOne(7L).getLong("parent.id"));
        // The version's ce field points at the operation event, which records the relation id as
        // its source.
        DynamicObject event = new HRBaseServiceHelper("hbos_reportrelopevent").queryOne(versions[0].getLong("ce"));
        assertEquals("1", event.getString("status"));
        assertEquals(7L, event.getLong("sourcebo"));

        DynamicObject changed = relation(7L, new Date());
        changed.set("parent", ref("hbos_workroles", 13L));
        // The parent changes to 13. The older version stops being current, and its lme takes the
        // new version's event id, which chains the two versions.
        ReportRelationServiceHelper.disableReportRelHis(new DynamicObject[] {changed}, "3", "hbos_reportrelopevent", "hbos_reportrelhis", HANDLER, "hbos");
        versions = versions(7L);
        assertEquals(2, versions.length);
        assertTrue(versions[1].getBoolean("iscurrentversion") && !versions[0].getBoolean("iscurrentversion"));
        assertEquals(versions[1].getLong("ce"), versions[0].getLong("lme"));
        assertEquals(13L, new HRBaseServiceHelper("hbos_reportingrelation").queryOne(7L).getLong("parent.id"));
    }

    @Test
    void pendingVersionIsEffectedWhenItsDayComes() {
        // The enable date is two days ahead, so the save must leave the version pending (status 0)
        // and must not write the live relation yet.
        ReportRelationServiceHelper.saveReportRelHis(Collections.singletonList(relation(8L, new Date(System.currentTimeMillis() + 2 * DAY))), "1",
            "hbos_reportrelopevent", "hbos_reportrelhis", HANDLER, "hbos");
        DynamicObject pending = versions(8L)[0];
        assertEquals("0", pending.getString("datastatus"));
        assertEquals(null, new HRBaseServiceHelper("hbos_reportingrelation").queryOne(8L));

        // Running the effect job before the start date changes nothing. The date is then moved one
        // day into the past, so the second run takes the version into effect and writes the
        // relation.
        ReportRelationServiceHelper.effectReportRel("hbos_reportrelhis", HANDLER);
        assertEquals("0", versions(8L)[0].getString("datastatus"));
        pending.set("bsed", new Date(System.currentTimeMillis() - DAY));
        new HRBaseServiceHelper("hbos_reportrelhis").updateOne(pending);
        ReportRelationServiceHelper.effectReportRel("hbos_reportrelhis", HANDLER);
        assertEquals("1", versions(8L)[0].getString("datastatus"));
        assertEquals(12L, new HRBaseServiceHelper("hbos_reportingrelation").queryOne(8L).getLong("parent.id"));
    }

    @Test
    void operationRecordsKeepTheRelationAndItsStatus() {
        HRBaseServiceHelper relations = new HRBaseServiceHelper("hbos_reportingrelation");
        relations.saveOne(relation(9L, new Date()));
        relations.saveOne(relation(10L, new Date(System.currentTimeMillis() + DAY)));
        // Relation 9 is enabled today and relation 10 tomorrow. Records sorted by relation put 9
        // at index 0 with status 1 and 10 at index 1 with status 0, and each record copies operate
        // type 2 and role 11.
        ReportRelationServiceHelper.saveRelaitionRed("2", relations.query(new QFilter[] {new QFilter("id", "in", new Long[] {9L, 10L})}),
            "hbos_reportingrelation");
        DynamicObject[] records = new HRBaseServiceHelper("hbos_reportrelred").query("", new QFilter[0], "relation");
        assertEquals(2, records.length);
        assertEquals("1", records[0].getString("datastatus"));
        assertEquals("0", records[1].getString("datastatus"));
        assertEquals("2", records[1].getString("operatetype"));
        assertEquals(11L, records[1].getLong("role.id"));
    }
}
