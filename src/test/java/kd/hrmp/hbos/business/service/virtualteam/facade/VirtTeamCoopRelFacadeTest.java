/*
 * Follows one team's parent cooperation relation through VirtTeamCoopRelFacade. Save writes an
 * hbos_teamcooprel row that points at the parent team, along with a history version and a change
 * event. After the structure row is moved, changeParent disables the old row and adds one for the
 * new parent. Disable then turns off every row of the team and the current history version.
 */
package kd.hrmp.hbos.business.service.virtualteam.facade;

import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT;
import static kd.hrmp.hbos.business.VirtTeamFixture.current;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static kd.hrmp.hbos.business.VirtTeamFixture.newTeam;
import static kd.hrmp.hbos.business.VirtTeamFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.VirtTeamFixture;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/** VT6: the parent cooperation relations of virtual teams. */
class VirtTeamCoopRelFacadeTest {

    @Test
    void relationsFollowTheParentAndCanBeDisabled() {
        VirtTeamFixture.base();
        VirtTeamInfoModel model = VirtTeamFixture.model();
        long upper = newTeam(model, "C", ROOT, 1, day(-5));
        long team = newTeam(model, "B", upper, 2, day(-5));
        // ROOT is passed as well but gets no relation; only team B, which sits under C, gets one.
        VirtTeamCoopRelFacade.save(Arrays.asList(team, ROOT), model, "hbos");
        DynamicObject[] saved = rows("hbos_teamcooprel", "org", team, null);
        assertEquals(1, saved.length);
        assertEquals(0, rows("hbos_teamcooprel", "org", ROOT, null).length);
        assertEquals(upper, saved[0].getLong("cooporgteamid"));
        // The relation has type "1110" and its history starts today, day(0), not at the team's
        // start of day(-5).
        assertEquals("1110", saved[0].getString("coopreltypeid"));
        assertEquals(day(0), current("hbos_teamcooprelhis", saved[0].getLong("id")).getDate("startdate"));
        // The change event shares the relation's id and records that id as its source bill and
        // "hbos" as its source app.
        DynamicObject event = new HRBaseServiceHelper("hbos_orgbillchgevent").queryOne(saved[0].getLong("id"));
        assertEquals(saved[0].getLong("id"), event.getLong("sourcebill"));
        assertEquals("hbos", event.getString("sourceapp"));

        DynamicObject struct = rows("haos_virtteamstruct", "virtteam", team, null)[0];
        // Only the structure row is edited by hand; changeParent has to pick up the new parent
        // from it.
        struct.set("parent", ROOT);
        new HRBaseServiceHelper("haos_virtteamstruct").updateOne(struct);
        VirtTeamCoopRelFacade.changeParent(team, model, "hbos");
        // Ordered by createtime, the old relation comes first and is disabled, and the new one for
        // ROOT comes second and is enabled.
        DynamicObject[] changed = rows("hbos_teamcooprel", "org", team, "createtime");
        assertEquals("0", changed[0].getString("enable"));
        assertEquals("1", changed[1].getString("enable"));
        assertEquals(ROOT, changed[1].getLong("cooporgteamid"));

        VirtTeamCoopRelFacade.disable(Collections.singletonList(team), model, "hbos");
        assertEquals(0, Arrays.stream(rows("hbos_teamcooprel", "org", team, null)).filter(row -> "1".equals(row.getString("enable"))).count());
        // The current history version of the newest relation is disabled as well.
        assertEquals("0", current("hbos_teamcooprelhis", changed[1].getLong("id")).getString("enable"));
    }
}
