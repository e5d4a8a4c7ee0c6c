/*
 * Stand-in for the host platform class kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.history.model;

import java.util.Map;

/** What a structure long-number change is carried over with: the handler, entities and fields. */
public class HistoryLongNumberChangeModel {

    private String handleService;

    private String hisEntityNumber;

    private String longNumberField;

    private String mainEntityField;

    private Map<String, String> otherServiceMap;

    private Map<String, String> otherServiceVidField;

    public String getHandleService() {
        return handleService;
    }

    public void setHandleService(String handleService) {
        this.handleService = handleService;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public void setHisEntityNumber(String hisEntityNumber) {
        this.hisEntityNumber = hisEntityNumber;
    }

    public String getLongNumberField() {
        return longNumberField;
    }

    public void setLongNumberField(String longNumberField) {
        this.longNumberField = longNumberField;
    }

    public String getMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(String mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    public Map<String, String> getOtherServiceMap() {
        return otherServiceMap;
    }

    public void setOtherServiceMap(Map<String, String> otherServiceMap) {
        this.otherServiceMap = otherServiceMap;
    }

    public Map<String, String> getOtherServiceVidField() {
        return otherServiceVidField;
    }

    public void setOtherServiceVidField(Map<String, String> otherServiceVidField) {
        this.otherServiceVidField = otherServiceVidField;
    }
}
