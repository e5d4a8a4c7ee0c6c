/*
 * Declares the single moveOrg operation along with the entity-name constants used by the
 * implementations. Its default genId asks the ORM for a new long id for the named entity.
 */
package kd.hrmp.hbos.business.service.his;

import kd.bos.orm.ORM;

/**
 * 组织移动策略接口
 *
 */
@FunctionalInterface
public interface OrgMoveStrategy {

    public static final String HBSS_REPORTINGRELATION = "hbss_reportingrelation";
    public static final String HBSS_WORKROLES = "hbss_workroles";
    public static final String HBSS_WORKROLES_LIST = "hbss_workroleslist";
    public static final String HAOS_POSITION = "haos_position";
    /**
     * 移动组织
     */
    void moveOrg();

    /**
     * 获取orm生成的id
     * @param entityName 目标实体标识
     * @return 生成的id
     */
    default Long genId(String entityName){
        return ORM.create().genLongId(entityName);
    }
}
