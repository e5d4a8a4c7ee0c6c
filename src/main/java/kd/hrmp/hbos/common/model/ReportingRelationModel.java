/*
 * Holds the entity numbers, history handler class name, source app and role entity used for
 * project-role reporting relations, each with a default and a plain setter.
 */
package kd.hrmp.hbos.common.model;

/**
 * 项目角色汇报关系配置模型
 */
public class ReportingRelationModel {

    /** 汇报关系实体 */
    private String entityNumber = "haos_projrolerelation";

    /** 汇报关系事件实体 */
    private String eventNumber = "hbos_reportrelopevent";

    /** 汇报关系历史实体 */
    private String hisEntityNumber = "hbos_reportrelhis";

    /** 汇报关系历史处理类 */
    private String hisService = "kd.hrmp.hbos.business.service.his.facade.ReportRelCommonTimeSeqAttachService";

    /** 来源应用 */
    private String sourceApp = "hbos";

    /** 项目角色实体 */
    private String roleEntity = "haos_projectroles";

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String value) { this.entityNumber = value; }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String value) { this.eventNumber = value; }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public void setHisEntityNumber(String value) { this.hisEntityNumber = value; }

    public String getHisService() {
        return hisService;
    }

    public void setHisService(String value) { this.hisService = value; }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String value) { this.sourceApp = value; }

    public String getRoleEntity() {
        return roleEntity;
    }

    public void setRoleEntity(String value) { this.roleEntity = value; }
}
