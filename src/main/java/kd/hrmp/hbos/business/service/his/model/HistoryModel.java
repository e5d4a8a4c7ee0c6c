/*
 * Carries two strings naming a history entity and its main field. It has no behaviour beyond the
 * constructor that sets both and the getters and setters that change either later.
 */
package kd.hrmp.hbos.business.service.his.model;

/**
 * 用于存储变更事件的各项数据
 */
public class HistoryModel {

    /**
     * 变更数据主表
     */
    private String historyEntityType;

    /**
     * 变更数据主表主字段
     */
    private String historyEntityMainField;

    public HistoryModel(String historyEntityType, String historyEntityMainField) {
        this.historyEntityType = historyEntityType;
        this.historyEntityMainField = historyEntityMainField;
    }

    public String getHistoryEntityType() {
        return historyEntityType;
    }

    public void setHistoryEntityType(String historyEntityType) {
        this.historyEntityType = historyEntityType;
    }

    public String getHistoryEntityMainField() {
        return historyEntityMainField;
    }

    public void setHistoryEntityMainField(String historyEntityMainField) {
        this.historyEntityMainField = historyEntityMainField;
    }
}
