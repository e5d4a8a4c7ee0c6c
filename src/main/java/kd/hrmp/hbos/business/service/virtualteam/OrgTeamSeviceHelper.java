/*
 * Queries the admin organization structure entity and the org-team structure, always with one
 * fixed field list and sort order so every caller gets rows of the same shape. The org-id lookups
 * filter only by ids. The long-number and parent lookups also keep only organizations whose type
 * is in a fixed id set. Each query goes through HRBaseDaoFactory for the named entity.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

public class OrgTeamSeviceHelper {

    /**
     * Aliases adminorg.id, name and enable to short names so callers read id, name and enable
     * directly from each row.
     */
    private static final String ADMINSTRUCT_SELECTFIELDS = "adminorg.id id, adminorg.name name,parent,structlongnumber,isleaf, sortcode, adminorg.enable enable";
    private static final String ADMINSTRUCT_SORTFIELDS = "sortcode,longnumber";


    public static DynamicObjectCollection getAdminStructByOrgIds(List<Long> orgIdList) {
        QFilter adminIdFilter = new QFilter("adminorg.id", QCP.in, orgIdList);
        return queryColl("haos_adminstruct",
                ADMINSTRUCT_SELECTFIELDS, new QFilter[]{adminIdFilter}, ADMINSTRUCT_SORTFIELDS);
    }

    public static DynamicObjectCollection getChildAdminStructByStructLongNumber(String structLongNumber, List<Long> orgIdList) {
        // Builds a LIKE pattern of the parent long number, then "!", then a wildcard. For "A!B"
        // this matches descendants such as "A!B!C" but not "A!B" itself or a sibling like "A!BC".
        String conditionStr = structLongNumber + "!" + '%';
        QFilter structLongNumFilter = new QFilter("structlongnumber", QCP.like, conditionStr);
        // Descendants are further limited to the given org ids, so an org outside orgIdList is
        // never returned even when it lies under the structure.
        QFilter adminIdFilter = new QFilter("adminorg.id", QCP.in, orgIdList);
        return queryColl("haos_adminstruct",
                ADMINSTRUCT_SELECTFIELDS, new QFilter[]{structLongNumFilter, adminIdFilter}, ADMINSTRUCT_SORTFIELDS);
    }


    public static DynamicObjectCollection getAdminStructByStructLongNumber(List<String> structLongNumbers) {
        QFilter filter = new QFilter("structlongnumber", QCP.in, structLongNumbers);
        // Unlike the id-based lookups, this one and the parent lookup add the organization-type
        // filter.
        QFilter[] filters =  getFilterArrayByFilterParams(filter);
        return queryColl("haos_adminstruct",
                ADMINSTRUCT_SELECTFIELDS, filters, ADMINSTRUCT_SORTFIELDS);
    }


    public static DynamicObjectCollection getAdminStructByParentId(Object parentId) {
        QFilter filter = new QFilter("parent", QCP.equals, parentId);
        QFilter[] filters =  getFilterArrayByFilterParams(filter);
        return queryColl("haos_adminstruct",
                ADMINSTRUCT_SELECTFIELDS, filters, ADMINSTRUCT_SORTFIELDS);
    }



    /** 查询组织团队结构，按结构长编码排序 **/
    public static DynamicObjectCollection getOrgTeamStruct(String entityName, String selectFields, QFilter[] filter) {
        // Rows come back ordered by structure long number, so a parent precedes its descendants in
        // the collection.
        return queryColl(entityName, selectFields, filter, "structlongnumber");
    }


    /** 按过滤条件查询单个对象 **/
    public static DynamicObject queryOne(String page, String selectField, QFilter[] filters) {
        return HRBaseDaoFactory.getInstance(page).queryOne(selectField, filters);
    }

    /** 按过滤条件和排序查询集合 **/
    private static DynamicObjectCollection queryColl(String page, String selectField, QFilter[] filters, String orderBys) {
        return HRBaseDaoFactory.getInstance(page).queryColl(selectField, filters, orderBys);
    }

    /** 追加行政组织类型过滤条件 **/
    private static QFilter[] getFilterArrayByFilterParams(QFilter filter){
        // Builds the fixed set of organization type ids, which is paired with the caller's filter
        // through an AND on adminorg.adminorgtype.adminorgtypest.
        Set<Long> idSet = new HashSet<>();
        idSet.add(1020L);
        idSet.add(1010L);
        idSet.add(1030L);
        idSet.add(1040L);
        QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", QCP.in, idSet);
        return new QFilter[]{filter, companyTypeFilter};
    }

}
