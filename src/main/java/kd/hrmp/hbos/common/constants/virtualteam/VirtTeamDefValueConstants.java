/*
 * Default ids for virtual teams, all held as Long, so compare them with equals, since == on two
 * Long objects above 127 compares identity.
 */
package kd.hrmp.hbos.common.constants.virtualteam;

/**
 * 虚拟团队默认值
 */
public class VirtTeamDefValueConstants {

    /**
     * 虚拟团队复合历史实体类型id（1030），作为组织类型传给团队同步
     */
    public static final Long VIRTTEAM_COMPHISENTITY_LONG = 1030L;

    /**
     * 组织类型：虚拟团队（hbss_orgtype 1030）
     */
    public static final Long ORGTYPE_VIRTTEAM = 1030L;

    /**
     * 团队类型：组织团队（hbss_teamtype 1010）
     */
    public static final Long TEAM_TYPE_ORG = 1010L;

    private VirtTeamDefValueConstants() {
    }
}
