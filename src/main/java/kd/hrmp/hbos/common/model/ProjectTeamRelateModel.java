/*
 * Holds one setting, the project team entity number, defaulting to the same value as
 * ProjectTeamPageInfoModel.
 */
package kd.hrmp.hbos.common.model;

/**
 * 项目团队关联配置模型
 */
public class ProjectTeamRelateModel {

    /** 项目团队实体 */
    private String projEntity = "hbos_projteambase";

    public String getProjEntity() {
        return projEntity;
    }

    public void setProjEntity(String value) { this.projEntity = value; }
}
