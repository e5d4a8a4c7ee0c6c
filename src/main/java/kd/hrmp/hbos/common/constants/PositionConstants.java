/*
 * Holds one constant, the id that position code uses as both team type and org type.
 */
package kd.hrmp.hbos.common.constants;

/**
 * 岗位静态参数
 */
public class PositionConstants {

    /**
     * 岗位同步职责角色时的团队类型，同时用作组织类型（hbss_teamtype / hbss_orgtype 1010）
     */
    public static final Long ORGTEAM_TEAMTYPE_POSITION = 1010L;

    private PositionConstants() {
    }
}
