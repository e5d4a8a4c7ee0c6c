/*
 * Covers the change-record query service over the virtual-team history entity. It checks lookups
 * of one version by id and by event id, and the versions of a team created before a date. It also
 * checks naming the fields that differ between two versions. Team 30 has versions created three
 * days ago, one day ago and two days ahead, and team 31 has one.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.VirtTeamFixture.day;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.MemoryStore;

/** VT8: change-record queries over a history entity. */
class ChangeRecordQueryServiceTest {

    @Test
    void queriesVersionsAndNamesTheChangedFields() {
        MemoryStore.clear();
        // These org rows give the two parent references localised names to compare.
        row("hbos_adminorg", "id", 5L, "name", new OrmLocaleValue("Org five"));
        row("hbos_adminorg", "id", 6L, "name", new OrmLocaleValue("Org six"));
        DynamicObject old = row("haos_virtteamhis", "bo", 30L, "ce", 71L, "name", "Team", "number", "T", "parent", ref("hbos_adminorg", 5L),
            "establishmentdate", day(-3), "createtime", day(-3));
        DynamicObject changed = row("haos_virtteamhis", "bo", 30L, "ce", 72L, "name", "Team two", "number", "T", "parent", ref("hbos_adminorg", 6L),
            "establishmentdate", new java.util.Date(day(-3).getTime() + 3600000L), "createtime", day(-1));
        row("haos_virtteamhis", "bo", 30L, "ce", 73L, "name", "Later", "createtime", day(2));
        row("haos_virtteamhis", "bo", 31L, "ce", 74L, "name", "Other", "createtime", day(-2));

        assertEquals("Team", ChangeRecordQueryService.getEntityHisById("haos_virtteamhis", "name", old.getLong("id")).getString("name"));
        assertEquals(changed.getLong("id"), ChangeRecordQueryService.getEntityHisByEventId("haos_virtteamhis", "name", 72L).getLong("id"));
        // With today as the cut-off, the version two days ahead and team 31's row are left out.
        // That leaves two versions, newest first, so the one from yesterday comes first.
        DynamicObject[] latest = ChangeRecordQueryService.getEntityHis("haos_virtteamhis", 30L, "name", day(0));
        assertEquals(2, latest.length);
        assertEquals("Team two", latest[0].getString("name"));

        String[] fields = {"name", "number", "parent", "establishmentdate"};
        assertArrayEquals(fields, ChangeRecordQueryService.getFieldFieldName("haos_virtteamhis", fields));
        // Of the four fields, name and parent differ. Number is equal, and the establishment dates
        // differ by one hour, which is not reported. So the labels at positions 0 and 2 are joined
        // with a comma.
        assertEquals("名称,上级", ChangeRecordQueryService.getChangeFieldName(new String[] {"名称", "编码", "上级", "成立日期"}, old, changed, fields));
        // The joined text "name,parent,x" (13 characters) comes back as its first ten characters
        // followed by three dots.
        assertEquals("name,paren...", ChangeRecordQueryService.getChangeFieldName(new String[] {"name", "number", "parent,x", "date"}, old, changed, fields));
    }
}
