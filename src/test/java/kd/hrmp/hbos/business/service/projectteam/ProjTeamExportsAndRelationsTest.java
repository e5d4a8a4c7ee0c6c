/*
 * Checks four project-team helpers against the in-memory store. The first is the export head data
 * and rows for delete and enable results. The second fills a form's value map from a team's
 * current versions. The third lists the attachments of a team through a table that links owner ids
 * to team ids. The fourth saves, disables, enables and deletes a role cooperation relation while
 * counting its history rows.
 */
package kd.hrmp.hbos.business.service.projectteam;

import static kd.hrmp.hbos.business.HostFixture.form;
import static kd.hrmp.hbos.business.HostFixture.ref;
import static kd.hrmp.hbos.business.HostFixture.row;
import static kd.hrmp.hbos.business.ProjectTeamFixture.named;
import static kd.hrmp.hbos.business.ProjectTeamFixture.rows;
import static kd.hrmp.hbos.business.ProjectTeamFixture.team;
import static kd.hrmp.hbos.business.ProjectTeamFixture.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

/** PT7-PT10: result exports, form fill from history, attachments and role cooperation relations. */
class ProjTeamExportsAndRelationsTest {

    @Test
    void deleteAndEnableResultsAreExported() {
        // T1 has enable "2" and is not preset, while T2 has enable "1" and is preset. This puts
        // the two rows on opposite sides of the delete and enable checks.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row("hbos_projteambase", "number", "T1", "name", "Team 1", "project", named("hbos_project", 1L, "P1"),
            "parent", named("hbos_projteambase", 9L, "Top"), "enable", "2", "issyspreset", false));
        rows.add(row("hbos_projteambase", "number", "T2", "name", "Team 2", "enable", "1", "issyspreset", true));
        // The delete export has ten head columns. The alias of the ninth enable column (index 8)
        // is asserted.
        assertEquals(10, ProjTeamExportServiceHelper.getDeleteExportHeadData().size());
        assertEquals("启用状态", ProjTeamExportServiceHelper.getEnableExportHeadData().get(8).getColumnAlias());
        List<Map<String, Object>> data = ProjTeamExportServiceHelper.getExportData("delete", rows);
        // Column 0 is a row number that starts at 1. Columns 3 and 4 take the names of the
        // referenced project and parent team.
        assertEquals(Arrays.asList(1, "T1", "Team 1", "P1", "Top", "待启用", "可删除"), Arrays.asList(data.get(0).get("exportColumn0"),
            data.get(0).get("exportColumn1"), data.get(0).get("exportColumn2"), data.get(0).get("exportColumn3"),
            data.get(0).get("exportColumn4"), data.get(0).get("exportColumn7"), data.get(0).get("exportColumn8")));
        // T2 gets a reason text in column 9, and the enable export gives it a different one.
        assertEquals("只能删除待启用的数据不可删除系统预置数据", data.get(1).get("exportColumn9"));
        assertEquals("数据已为启用状态", ProjTeamExportServiceHelper.getExportData("enable", rows).get(1).get("exportColumn9"));
    }

    @Test
    void teamFormIsFilledFromTheCurrentVersions() {
        types();
        team(501L, "T1", null, "S1", 1);
        Map<String, Object> values = new HashMap<>();
        ProjTeamHistoryEntityFieldValueConverter.getInstance().assembleHistoryDynamicObjectToDataModle(form("hbos_projteambase", values), 501L,
            new ProjectTeamPageInfoModel());
        assertEquals("T1 name", values.get("name"));
        assertEquals("S1", values.get("structnumber"));
        // Only field values reach the form map. The version's id and bsed are left out.
        assertFalse(values.containsKey("id") || values.containsKey("bsed"));
    }

    @Test
    void attachmentsOfTheTeamsPanel() {
        // Owner 77 is linked to team 501 and owner 78 to team 502. So asking for 501 returns only
        // attachment A1, although both rows share the bill type and panel.
        HRDBUtil.update(HBOSAdminOrgConstants.DB_ROUTE_HAOS, "create table t_haos_projectteam (fid bigint, fprojteamid bigint)", null);
        HRDBUtil.update(HBOSAdminOrgConstants.DB_ROUTE_HAOS, "insert into t_haos_projectteam values (77, 501), (78, 502)", null);
        row("bos_attachment", "FBillType", "hbos_projteam", "FInterID", "77", "fattachmentpanel", "attachmentpanel", "FNUMBER", "A1",
            "FAttachmentName", "plan.pdf", "FFileId", "/files/plan.pdf?v=1", "FATTACHMENTSIZE", "2048", "FEXTNAME", "pdf",
            "fcreatetime", new Timestamp(1000L), "FCREATEMEN", named("bos_user", 1L, "Admin"));
        row("bos_attachment", "FBillType", "hbos_projteam", "FInterID", "78", "fattachmentpanel", "attachmentpanel", "FNUMBER", "A2");
        List<Map<String, Object>> attachments = ProjTeamUploadServiceHelper.getAttachments(new String[] {"hbos_projteam"}, "attachmentpanel", 501L);
        assertEquals(1, attachments.size());
        assertEquals("plan.pdf", attachments.get(0).get("name"));
        // The size, stored as the string "2048", comes back as the long 2048.
        assertEquals(2048L, attachments.get(0).get("size"));
        // The url drops FFileId's query "?v=1" and URL-encodes the path ("/" becomes "%2F") after
        // the download address.
        assertEquals("/attachment/download.do?path=%2Ffiles%2Fplan.pdf", attachments.get(0).get("url"));
        // The creator entry is the name of the referenced user row.
        assertEquals("Admin", attachments.get(0).get("creator"));
        // Team 503 has no link row, so the result is an empty list rather than null.
        assertTrue(ProjTeamUploadServiceHelper.getAttachments(new String[] {"hbos_projteam"}, "attachmentpanel", 503L).isEmpty());
    }

    @Test
    void roleCooperationRelationsThroughTheirHistory() {
        types();
        team(501L, "T1", null, "S1", 1);
        team(503L, "T3", 501L, "S1!S3", 3);
        ReportingRelationModel model = new ReportingRelationModel();
        DynamicObject relation = new HRBaseServiceHelper("haos_projrolerelation").generateEmptyDynamicObject();
        relation.set("id", 8801L);
        relation.set("role", ref("hbos_workroles", 9503L));
        relation.set("parent", ref("hbos_workroles", 9501L));
        relation.set("reportingtype", ref("hbss_reportreltype", 1010L));
        relation.set("enabledate", new java.util.Date());
        relation.set("enable", "1");
        // The new relation is dated now and enabled. After saving it exists and has one history
        // row.
        ProjTeamRoleCptRelServiceHelper.saveRelations(new DynamicObject[] {relation}, model);
        assertTrue(ProjTeamRoleCptRelServiceHelper.isExists(8801L, model));
        assertEquals(1, rows("hbos_reportrelhis", "bo", 8801L).length);
        // For this freshly saved relation the status check returns false.
        assertFalse(ProjTeamRoleCptRelServiceHelper.checkRelationStatus(ProjTeamRoleCptRelServiceHelper.getRelationsById(8801L, model), model));

        // Disable and enable both take a list of ids. Reading by id afterwards shows the enable
        // value flipping from "0" back to "1".
        ProjTeamRoleCptRelServiceHelper.disableRelations(Arrays.asList(8801L), model);
        DynamicObject disabled = ProjTeamRoleCptRelServiceHelper.getRelationsById(8801L, model);
        assertEquals("0", disabled.getString("enable"));
        ProjTeamRoleCptRelServiceHelper.enableRelations(Arrays.asList(8801L), model);
        assertEquals("1", ProjTeamRoleCptRelServiceHelper.getRelationsById(8801L, model).getString("enable"));
        ProjTeamRoleCptRelServiceHelper.saveRelations(new DynamicObject[] {ProjTeamRoleCptRelServiceHelper.getRelationsById(8801L, model)}, model);
        // After the disable, the enable and a second save, 8801 has three history rows.
        assertEquals(3, rows("hbos_reportrelhis", "bo", 8801L).length);

        ProjTeamRoleCptRelServiceHelper.deleteRelations(Arrays.asList(8801L), model);
        // Deleting the relation removes all of its history rows.
        assertEquals(0, rows("hbos_reportrelhis", "bo", 8801L).length);
        assertEquals("PM 503", ProjTeamRoleCptRelServiceHelper.getProjTeamRoleInfo(4503L, model).getString("name"));
        assertEquals("T3 name", ProjTeamRoleCptRelServiceHelper.getProjTeamById("503", new kd.hrmp.hbos.common.model.ProjectTeamRelateModel()).getString("name"));
    }
}
