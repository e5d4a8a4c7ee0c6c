/*
 * Stand-in for the host platform class kd.hr.hbp.common.history.model.HistoryEntityModel: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.history.model;

/** One history entity registered for an entity type: its number, handler, date and version fields. */
public class HistoryEntityModel {

    private String entityType;

    private String hisEntityNumber;

    private String hisHandlerName;

    private String bsedFieldName = "bsed";

    private String bsledFieldName = "bsled";

    private String hisVerFieldName = "vid";

    private String modeType;

    private String hisInfoName;

    private String index;

    private String historyType;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public void setHisEntityNumber(String hisEntityNumber) {
        this.hisEntityNumber = hisEntityNumber;
    }

    public String getHisHandlerName() {
        return hisHandlerName;
    }

    public void setHisHandlerName(String hisHandlerName) {
        this.hisHandlerName = hisHandlerName;
    }

    public String getBsedFieldName() {
        return bsedFieldName;
    }

    public void setBsedFieldName(String bsedFieldName) {
        this.bsedFieldName = bsedFieldName;
    }

    public String getBsledFieldName() {
        return bsledFieldName;
    }

    public void setBsledFieldName(String bsledFieldName) {
        this.bsledFieldName = bsledFieldName;
    }

    public String getHisVerFieldName() {
        return hisVerFieldName;
    }

    public void setHisVerFieldName(String hisVerFieldName) {
        this.hisVerFieldName = hisVerFieldName;
    }

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public String getHisInfoName() {
        return hisInfoName;
    }

    public void setHisInfoName(String hisInfoName) {
        this.hisInfoName = hisInfoName;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getHistoryType() {
        return historyType;
    }

    public void setHistoryType(String historyType) {
        this.historyType = historyType;
    }
}
