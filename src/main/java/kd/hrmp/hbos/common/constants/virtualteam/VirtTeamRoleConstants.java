/*
 * Team and org type ids for virtual-team roles, with the same values as TEAM_TYPE_ORG and
 * ORGTYPE_VIRTTEAM in the default-value constants.
 */
package kd.hrmp.hbos.common.constants.virtualteam;

/**
 * 虚拟团队角色静态参数
 */
public class VirtTeamRoleConstants {

    /**
     * 团队类型：组织团队（hbss_teamtype 1010）
     */
    public static final Long TEAM_TYPE_ID = 1010L;

    /**
     * 组织类型：虚拟团队（hbss_orgtype 1030）
     */
    public static final Long ORG_TYPE_ID = 1030L;

    private VirtTeamRoleConstants() {
    }
}
