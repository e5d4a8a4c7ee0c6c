/*
 * Holds two work-group entity numbers, each with a fixed default and a getter but no setter, so
 * this class offers no way to change them.
 */
package kd.hrmp.hbos.common.model;

/**
 * 工作小组页面配置模型
 */
public class WorkGroupPageInfoModel {

    /** 工作小组实体 */
    private String workgroupPageNumber = "hbos_workgroup";

    /** 小组人员实体 */
    private String grouppersonPageNumber = "hbos_groupperson";

    public String getWorkgroupPageNumber() {
        return workgroupPageNumber;
    }

    public String getGrouppersonPageNumber() {
        return grouppersonPageNumber;
    }
}
