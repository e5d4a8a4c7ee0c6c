/*
 * Holds constants for admin-org code: a database route and two type ids, both set to 1010, that
 * belong to different dictionaries.
 */
package kd.hrmp.hbos.common.constants;

import kd.bos.db.DBRoute;

/**
 * 行政组织静态参数
 */
public class HBOSAdminOrgConstants {

    /**
     * 组织发展数据库路由，所有 t_haos_* 表都在此路由下
     */
    public static final DBRoute DB_ROUTE_HAOS = new DBRoute("haos");

    /**
     * 团队类型：组织团队（hbss_teamtype 1010）
     */
    public static final Long ORGTEAM_TEAMTYPE_ADMINORG = 1010L;

    /**
     * 组织类型：行政组织（hbss_orgtype 1010）
     */
    public static final Long ORGTEAM_ORGTYPE_NORMAL = 1010L;

    /**
     * Private, so the class is never instantiated.
     */
    private HBOSAdminOrgConstants() {
    }
}
