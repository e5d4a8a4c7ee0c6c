/*
 * Builds the header and row data for exporting the outcome of a delete or enable operation on
 * selected project team rows. Each header method turns one 10-entry caption array into head
 * objects with ids exportColumn0 to exportColumn9. getExportData fills each row map with the same
 * ids in the same order: seven fixed columns (0 to 6), the enable-status name in column 7, then a
 * result caption in column 8 and a reason in column 9. Columns 8 and 9 come from
 * setDeleteExportMessage or setEnableExportMessage, chosen by operateType. The header arrays and
 * the row layout must keep the same order and length, or captions will sit over the wrong values.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

public class ProjTeamExportServiceHelper {

    /**
     * Resource project passed to every loadKDString call so captions and messages resolve in the
     * current language.
     */
    private static final String HR_HBOS_BUSINESS = "hrmp-hbos-business";

    /**
     * Ten captions for the delete export. Position i becomes column id exportColumn + i, so
     * position 8 lines up with the result column and position 9 with the reason written by
     * setDeleteExportMessage.
     */
    protected static final String[] PROJTEAM_DELETE_EXPORT_HEADER_COLUMN =
        new String[]{ResManager.loadKDString("\u5e8f\u53f7", "ProjTeamExportServiceHelper_0",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u7f16\u7801", "ProjTeamExportServiceHelper_1",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u540d\u79f0", "ProjTeamExportServiceHelper_2",
                HR_HBOS_BUSINESS, new Object[0]), ResManager.loadKDString("\u6240\u5c5e\u9879\u76ee",
            "ProjTeamExportServiceHelper_3",
            HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u4e0a\u7ea7\u9879\u76ee\u56e2\u961f",
                "ProjTeamExportServiceHelper_4",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u6240\u5728\u57ce\u5e02",
                "ProjTeamExportServiceHelper_5",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u56fd\u5bb6\u5730\u533a", "ProjTeamExportServiceHelper_6",
                HR_HBOS_BUSINESS, new Object[0]), ResManager.loadKDString(
            "\u4e1a\u52a1\u72b6\u6001", "ProjTeamExportServiceHelper_8", HR_HBOS_BUSINESS,
            new Object[0]), ResManager.loadKDString("\u5220\u9664\u72b6\u6001",
            "ProjTeamExportServiceHelper_7", HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u5931\u8d25\u539f\u56e0", "ProjTeamExportServiceHelper_9",
                HR_HBOS_BUSINESS, new Object[0])};

    /**
     * Ten captions for the enable export. It differs from the delete array only at position 8
     * (resource key _17 instead of _7), the column that setEnableExportMessage fills.
     */
    protected static final String[] PROJTEAM_ENABLE_EXPORT_HEADER_COLUMN =
        new String[]{ResManager.loadKDString("\u5e8f\u53f7", "ProjTeamExportServiceHelper_0",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u7f16\u7801", "ProjTeamExportServiceHelper_1",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u540d\u79f0", "ProjTeamExportServiceHelper_2",
                HR_HBOS_BUSINESS, new Object[0]), ResManager.loadKDString("\u6240\u5c5e\u9879\u76ee",
            "ProjTeamExportServiceHelper_3",
            HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u4e0a\u7ea7\u9879\u76ee\u56e2\u961f",
                "ProjTeamExportServiceHelper_4",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u6240\u5728\u57ce\u5e02",
                "ProjTeamExportServiceHelper_5",
                HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u56fd\u5bb6\u5730\u533a", "ProjTeamExportServiceHelper_6",
                HR_HBOS_BUSINESS, new Object[0]), ResManager.loadKDString(
            "\u4e1a\u52a1\u72b6\u6001", "ProjTeamExportServiceHelper_8", HR_HBOS_BUSINESS,
            new Object[0]), ResManager.loadKDString("\u542f\u7528\u72b6\u6001",
            "ProjTeamExportServiceHelper_17", HR_HBOS_BUSINESS, new Object[0]),
            ResManager.loadKDString("\u5931\u8d25\u539f\u56e0", "ProjTeamExportServiceHelper_9",
                HR_HBOS_BUSINESS, new Object[0])};

    /**
     * Column ids are this prefix plus a zero-based position, e.g. "exportColumn7"; header and row
     * builders must use the same scheme.
     */
    private static final String EXPORTCOLUMN_PREFIX = "exportColumn";

    /**
     * Creates one head object per delete caption; the caption at index 0 gets id "exportColumn0"
     * and the caption at index 9 gets "exportColumn9".
     */
    public static List<HRExportHeadObject> getDeleteExportHeadData() {
        int columnLength = PROJTEAM_DELETE_EXPORT_HEADER_COLUMN.length;
        List<HRExportHeadObject> headDataList = new ArrayList(columnLength);
        for (int i = 0; i < columnLength; i++) {
            String columnString = PROJTEAM_DELETE_EXPORT_HEADER_COLUMN[i];
            HRExportHeadObject exportColumn = new HRExportHeadObject();
            exportColumn.setColumnId(EXPORTCOLUMN_PREFIX + i);
            exportColumn.setColumnAlias(columnString);
            headDataList.add(exportColumn);
        }
        return headDataList;
    }

    /**
     * Same construction as the delete header, driven by the enable caption array.
     */
    public static List<HRExportHeadObject> getEnableExportHeadData() {
        int columnLength = PROJTEAM_ENABLE_EXPORT_HEADER_COLUMN.length;
        List<HRExportHeadObject> headDataList = new ArrayList(columnLength);
        for (int i = 0; i < columnLength; i++) {
            String columnString = PROJTEAM_ENABLE_EXPORT_HEADER_COLUMN[i];
            HRExportHeadObject exportColumn = new HRExportHeadObject();
            exportColumn.setColumnId(EXPORTCOLUMN_PREFIX + i);
            exportColumn.setColumnAlias(columnString);
            headDataList.add(exportColumn);
        }
        return headDataList;
    }

    /**
     * Produces one map per selected row, keyed by column id. Rows must expose number, name,
     * project.name, parent.name, city.name, country.name and enable, and the delete path also
     * reads issyspreset. An empty collection yields an empty list. An operateType other than
     * "delete" or "enable" leaves columns 8 and 9 absent from each map.
     */
    public static List<Map<String, Object>> getExportData(String operateType,
                                                          DynamicObjectCollection selectedRows) {
        List<Map<String, Object>> exportDataList = new ArrayList();
        // The 1-based sequence number written into the first column. It grows by one per
        // exported row.
        int seq = 1;
        for (DynamicObject exportRow : selectedRows) {
            // The column position. It restarts at 0 for every row and reaches 7 after the seven
            // fixed columns below.
            int columnIndex = 0;
            Map<String, Object> map = new HashMap();
            // Column 0 holds the row's 1-based position, e.g. the third selected row gets 3.
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++, seq);
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                exportRow.getString("number"));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++, exportRow.getString(
                "name"));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                exportRow.getString("project.name"));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                exportRow.getString("parent.name"));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                exportRow.getString("city.name"));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++, exportRow.getString("country.name"));
            // columnIndex is 7 here; it is passed by value, so increments inside the helpers do
            // not change this loop's counter.
            createMessageColumn(map, operateType, columnIndex, exportRow, exportRow);
            exportDataList.add(map);
            seq++;
        }
        return exportDataList;
    }

    /**
     * Writes column 7 and then hands the next position (8) to the operation-specific writer.
     */
    private static void createMessageColumn(Map<String, Object> map, String operateType,
                                            int columnIndex, DynamicObject exportRow,
                                            DynamicObject currentProjteamRole) {
        // The code is passed to getEnableNameByCode, whose switch on a String throws
        // NullPointerException when the value is null.
        String currentRowEnable = exportRow.getString("enable");
        String enableName = getEnableNameByCode(currentRowEnable);
        // An enable code outside "0", "1" and "2" leaves column 7 null.
        map.put(EXPORTCOLUMN_PREFIX + columnIndex++, enableName);
        // The literal is the receiver of equals, so a null operateType matches neither branch
        // instead of throwing.
        if ("delete".equals(operateType)) {
            setDeleteExportMessage(map, columnIndex, exportRow, currentRowEnable);
        } else if ("enable".equals(operateType)) {
            setEnableExportMessage(map, columnIndex, exportRow, currentRowEnable);
        }
    }

    /**
     * Fills columns 8 and 9. A row passes only when its enable code is "2" and issyspreset is
     * false. In that case column 8 gets the _13 caption and column 9 stays null.
     */
    private static void setDeleteExportMessage(Map<String, Object> map, int columnIndex,
                                               DynamicObject exportRow,
                                               String currentRowEnable) {
        if (HRStringUtils.equals("2", currentRowEnable)
            && !exportRow.getBoolean("issyspreset")) {
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                ResManager.loadKDString("\u53ef\u5220\u9664",
                    "ProjTeamExportServiceHelper_13",
                    HR_HBOS_BUSINESS, new Object[0]));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++, null);
        } else {
            // Each failed condition appends its own message, so a row failing both gets the _10
            // text followed directly by the _11 text with no separator.
            String failMessage = "";
            if (!HRStringUtils.equals("2", currentRowEnable)) {
                failMessage = failMessage
                    + ResManager.loadKDString("\u53ea\u80fd\u5220\u9664\u5f85\u542f\u7528\u7684\u6570\u636e", "ProjTeamExportServiceHelper_10",
                    HR_HBOS_BUSINESS, new Object[0]);
            }
            if (exportRow.getBoolean("issyspreset")) {
                failMessage = failMessage + ResManager.loadKDString("\u4e0d\u53ef\u5220\u9664\u7cfb\u7edf\u9884\u7f6e\u6570\u636e",
                    "ProjTeamExportServiceHelper_11", HR_HBOS_BUSINESS, new Object[0]);
            }
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                ResManager.loadKDString("\u4e0d\u53ef\u5220\u9664",
                    "ProjTeamExportServiceHelper_12",
                    HR_HBOS_BUSINESS, new Object[0]));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++, failMessage);
        }
    }

    /**
     * Fills columns 8 and 9. Only enable code "2" passes: column 8 gets the _15 caption and column
     * 9 null. Codes "0" and "1" each get their own reason text. Any other code, e.g. "3", gets the
     * _16 caption with an empty reason string.
     */
    private static void setEnableExportMessage(Map<String, Object> map, int columnIndex,
                                               DynamicObject exportRow,
                                               String currentRowEnable) {
        if (!HRStringUtils.equals("2", currentRowEnable)) {
            String failMessage = "";
            if (HRStringUtils.equals("0", currentRowEnable)) {
                failMessage = failMessage + ResManager.loadKDString("\u53ea\u6709\u5f85\u542f\u7528\u7684\u6570\u636e\u624d\u80fd\u64cd\u4f5c\u542f\u7528",
                    "ProjTeamExportServiceHelper_14", HR_HBOS_BUSINESS, new Object[0]);
            }
            if (HRStringUtils.equals("1", currentRowEnable)) {
                failMessage = failMessage + ResManager.loadKDString("\u6570\u636e\u5df2\u4e3a\u542f\u7528\u72b6\u6001",
                    "ProjTeamExportServiceHelper_18", HR_HBOS_BUSINESS, new Object[0]);
            }
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                ResManager.loadKDString("\u4e0d\u53ef\u542f\u7528",
                    "ProjTeamExportServiceHelper_16",
                    HR_HBOS_BUSINESS, new Object[0]));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++, failMessage);
        } else {
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++,
                ResManager.loadKDString("\u53ef\u542f\u7528",
                    "ProjTeamExportServiceHelper_15",
                    HR_HBOS_BUSINESS, new Object[0]));
            map.put(EXPORTCOLUMN_PREFIX + columnIndex++, null);
        }
    }

    /**
     * Maps enable codes "1", "2" and "0" to localized names, and returns null for any other
     * non-null code.
     */
    private static String getEnableNameByCode(String enableCode) {
        String enableName = null;
        switch (enableCode) {
            case "1":
                enableName = ResManager.loadKDString("\u5df2\u542f\u7528",
                    "ProjTeamRoleCptRelServiceHelper_0", HR_HBOS_BUSINESS,
                    new Object[0]);
                break;
            case "2":
                enableName = ResManager.loadKDString("\u5f85\u542f\u7528",
                    "ProjTeamRoleCptRelServiceHelper_1", HR_HBOS_BUSINESS,
                    new Object[0]);
                break;
            case "0":
                enableName = ResManager.loadKDString("\u5df2\u7981\u7528",
                    "ProjTeamRoleCptRelServiceHelper_2", HR_HBOS_BUSINESS,
                    new Object[0]);
                break;
            default:
                break;
        }
        return enableName;
    }
}
