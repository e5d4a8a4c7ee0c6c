/*
 * Holds the entity numbers and history type id that admin-org pages use, each preset to a default
 * and replaceable through its setter. The work-role and position sub-configs start null and are
 * filled lazily on the first get, from WorkRoleServiceHelper and PositionModelService, then cached
 * on this instance; a value set earlier is returned as is.
 */
package kd.hrmp.hbos.common.model;

import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.position.PositionModelService;

/**
 * 行政组织页面配置模型
 */
public class AdminOrgPageInfoModel {

    /** 行政组织复合历史实体类型id */
    private String hisEntityTypeId = "1010";

    /** 组织变更单实体 */
    private String adminOrgchangeBillPageNumber = "hbos_orgchangebill";

    /** 组织结构历史实体 */
    private String adminstructhisPageNumber = "hbos_adminstructhis";

    /** 行政组织历史实体 */
    private String adminorgHisPageNumber = "hbos_adminorghis";

    /** 组织结构实体 */
    private String adminStructPageNumber = "hbos_adminstruct";

    /** 行政组织实体 */
    private String adminOrgPageNumber = "hbos_adminorg";

    /** 工作角色配置，未设置时取默认配置 */
    private WorkRolesPageInfoModel workRolesPageInfoModel;

    /** 岗位配置，未设置时取默认配置 */
    private PositionPageInfoModel positionPageInfoModel;

    public String getHisEntityTypeId() {
        return hisEntityTypeId;
    }

    public void setHisEntityTypeId(String value) { this.hisEntityTypeId = value; }

    public String getAdminOrgchangeBillPageNumber() {
        return adminOrgchangeBillPageNumber;
    }

    public void setAdminOrgchangeBillPageNumber(String value) { this.adminOrgchangeBillPageNumber = value; }

    public String getAdminstructhisPageNumber() {
        return adminstructhisPageNumber;
    }

    public void setAdminstructhisPageNumber(String value) { this.adminstructhisPageNumber = value; }

    public String getAdminorgHisPageNumber() {
        return adminorgHisPageNumber;
    }

    public void setAdminorgHisPageNumber(String value) { this.adminorgHisPageNumber = value; }

    public String getAdminStructPageNumber() {
        return adminStructPageNumber;
    }

    public void setAdminStructPageNumber(String value) { this.adminStructPageNumber = value; }

    public String getAdminOrgPageNumber() {
        return adminOrgPageNumber;
    }

    public void setAdminOrgPageNumber(String value) { this.adminOrgPageNumber = value; }

    public WorkRolesPageInfoModel getWorkRolesPageInfoModel() {
        // Setting null through the setter does not keep it null: the next get loads the default
        // again and caches it.
        if (workRolesPageInfoModel == null) {
            workRolesPageInfoModel = WorkRoleServiceHelper.getDefaultModel();
        }
        return workRolesPageInfoModel;
    }

    public void setWorkRolesPageInfoModel(WorkRolesPageInfoModel value) { this.workRolesPageInfoModel = value; }

    public PositionPageInfoModel getPositionPageInfoModel() {
        // Same lazy rule as the work-role config: null here triggers one load from
        // PositionModelService, after which the cached object is returned.
        if (positionPageInfoModel == null) {
            positionPageInfoModel = PositionModelService.getPositionPageInfo();
        }
        return positionPageInfoModel;
    }

    public void setPositionPageInfoModel(PositionPageInfoModel value) { this.positionPageInfoModel = value; }
}
