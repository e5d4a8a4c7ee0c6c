/*
 * Takes one role-to-position reporting relation, id 61, through VirtTeamRoleCptRelServiceHelper
 * against the in-memory store: save, update, disable, enable and delete. After each step the test
 * checks the live hbos_reportingrelation row, the hbos_reportrelhis versions of that id, or both.
 * Every step reuses the same relation object and id, so each one acts on what the step before it
 * stored, and the order matters.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** VT11: relations between virtual-team roles and positions, kept as reporting relations with history. */
class VirtTeamRoleCptRelServiceHelperTest {

    /**
     * Fully qualified class name that deleteRelations receives next to the history entity name;
     * the test only passes it on as a string.
     */
    private static final String HANDLER = "kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService";

    /**
     * Returns every hbos_reportrelhis row whose bo equals the given id, ordered by vid; the enable
     * check further down reads the last element as the newest version.
     */
    private static DynamicObject[] versions(long bo) {
        return new HRBaseServiceHelper("hbos_reportrelhis").query("", new QFilter[] {new QFilter("bo", "=", bo)}, "vid");
    }

    @Test
    void relationsAreSavedUpdatedDisabledEnabledAndDeleted() {
        // Empties the shared in-memory store so that rows left by other tests cannot add to the
        // versions counted for id 61.
        MemoryStore.clear();
        DynamicObject relation = new HRBaseServiceHelper("hbos_reportingrelation").generateEmptyDynamicObject();
        relation.set("id", 61L);
        relation.set("role", ref("haos_virtteamroles", 31L));
        relation.set("position", ref("hbos_position", 41L));
        relation.set("parent", ref("haos_virtteamroles", 32L));
        // The relation is saved with enable "2", and the check below expects the change event of
        // that save to carry operatetype "2".
        relation.set("enable", "2");
        relation.set("enabledate", day(0));
        VirtTeamRoleCptRelServiceHelper.saveRelations(new DynamicObject[] {relation});
        assertEquals(1, versions(61L).length);
        assertEquals(41L, new HRBaseServiceHelper("hbos_reportingrelation").queryOne(61L).getLong("position"));
        // The ce field of the first version holds the id of the hbos_reportrelopevent row written
        // for the save.
        DynamicObject event = new HRBaseServiceHelper("hbos_reportrelopevent").queryOne(versions(61L)[0].getLong("ce"));
        assertEquals("2", event.getString("operatetype"));

        // Only the parent role changes, from 32 to 33, and the same object with id 61 goes to
        // update.
        relation.set("parent", ref("haos_virtteamroles", 33L));
        VirtTeamRoleCptRelServiceHelper.updateRelations(new DynamicObject[] {relation});
        assertEquals(33L, new HRBaseServiceHelper("hbos_reportingrelation").queryOne(61L).getLong("parent"));

        // After disable, enable reads "0" and disabledate is expected to equal day(0), the date
        // that was also used as enabledate.
        VirtTeamRoleCptRelServiceHelper.disableRelations(Collections.singletonList(61L), "hbos_reportingrelation");
        DynamicObject disabled = new HRBaseServiceHelper("hbos_reportingrelation").queryOne(61L);
        assertEquals("0", disabled.getString("enable"));
        assertEquals(day(0), disabled.getDate("disabledate"));
        // After enable runs again, disabledate must be cleared and the newest history version must
        // also read "1".
        VirtTeamRoleCptRelServiceHelper.enableRelations(Collections.singletonList(61L), "hbos_reportingrelation");
        assertEquals("1", new HRBaseServiceHelper("hbos_reportingrelation").queryOne(61L).getString("enable"));
        assertNull(new HRBaseServiceHelper("hbos_reportingrelation").queryOne(61L).get("disabledate"));
        assertEquals("1", versions(61L)[versions(61L).length - 1].getString("enable"));

        // Deleting by id together with the history entity name must leave no hbos_reportrelhis
        // version of 61.
        VirtTeamRoleCptRelServiceHelper.deleteRelations(Collections.singletonList(61L), "hbos_reportrelhis", HANDLER);
        assertEquals(0, versions(61L).length);
    }
}
