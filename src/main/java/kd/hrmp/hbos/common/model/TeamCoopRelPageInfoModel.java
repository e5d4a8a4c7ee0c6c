/*
 * Holds team cooperation page settings with no defaults, so each field is null until set. Only
 * orgTeamEffectDateCol has a getter; the other five fields can be set here but not read back
 * through this class.
 */
package kd.hrmp.hbos.common.model;

/**
 * 团队协作关系页面配置模型
 */
public class TeamCoopRelPageInfoModel {

    /** 组织团队实体 */
    private String orgTeamEntityNumber;

    /** 组织团队生效日期字段 */
    private String orgTeamEffectDateCol;

    /** 模型名称 */
    private String modelName;

    /** 实体类型编码 */
    private String entityCode;

    /** 确认页面 */
    private String confirmForm;

    /** 回调类名 */
    private String callbackClassName;

    public void setOrgTeamEntityNumber(String orgTeamEntityNumber) {
        this.orgTeamEntityNumber = orgTeamEntityNumber;
    }

    public String getOrgTeamEffectDateCol() {
        return orgTeamEffectDateCol;
    }

    /**
     * Accepts null like every setter here; nothing is checked.
     */
    public void setOrgTeamEffectDateCol(String orgTeamEffectDateCol) {
        this.orgTeamEffectDateCol = orgTeamEffectDateCol;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public void setConfirmForm(String confirmForm) {
        this.confirmForm = confirmForm;
    }

    public void setCallbackClassName(String callbackClassName) {
        this.callbackClassName = callbackClassName;
    }
}
