/*
 * Groups the project-team page settings: a nested ProjectRoleInfoModel created with the instance
 * and carrying its own defaults, the team entity numbers, a history type id, and two history
 * handler class names. Every field has a default and a setter that replaces it without checks. The
 * nested model is shared by reference, so changes made through getProjectRoleInfoModel show up in
 * this object.
 */
package kd.hrmp.hbos.common.model;

/**
 * 项目团队页面配置模型
 */
public class ProjectTeamPageInfoModel {

    /** 项目角色配置 */
    private ProjectRoleInfoModel projectRoleInfoModel = new ProjectRoleInfoModel();

    /** 项目团队实体 */
    private String projectTeamBasePageNumber = "hbos_projteambase";

    /** 团队协作关系实体 */
    private String projectTeamCoopRel = "hbos_teamcooprel";

    /** 项目团队结构实体 */
    private String projectTeamStructPageNumber = "hbos_projteamstruct";

    /** 项目团队复合历史实体类型id */
    private String projectTeamCompHisEntity = "1020";

    /** 项目团队变更单实体 */
    private String projectTeamModPageNumber = "hbos_projteammod";

    /** 项目团队变更事件实体 */
    private String projectTeamChgEvent = "hbos_projteamchgevent";

    /** 项目团队结构历史实体 */
    private String projectTeamStructHisNumber = "hbos_projteamstructhis";

    /** 项目团队历史实体 */
    private String projectTeamBaseHisNumber = "hbos_projteamhis";

    /** 项目团队长编码历史实体 */
    private String projLongNumHisPageNumber = "hbos_projlongnumhis";

    /** 项目团队排序码历史实体 */
    private String projSortCodeHisPageNumber = "hbos_projsortcodehis";

    /** 长编码历史处理类 */
    private String projTeamOrgStructureServiceClassName =
        "kd.hrmp.hbos.business.service.his.facade.ProjTeamOrgStructureLongNumberChangeService";

    /** 排序码历史处理类 */
    private String projTeamSortCodeServiceClassName =
        "kd.hrmp.hbos.business.service.his.facade.ProjTeamSortCodeTimeSeqAttachService";

    public ProjectRoleInfoModel getProjectRoleInfoModel() {
        return projectRoleInfoModel;
    }

    /**
     * Replacing the nested model drops the one created with the instance, along with any changes
     * made to it.
     */
    public void setProjectRoleInfoModel(ProjectRoleInfoModel value) { this.projectRoleInfoModel = value; }

    public String getProjectTeamBasePageNumber() {
        return projectTeamBasePageNumber;
    }

    public void setProjectTeamBasePageNumber(String value) { this.projectTeamBasePageNumber = value; }

    public String getProjectTeamCoopRel() {
        return projectTeamCoopRel;
    }

    public void setProjectTeamCoopRel(String value) { this.projectTeamCoopRel = value; }

    public String getProjectTeamStructPageNumber() {
        return projectTeamStructPageNumber;
    }

    public void setProjectTeamStructPageNumber(String value) { this.projectTeamStructPageNumber = value; }

    public String getProjectTeamCompHisEntity() {
        return projectTeamCompHisEntity;
    }

    public void setProjectTeamCompHisEntity(String value) { this.projectTeamCompHisEntity = value; }

    public String getProjectTeamModPageNumber() {
        return projectTeamModPageNumber;
    }

    public void setProjectTeamModPageNumber(String value) { this.projectTeamModPageNumber = value; }

    public String getProjectTeamChgEvent() {
        return projectTeamChgEvent;
    }

    public void setProjectTeamChgEvent(String value) { this.projectTeamChgEvent = value; }

    public String getProjectTeamStructHisNumber() {
        return projectTeamStructHisNumber;
    }

    public void setProjectTeamStructHisNumber(String value) { this.projectTeamStructHisNumber = value; }

    public String getProjectTeamBaseHisNumber() {
        return projectTeamBaseHisNumber;
    }

    public void setProjectTeamBaseHisNumber(String value) { this.projectTeamBaseHisNumber = value; }

    public String getProjLongNumHisPageNumber() {
        return projLongNumHisPageNumber;
    }

    public void setProjLongNumHisPageNumber(String value) { this.projLongNumHisPageNumber = value; }

    public String getProjSortCodeHisPageNumber() {
        return projSortCodeHisPageNumber;
    }

    public void setProjSortCodeHisPageNumber(String value) { this.projSortCodeHisPageNumber = value; }

    public String getProjTeamOrgStructureServiceClassName() {
        return projTeamOrgStructureServiceClassName;
    }

    public void setProjTeamOrgStructureServiceClassName(String value) { this.projTeamOrgStructureServiceClassName = value; }

    public String getProjTeamSortCodeServiceClassName() {
        return projTeamSortCodeServiceClassName;
    }

    public void setProjTeamSortCodeServiceClassName(String value) { this.projTeamSortCodeServiceClassName = value; }
}
