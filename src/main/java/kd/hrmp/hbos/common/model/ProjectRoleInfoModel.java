/*
 * Holds the entity numbers, the confirm page and the callback class name that project-role pages
 * use, each preset to a default and replaceable by its setter. The callback is held only as a
 * fully qualified name in a string, so renaming that class leaves this value stale with no compile
 * error.
 */
package kd.hrmp.hbos.common.model;

/**
 * 项目角色页面配置模型
 */
public class ProjectRoleInfoModel {

    /** 项目角色实体 */
    private String projectRolesPageNumber = "haos_projectroles";

    /** 项目角色历史实体 */
    private String projectRolesHisPageNumber = "haos_projectroleshis";

    /** 项目角色事件实体 */
    private String projRolesEventPageNumber = "haos_projectrolesevent";

    /** 工作角色列表实体 */
    private String workRolesList = "hbos_workroleslist";

    /** 项目团队结构实体 */
    private String projectTeamStructPageNumber = "hbos_projteamstruct";

    /** 操作确认页面 */
    private String operConfirmPageNumber = "hbos_oper_confirm";

    /** 确认回调类名 */
    private String confirmCallBackClassName = "kd.hr.haos.formplugin.web.project.ProjectRolesList";

    public String getProjectRolesPageNumber() {
        return projectRolesPageNumber;
    }

    public void setProjectRolesPageNumber(String value) { this.projectRolesPageNumber = value; }

    public String getProjectRolesHisPageNumber() {
        return projectRolesHisPageNumber;
    }

    public void setProjectRolesHisPageNumber(String value) { this.projectRolesHisPageNumber = value; }

    public String getProjRolesEventPageNumber() {
        return projRolesEventPageNumber;
    }

    public void setProjRolesEventPageNumber(String value) { this.projRolesEventPageNumber = value; }

    public String getWorkRolesList() {
        return workRolesList;
    }

    public void setWorkRolesList(String value) { this.workRolesList = value; }

    public String getProjectTeamStructPageNumber() {
        return projectTeamStructPageNumber;
    }

    public void setProjectTeamStructPageNumber(String value) { this.projectTeamStructPageNumber = value; }

    public String getOperConfirmPageNumber() {
        return operConfirmPageNumber;
    }

    public void setOperConfirmPageNumber(String value) { this.operConfirmPageNumber = value; }

    public String getConfirmCallBackClassName() {
        return confirmCallBackClassName;
    }

    public void setConfirmCallBackClassName(String value) { this.confirmCallBackClassName = value; }
}
