/*
 * Builds team C under ROOT and team B under C, enables only B, then applies a bill that moves B
 * under ROOT and renames it. The converter then fills a change-bill form for B from B's effective
 * versions. The name already in the form is overwritten, and the parent, struct number, enable
 * flag and start date match the applied change.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import static kd.hrmp.hbos.business.VirtTeamFixture.ROOT;
import static kd.hrmp.hbos.business.VirtTeamFixture.changeBill;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static kd.hrmp.hbos.business.VirtTeamFixture.newTeam;
import static kd.hrmp.hbos.business.VirtTeamFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hrmp.hbos.business.HostFixture;
import kd.hrmp.hbos.business.VirtTeamFixture;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/** VT9: a change-bill form filled from the team's effective history. */
class VirtTeamHistoryEntityFieldValueConverterTest {

    @Test
    void fillsTheFormFromTheEffectiveVersions() {
        VirtTeamFixture.base();
        VirtTeamInfoModel model = VirtTeamFixture.model();
        long upper = newTeam(model, "C", ROOT, 1, day(-5));
        long team = newTeam(model, "B", upper, 2, day(-5));
        VirtTeamOperateHelper.batchEnable(Collections.singletonList(team), model);
        new VirtTeamChangeServiceHelper().submitAndEffectBillDyList(changeBill(model, team, ROOT, "B renamed", day(0)),
            OperateOption.create(), model, "hbos");

        // The name is preset to another value so the test shows the converter replaces what the
        // form held.
        Map<String, Object> values = new HashMap<>();
        values.put("name", "typed");
        IDataModel form = HostFixture.form(model.getVirtTeamCHGPage(), values);
        VirtTeamHistoryEntityFieldValueConverter.getInstance().assembleHistoryDynamicObjectToDataModle(form, team);
        assertEquals("B renamed", values.get("name"));
        assertEquals("1", values.get("enable"));
        assertEquals(ROOT, ((DynamicObject) values.get("parent")).getLong("id"));
        assertEquals(team(team).getString("structnumber"), values.get("structnumber"));
        // The start date is the bill's effective date, today, not B's creation date five days ago.
        assertEquals(day(0), values.get("startdate"));
    }
}
