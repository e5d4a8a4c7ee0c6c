/*
 * Carries the work-role page settings: a sidebar map, entity numbers, reporting-relation settings,
 * and bill and F7 form ids for admin orgs, project teams and virtual teams and for their roles. No
 * field has a default, so everything is null until a setter runs; AdminOrgPageInfoModel takes its
 * default instance from WorkRoleServiceHelper.getDefaultModel. Getters exist only for the history
 * type id, the work-role entity and the five relation fields; the rest can be set but not read
 * back through this class.
 */
package kd.hrmp.hbos.common.model;

import java.util.Map;

/**
 * 工作角色页面配置模型
 */
public class WorkRolesPageInfoModel {

    /** 侧边栏页面 */
    private Map<String, String> sidebarPageNumber;

    /** 工作角色历史实体编码 */
    private String hisEntityTypeId;

    /** 工作角色实体 */
    private String workRolesPageNumber;

    /** 岗位实体 */
    private String positionPageNumber;

    /** 组织选择对话框 */
    private String orgTreeFilterdlg;

    /** 项目团队查询实体 */
    private String projectTeamQueryPageNumber;

    /** 人员角色关系列表 */
    private String personRolerelPageNumber;

    /** 汇报关系实体 */
    private String relationPageNumber;

    /** 汇报关系保存来源应用 */
    private String relationSaveSourceApp;

    /** 汇报关系事件实体 */
    private String relationEventPageKey;

    /** 汇报关系历史实体 */
    private String relationHisPageKey;

    /** 汇报关系历史处理类 */
    private String relationHandlderName;

    /** 虚拟团队角色单据 */
    private String virtualTeamRoleBillFormId;

    /** 虚拟团队角色F7 */
    private String virtualTeamRoleFormId;

    /** 项目团队角色单据 */
    private String projectTeamRoleBillFormId;

    /** 项目团队角色F7 */
    private String projectTeamRoleFormId;

    /** 行政组织角色单据 */
    private String adminOrgRoleBillFormId;

    /** 行政组织角色F7 */
    private String adminOrgRoleFormId;

    /** 虚拟团队单据 */
    private String virtualTeamBillFormId;

    /** 虚拟团队F7 */
    private String virtualTeamFormId;

    /** 项目团队单据 */
    private String projectTeamBillFormId;

    /** 项目团队F7 */
    private String projectTeamFormId;

    /** 行政组织单据 */
    private String adminOrgBillFormId;

    /** 行政组织F7 */
    private String adminOrgFormId;

    /**
     * Stores the map reference, so later changes the caller makes to that map are seen here.
     */
    public void setSidebarPageNumber(Map<String, String> sidebarPageNumber) {
        this.sidebarPageNumber = sidebarPageNumber;
    }

    /**
     * Returns null until setHisEntityTypeId is called; there is no fallback default.
     */
    public String getHisEntityTypeId() {
        return hisEntityTypeId;
    }

    public void setHisEntityTypeId(String hisEntityTypeId) {
        this.hisEntityTypeId = hisEntityTypeId;
    }

    public String getWorkRolesPageNumber() {
        return workRolesPageNumber;
    }

    public void setWorkRolesPageNumber(String workRolesPageNumber) {
        this.workRolesPageNumber = workRolesPageNumber;
    }

    /**
     * Set-only here; PositionPageInfoModel keeps its own position settings and is not tied to this
     * value.
     */
    public void setPositionPageNumber(String positionPageNumber) {
        this.positionPageNumber = positionPageNumber;
    }

    public void setOrgTreeFilterdlg(String orgTreeFilterdlg) {
        this.orgTreeFilterdlg = orgTreeFilterdlg;
    }

    public void setProjectTeamQueryPageNumber(String projectTeamQueryPageNumber) {
        this.projectTeamQueryPageNumber = projectTeamQueryPageNumber;
    }

    public void setPersonRolerelPageNumber(String personRolerelPageNumber) {
        this.personRolerelPageNumber = personRolerelPageNumber;
    }

    public String getRelationPageNumber() {
        return relationPageNumber;
    }

    public void setRelationPageNumber(String relationPageNumber) {
        this.relationPageNumber = relationPageNumber;
    }

    public String getRelationSaveSourceApp() {
        return relationSaveSourceApp;
    }

    public void setRelationSaveSourceApp(String relationSaveSourceApp) {
        this.relationSaveSourceApp = relationSaveSourceApp;
    }

    public String getRelationEventPageKey() {
        return relationEventPageKey;
    }

    public void setRelationEventPageKey(String relationEventPageKey) {
        this.relationEventPageKey = relationEventPageKey;
    }

    public String getRelationHisPageKey() {
        return relationHisPageKey;
    }

    public void setRelationHisPageKey(String relationHisPageKey) {
        this.relationHisPageKey = relationHisPageKey;
    }

    public String getRelationHandlderName() {
        return relationHandlderName;
    }

    public void setRelationHandlderName(String relationHandlderName) {
        this.relationHandlderName = relationHandlderName;
    }

    public void setVirtualTeamRoleBillFormId(String virtualTeamRoleBillFormId) {
        this.virtualTeamRoleBillFormId = virtualTeamRoleBillFormId;
    }

    public void setVirtualTeamRoleFormId(String virtualTeamRoleFormId) {
        this.virtualTeamRoleFormId = virtualTeamRoleFormId;
    }

    public void setProjectTeamRoleBillFormId(String projectTeamRoleBillFormId) {
        this.projectTeamRoleBillFormId = projectTeamRoleBillFormId;
    }

    public void setProjectTeamRoleFormId(String projectTeamRoleFormId) {
        this.projectTeamRoleFormId = projectTeamRoleFormId;
    }

    public void setAdminOrgRoleBillFormId(String adminOrgRoleBillFormId) {
        this.adminOrgRoleBillFormId = adminOrgRoleBillFormId;
    }

    public void setAdminOrgRoleFormId(String adminOrgRoleFormId) {
        this.adminOrgRoleFormId = adminOrgRoleFormId;
    }

    public void setVirtualTeamBillFormId(String virtualTeamBillFormId) {
        this.virtualTeamBillFormId = virtualTeamBillFormId;
    }

    public void setVirtualTeamFormId(String virtualTeamFormId) {
        this.virtualTeamFormId = virtualTeamFormId;
    }

    public void setProjectTeamBillFormId(String projectTeamBillFormId) {
        this.projectTeamBillFormId = projectTeamBillFormId;
    }

    public void setProjectTeamFormId(String projectTeamFormId) {
        this.projectTeamFormId = projectTeamFormId;
    }

    public void setAdminOrgBillFormId(String adminOrgBillFormId) {
        this.adminOrgBillFormId = adminOrgBillFormId;
    }

    public void setAdminOrgFormId(String adminOrgFormId) {
        this.adminOrgFormId = adminOrgFormId;
    }
}
