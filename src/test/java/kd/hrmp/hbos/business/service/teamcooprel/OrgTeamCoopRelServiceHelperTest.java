/*
 * Drives the organisation team-cooperation list helper over three relations of org 1002: 71 is
 * pending towards a disabled virtual team, 72 is pending towards an enabled one, and 73 is already
 * enabled. getDataNumInfo splits a selection into fitting and unfitting rows for each operation.
 * enableOper, disableOper and deleteOper then act on the store, and renderInfoByType copies the
 * partner team's number and start date into a form. The helper is got once for one form id and
 * stays in use after another instance is requested.
 */
package kd.hrmp.hbos.business.service.teamcooprel;

import static kd.hrmp.hbos.business.HostFixture.form;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.VirtTeamFixture;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

/** TC1: the team cooperation relation list: eligibility, enable, disable, delete and the partner's details. */
class OrgTeamCoopRelServiceHelperTest {

    /**
     * Builds and stores a relation from org 1002, which must already be stored, to a cooperation
     * team of the given id and type; every relation starts yesterday.
     */
    private static DynamicObject relation(long id, String enable, long partner, long partnerType) {
        DynamicObject org = new HRBaseServiceHelper("hbos_adminorg").queryOne(1002L);
        DynamicObject team = row("hbss_orgteam", "id", partner, "orgtype", ref("hbss_orgtype", partnerType));
        return row("hbos_teamcooprel", "id", id, "enable", enable, "org", org, "cooporgteamid", team, "startdate", day(-1));
    }

    @Test
    void listOperationsKeepToEligibleRelations() {
        MemoryStore.clear();
        row("hbos_adminorg", "id", 1002L, "number", "D1", "enable", "1", "establishmentdate", day(-10));
        row("haos_virtteambase", "id", 31L, "number", "V31", "name", "Team", "enable", "0", "startdate", day(-20));
        row("haos_virtteambase", "id", 32L, "number", "V32", "name", "Team two", "enable", "1", "startdate", day(-20));
        // With status 2 on 71 and 72 and status 1 on 73, only 72 fits enabling, because 71's team
        // 31 is disabled and 73 is already enabled: 1 fits and 2 do not. Only 73 fits disabling,
        // and both pending rows fit deleting.
        DynamicObject[] list = {relation(71L, "2", 31L, 1030L), relation(72L, "2", 32L, 1030L), relation(73L, "1", 32L, 1030L)};
        OrgTeamCoopRelServiceHelper helper = OrgTeamCoopRelServiceHelper.getInstance("hbos", "hbos_teamcooprel");
        TeamCoopRelPageInfoModel model = TeamCoopRelHisService.getTeamCoopRelPageModel();
        Map<String, List<DynamicObject>> enable = helper.getDataNumInfo(list, "enable", model);
        assertEquals(1, enable.get("fitnum").size());
        assertEquals(2, enable.get("nofitnum").size());
        assertEquals(1, helper.getDataNumInfo(list, "disable", model).get("fitnum").size());
        assertEquals(2, helper.getDataNumInfo(list, "delete", model).get("fitnum").size());

        helper.enableOper(new DynamicObject[] {list[1]});
        assertEquals("1", new HRBaseServiceHelper("hbos_teamcooprel").queryOne(72L).getString("enable"));
        // A null entry in the array does not stop relation 73 from being disabled.
        helper.disableOper(new DynamicObject[] {list[2], null});
        assertEquals("0", new HRBaseServiceHelper("hbos_teamcooprel").queryOne(73L).getString("enable"));
        // a helper got later for another form keeps its own settings
        OrgTeamCoopRelServiceHelper.getInstance("hbss", "hbss_teamcooprel");
        // Deleting 72 removes both the relation row and all of its history versions.
        helper.deleteOper(new DynamicObject[] {list[1]});
        assertEquals(null, new HRBaseServiceHelper("hbos_teamcooprel").queryOne(72L));
        assertEquals(0, new HRBaseServiceHelper("hbos_teamcooprelhis").query("", new QFilter[] {new QFilter("bo", "=", 72L)}).length);

        Map<String, Object> values = new HashMap<>();
        IDataModel form = form("hbos_teamcooprel", values);
        // Type code 1030 makes the helper read team 32 from the virtual-team base rows, so its
        // number V32 and start date land in the form's coop fields.
        OrgTeamCoopRelServiceHelper.renderInfoByType(form, "1030", 32L);
        assertEquals("V32", values.get("coopnumber"));
        assertEquals(day(-20), values.get("coopstartdate"));
    }
}
