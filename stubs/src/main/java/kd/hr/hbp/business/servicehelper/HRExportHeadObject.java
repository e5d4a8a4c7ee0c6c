/*
 * Stand-in for the host platform class kd.hr.hbp.business.servicehelper.HRExportHeadObject: a plain replacement
 * with only the members that this project calls. One column of an export: its field and caption.
 */
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private String columnId;

    private String columnAlias;

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}
