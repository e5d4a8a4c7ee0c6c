/*
 * Holds the work-role constants: a role type id kept as a Long and a source type code kept as a
 * String.
 */
package kd.hrmp.hbos.common.constants;

/**
 * 工作角色静态参数
 */
public class WorkRolesConstants {

    /**
     * 角色类型：负责人（主责角色，hbss_roletype 1010）
     */
    public static final Long ROLETYPE_CHARGE = 1010L;

    /**
     * 角色来源：系统创建（系统预置，按角色模板生成）
     */
    public static final String ROLES_SOURCE_TYPE_SYS = "1060";

    private WorkRolesConstants() {
    }
}
