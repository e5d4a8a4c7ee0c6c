/*
 * Static queries that feed the virtual team tree on the left of the page. Child lookups read the
 * structure entity "odvta_virtteamstruct". Direct children are found by parent id. All descendants
 * are found by long-number prefix: getAllSubDeptDynamicObjectArray obtains the team's long number
 * through getAdminOrgLongNumber and getAdminOrgStructureDynamicObject, then matches it with LIKE.
 * The org type lookup reads the history entity instead.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @说明: 获取页面左侧树形结构
 */
public class VirtTeamLeftBarService {
    /**
     * Entity number of the structure relation rows queried by the tree methods below.
     */
    public static final String PAGE_ODVTA_VIRTTEAMSTRUCT = "odvta_virtteamstruct";
    /**
     * Separator between segments of a long number; appended before the wildcard so only deeper
     * levels match.
     */
    public static final String SPLIT_LONG_NUMBER = "!";
    /**
     * 通过虚拟团队id取得行政组织类型
     * @param orgId
     * @return
     */
    public static Long getAdminOrgTypeById(Long orgId){

        // Reads the history entity by row id; the caller must pass an id whose row exists and has
        // an administrative org type, since the getters are chained without checks.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("odvta_virtteamhis");
        QFilter orgFilter = new QFilter("id", "=", orgId);
        QFilter[] orgFilterArray = {orgFilter};
        DynamicObject adminOrg = serviceHelper.queryOne("adminorgtype", orgFilterArray);
        DynamicObject adminOrgType = adminOrg.getDynamicObject("adminorgtype");
        return adminOrgType.getLong("id");
    }
    /**
     * 通过虚拟团队ID取直接下级虚拟团队
     * @param orgId
     * @return
     */
    public static DynamicObject[] getSubDeptDynamicObjectArray(String orgId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_ODVTA_VIRTTEAMSTRUCT);
        // orgId must parse as a Long; Long.valueOf throws NumberFormatException otherwise.
        QFilter parentOrgFilter = new QFilter("parent", "=", Long.valueOf(orgId));
        QFilter[] orgFilterArray = {parentOrgFilter};
        return serviceHelper.query(orgFilterArray);
    }

    /**
     * 根据虚拟团队Id查找该虚拟团队下所有下级团队（包含直接下级或者递归下级）
     * @param virtId
     * @return
     */
    public static DynamicObject[] getAllSubDeptDynamicObjectArray(String virtId) {
        String longNumber = getAdminOrgLongNumber(Long.valueOf(virtId));
        // Example: long number "A!B" gives pattern "A!B!%", which matches "A!B!C" and deeper rows
        // but not "A!B" itself or a sibling like "A!BX".
        QFilter orgLongNumberFilter = new QFilter("longnumber", "like",longNumber+SPLIT_LONG_NUMBER+"%");
        QFilter[] orgFilterArray = {orgLongNumberFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_ODVTA_VIRTTEAMSTRUCT);
        // Only ids are loaded for the descendants.
        return serviceHelper.query("id", orgFilterArray);
    }
    /**
     * 通过虚拟团队id取得虚拟团队长编码
     *
     * @param virtId
     * @return
     */
    public static String getAdminOrgLongNumber(Long virtId) {
        DynamicObject orgObject =getAdminOrgStructureDynamicObject(virtId);
        // Returns the stored long number, or an empty string when the team has no structure row.
        if (orgObject !=null){
            return orgObject.get("longnumber").toString();
        }else {
            return "";
        }
    }
    /**
     * 通过虚拟团队id取得虚拟团队结构关系
     *
     * @param virtId
     * @return
     */
    public static DynamicObject getAdminOrgStructureDynamicObject(Long virtId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_ODVTA_VIRTTEAMSTRUCT);
        // Filters on the linked team's id, not the structure row's own id, and loads just id and
        // longnumber.
        QFilter orgFilter = new QFilter("virtteam.id", "=", virtId);
        QFilter[] orgFilterArray = {orgFilter};
        return serviceHelper.queryOne("id,longnumber", orgFilterArray);
    }
}
