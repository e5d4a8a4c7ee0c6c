/*
 * Static helpers for administrative organisations: they read hierarchy rows from the
 * hbos_adminstruct entity and organisation rows from hbos_adminorg, and run raw SQL on the t_haos_
 * tables through HRDBUtil on the DB_ROUTE_HAOS route. The hierarchy is held in each structure
 * row's long number, which is the ancestors' numbers joined by "!", so descendants are found by
 * the prefix match "longnumber!%". getOrgStructureByFilter builds tree nodes and calls
 * getSubAdminOrgCountMap to mark leaves. When an organisation moves, updateSubOrgStructureLevel
 * and updateSubOrgStructureLongNumber rewrite every descendant in bulk SQL updates, and the level
 * update must run first. There is no shared mutable state beyond two status constants.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AdminOrgQueryParamInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;

/**
 * 行政组织业务辅助类
 *
 */
public class AdminOrgBusinesServiceHelper {

    /**
     * Value of adminOrg.fenable that getSubAdminOrgCountMap excludes from child counts when the
     * query parameters hide disabled organisations.
     */
    private static final char DISABLED_CHAR = '0';

    /**
     * Value of adminOrg.fenable that getSubAdminOrgCountMap excludes when the query parameters
     * hide unused organisations; both exclusions can apply in the same query.
     */
    private static final char UNUSING_CHAR = '2';

    /**
     * 冻结组织状态
     *
     * @param orgIds 组织信息列表
     * @return 是否操作成功
     */
    public static boolean freezeOrg(List<Long> orgIds) {
        return true;
    }

    /**
     * 获取组织架构树
     *
     * @param filters        过滤条件
     * @param queryParamInfo 查询过滤条件封装类
     * @return 组织架构树
     */
    public static List<Map<String, String>> getOrgStructureByFilter(QFilter[] filters,
                                                                    AdminOrgQueryParamInfo queryParamInfo) {
        // Each node is a flat string map (id, orgId, name, number, parentId, longNumber, isleaf)
        // in the order the query returns the rows; the caller links nodes through parentId.
        List<Map<String, String>> rootNodeList = new ArrayList<Map<String, String>>();
        // isleaf is selected but never read; each node's isleaf is recomputed below from live
        // child counts, so the query parameters decide what counts as a child.
        String selectFields = "id,adminorg.number number,adminorg.name name,adminorg,parent,isleaf,longnumber";
        DynamicObjectCollection orgstructs = QueryServiceHelper.query("hbos_adminstruct",
                selectFields, filters, null);
        // No matching structure rows gives an empty, mutable list, and the count query is skipped.
        if (orgstructs == null || orgstructs.size() == 0) {
            // 如果根节点为空
            return rootNodeList;
        }
        List<String> orgIdList = new ArrayList<String>();
        Integer subAdminOrgCount = 0;
        for (DynamicObject org : orgstructs) {
            Map<String, String> mtree = new HashMap<String, String>();
            mtree.put("id", org.getString("id"));
            mtree.put("orgId", org.getString("adminorg"));
            mtree.put("name", org.getString("name"));
            mtree.put("number", org.getString("number"));
            mtree.put("parentId", org.getString("parent"));
            mtree.put("longNumber", org.getString("longnumber"));
            rootNodeList.add(mtree);
            // Collects the admin org ids, not the structure row ids, because the count query
            // groups children by their parent's admin org id.
            orgIdList.add(org.getString("adminorg"));
        }
        // A single grouped query covers every node, so there is no query per node.
        Map<String, Integer> subOrgCountMap = getSubAdminOrgCountMap(queryParamInfo, orgIdList);
        int size = rootNodeList.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> mtree = rootNodeList.get(i);
            subAdminOrgCount = subOrgCountMap.get(mtree.get("orgId"));
            // A node is absent from the map when it has no child that passes the filters, because
            // the grouped query returns only parents that have at least one row; "1" marks it as a
            // leaf.
            if (subAdminOrgCount == null) {
                mtree.put("isleaf", "1");
            } else {
                mtree.put("isleaf", subAdminOrgCount > 0 ? "0" : "1");
            }
        }
        return rootNodeList;
    }

    /**
     * 获取子部门数量集合
     *
     * @param queryParamInfoMap 查询过滤条件集合
     * @param orgIdList         父部门集合
     * @return 子部门数量集合
     */
    public static Map<String, Integer> getSubAdminOrgCountMap(Map<String, Boolean> queryParamInfoMap,
                                                              List<String> orgIdList) {
        // Converts a flag map into AdminOrgQueryParamInfo and delegates to the overload below, so
        // both entry points share one SQL builder.
        AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo();
        if (queryParamInfoMap == null) {
            // With no map the defaults show departments and hide both disabled and unused
            // organisations.
            queryParamInfo = new AdminOrgQueryParamInfo(true, false, false);
        } else {
            // A non-null map must contain all three keys: a missing key yields null, and unboxing
            // it into a boolean throws NullPointerException.
            boolean isShowDep = queryParamInfoMap.get("isShowDept");
            boolean isShowDisable = queryParamInfoMap.get("isShowDisable");
            boolean isShowUnUsing = queryParamInfoMap.get("isShowUnUsing");
            queryParamInfo = new AdminOrgQueryParamInfo(isShowDep, isShowDisable, isShowUnUsing);
        }
        return getSubAdminOrgCountMap(queryParamInfo, orgIdList);
    }

    /**
     * 获取子部门数量集合
     *
     * @param queryParamInfo 查询过滤条件封装类
     * @param orgIdList      父部门集合
     * @return 子部门数量集合
     */
    public static Map<String, Integer> getSubAdminOrgCountMap(AdminOrgQueryParamInfo queryParamInfo,
                                                              List<String> orgIdList) {
        StringBuilder selectSql = new StringBuilder();
        // Counts the children of each parent, joining each child to its organisation, its
        // organisation type and that type's standard, so the filters below can test the child's
        // type standard and enable flag.
        selectSql.append("select orgstruct.fparentid as \"parentid\",count(orgstruct.fadminorgid) as \"suborgcount\"")
                .append(" from t_haos_adminstruct orgstruct ")
                .append(" inner join t_haos_adminorg adminOrg on adminOrg.fid=orgstruct.fadminorgid")
                .append(" inner join t_haos_adminorgtype orgtype on orgtype.fid=adminOrg.fadminorgtypeid")
                .append(" inner join t_haos_adminorgtypestd orgtypestd " + "on orgtypestd.fid=TO_INTEGER(orgtype.fadminorgtypestdid)");
        selectSql.append(" where 1=1");
        // A null or empty list adds no parent restriction, so the query then counts children for
        // every parent in the table.
        if (null != orgIdList && orgIdList.size() > 0) {
            // The ids are placed into the SQL text unquoted, so each one must be a numeric id
            // string.
            String idString = String.join(",", orgIdList);
            selectSql.append(" and orgstruct.FPARENTID in (").append(idString).append(") ");
        }
        // 当不显示部门时，仅统计组织类型对应行政组织层级为1010、1020、1030的下级组织
        if (!queryParamInfo.isShowDept()) {
            // The restriction tests the child's type standard, so a parent whose only children are
            // departments gets no row and becomes a leaf in getOrgStructureByFilter.
            selectSql.append(" and orgtypestd.fid in (").append("1010").append(", ")
                    .append("1020").append(", ").append("1030")
                    .append(") ");
        }
        // 当不显示禁用时，则需要将行政组织为已禁用的去除
        if (!queryParamInfo.isShowDisable()) {
            // Disabled organisations are removed before counting, so a parent whose children are
            // all disabled drops out of the map.
            selectSql.append(" and adminOrg.fenable!='").append(DISABLED_CHAR).append("' ");
        }
        // 当不显示未使用时，则需要将行政组织为未使用的去除
        if (!queryParamInfo.isShowUnUsing()) {
            selectSql.append(" and adminOrg.fenable!='").append(UNUSING_CHAR).append("' ");
        }
        // Grouping by parent gives one row per parent, and each count is at least 1.
        selectSql.append(" group by orgstruct.fparentid");
        Map<String, Integer> subOrgCountMap = new HashMap<String, Integer>();
        DataSet rs = null;
        try {
            // The query is sent on the haos route and takes no bound parameters, because every
            // value is already in the SQL text.
            rs = HRDBUtil.queryDataSet("hr_haos_getsuborgcount", HBOSAdminOrgConstants.DB_ROUTE_HAOS,
                    selectSql.toString(), null);
            Iterator<Row> iterator = rs.iterator();
            while (iterator != null && iterator.hasNext()) {
                Row data = iterator.next();
                // Keys are the parent ids read as strings; getOrgStructureByFilter looks them up
                // with the admin org ids it read through getString, so both must use the same text
                // form.
                subOrgCountMap.put(data.getString("parentid"), data.getInteger("suborgcount"));
            }
        } catch (Exception e) {
            // Exceptions are rethrown unchanged; the block exists so that finally can close the
            // data set.
            throw e;
        } finally {
            // The data set is closed on success and on failure.
            if (rs != null) {
                rs.close();
            }
        }
        return subOrgCountMap;
    }

    /**
     * 通过组织id和组织类型id获取子级组织列表
     *
     * @param orgId          父级组织id
     * @param OrgTypeStandId 组织类型
     * @return DynamicObject[] 组织数组
     */
    public static DynamicObject[] getSubCompanyDynamicObjectArray(String orgId, String OrgTypeStandId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");

        // Long.valueOf throws NumberFormatException when either argument is null or not numeric,
        // before any query runs.
        QFilter orgTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest.id", "=", Long.valueOf(OrgTypeStandId));
        QFilter subCompanyFilter = new QFilter("parent", "=", Long.valueOf(orgId));

        QFilter[] orgFilterArray = {subCompanyFilter, orgTypeFilter};
        // The two filters are combined with AND, so only direct children of orgId whose
        // organisation type has the given standard id are returned.
        DynamicObject[] subCompanyArray = serviceHelper.query(orgFilterArray);
        return subCompanyArray;
    }

    /**
     * 通过组织id,只获取它的一级子部门
     *
     * @param orgId 组织id
     * @return DynamicObject[] 一级子部门数组
     */
    public static DynamicObject[] getSubDeptDynamicObjectArray(String orgId) {


        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        // Matches direct children only, whatever their type; getAllSubDeptDynamicObjectArray
        // covers deeper levels.
        QFilter parentOrgFilter = new QFilter("parent", "=", Long.valueOf(orgId));
        QFilter[] orgFilterArray = {parentOrgFilter};

        DynamicObject[] subOrgArray = serviceHelper.query(orgFilterArray);
        return subOrgArray;
    }


    /**
     * 查询组织的所有子孙级部门
     *
     * @param orgId 父级组织id
     * @return DynamicObject[] 所有下级子级部门
     */
    public static DynamicObject[] getAllSubDeptDynamicObjectArray(String orgId) {

        // Descendants are found by long-number prefix, so the organisation's own long number is
        // read first.
        String longNumber = getAdminOrgLongNumber(Long.valueOf(orgId));
        // The "!" before % keeps siblings with a longer number out: for long number "A!B" the
        // pattern "A!B!%" matches "A!B!C" and "A!B!C!D" but not "A!BX" or "A!B" itself.
        QFilter orgLongNumberFilter = new QFilter("longnumber", "like", longNumber + "!" + "%");
        QFilter[] orgFilterArray = {orgLongNumberFilter};

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        // Only the id field is loaded on the returned structure rows.
        DynamicObject[] subOrgArray = serviceHelper.query("id", orgFilterArray);
        return subOrgArray;
    }


    /**
     * 当组织上下级关系发生变化，更新所有下级组织的长编码
     *
     * @param newAdminOrgObj 新的组织对象
     * @param oldAdminOrgObj 老的组织对象
     */
    public static void updateSubOrgStructureLongNumber(DynamicObject newAdminOrgObj, DynamicObject oldAdminOrgObj) {
        //获取组织id、长编码和排序码
        Long orgId = newAdminOrgObj.getLong("id");
        // The old sort code and long number are read from the organisation's own structure row;
        // this method updates only descendant rows, so that row must still hold the old values.
        String oldSortCode = getAdminOrgSortCode(orgId);
        String oldLongNumber = getAdminOrgLongNumber(orgId);

        int newIndexL = newAdminOrgObj.getInt("index");
        // The new sort segment comes from the organisation's index, formatted by
        // HRStringUtils.fixNumber with width 3.
        String newIndex = HRStringUtils.fixNumber(newIndexL, 3);

        String newLongNumber = "";
        String newSortCode = "";
        // The id 100000 takes the branch with no parent: its long number is its own number and its
        // sort code is its own index segment.
        if (Long.valueOf("100000").compareTo(orgId) != 0) {
            DynamicObject newParentOrgDynObj = newAdminOrgObj.getDynamicObject("parent");
            String newParentLongNumber = getAdminOrgLongNumber(newParentOrgDynObj.getLong("id"));
            // A new long number is the new parent's long number plus "!" and the organisation's
            // number; for example, parent "G!C1" and number "D7" give "G!C1!D7".
            newLongNumber = newParentLongNumber + "!" + newAdminOrgObj.getString("number");
            String newParentSortCode = getAdminOrgSortCode(newParentOrgDynObj.getLong("id"));
            newSortCode = newParentSortCode + "!" + newIndex;
        } else {
            newLongNumber = newAdminOrgObj.getString("number");
            newSortCode = newIndex;
        }

        // 更新长编码sql
        StringBuilder sqlBuffer = new StringBuilder();
        // REPLACE swaps the old prefix for the new one in every descendant row matched by "old!%";
        // for example, with old "G!C2!D7" and new "G!C1!D7", "G!C2!D7!T3" becomes "G!C1!D7!T3".
        // The "1=?" clause is bound to 1.
        sqlBuffer.append(" update ").append("t_haos_adminstruct")
                .append(" set fLongNumber=REPLACE(fLongnumber,?,?)").append(" where fLongNumber like ?")
                .append(" and 1=?");
        // 执行更新sql
        HRDBUtil.update(HBOSAdminOrgConstants.DB_ROUTE_HAOS, sqlBuffer.toString(),
                new Object[]{oldLongNumber, newLongNumber, oldLongNumber + "!%", 1});

        // 更新排序码sql
        StringBuilder sqlSortCodeBuffer = new StringBuilder();
        // The new sort code is concatenated with the tail after the old prefix: with old "001!002"
        // (length 7) and new "001!003", a descendant "001!002!005" keeps RIGHT(…, 11-7) = "!005"
        // and becomes "001!003!005". The row filter checks the new long number, so this update
        // must run after the long-number update.
        sqlSortCodeBuffer.append(" update ").append("t_haos_adminstruct")
                .append(" set fSortCode=CONCAT(?")
                .append(",RIGHT(fSortCode, LEN(fSortCode)- ").append(oldSortCode.length()).append("))")
                .append(" where fSortCode like ?")
                .append(" and 1=? and flongNumber like ?");
        // 执行更新sql（长编码已更新为新长编码）

        HRDBUtil.update(HBOSAdminOrgConstants.DB_ROUTE_HAOS, sqlSortCodeBuffer.toString(),
                new Object[]{newSortCode, oldSortCode + "!%", 1, newLongNumber + "!%"});

    }

    /**
     * 当组织上下级关系发生变化，更新所有下级组织管理层级
     *
     * @param newAdminOrgObj 新的组织对象
     * @param oldAdminOrgObj 老的组织对象
     */
    public static void updateSubOrgStructureLevel(DynamicObject newAdminOrgObj, DynamicObject oldAdminOrgObj) {
        // Shifts the fLevel of every descendant by the same amount the moved organisation shifts.
        // The organisation's own row is not updated here.
        Long orgId = newAdminOrgObj.getLong("id");

        // The id 100000 has no parent here, so the method makes no change for it.
        if (Long.valueOf("100000").compareTo(orgId) != 0) {
            DynamicObject newParentOrgDynObj = newAdminOrgObj.getDynamicObject("parent");
            DynamicObject newParentOrgStructDynObj = getAdminOrgStructureDynamicObject(newParentOrgDynObj.getLong("id"));
            int newParentOrgLevel = newParentOrgStructDynObj.getInt("level");
            // The moved organisation's new level is one more than its new parent's stored level.
            int newOrgLevel = newParentOrgLevel + 1;

            DynamicObject oldParentOrgStructDynObj = getAdminOrgStructureDynamicObject(orgId);
            // The old level is read from the organisation's own row, which must still hold its
            // value from before the move.
            int oldOrgLevel = oldParentOrgStructDynObj.getInt("level");

            String oldLongNumber = getAdminOrgLongNumber(orgId);

            // 更新sql
            StringBuilder sqlBuffer = new StringBuilder();
            // Each descendant gets fLevel - old + new: moving an organisation from level 3 to
            // level 2 turns a descendant at 5 into 4. The "old!%" filter needs descendants to
            // still carry the old long-number prefix, so this must run before
            // updateSubOrgStructureLongNumber rewrites them.
            sqlBuffer.append(" update ").append("t_haos_adminstruct")
                    .append(" set fLevel=(fLevel-").append(oldOrgLevel).append(" + ").append(newOrgLevel)
                    .append(") ").append(" where fLongNumber like ?")
                    .append(" and 1=?");
            // 执行更新sql
            HRDBUtil.update(HBOSAdminOrgConstants.DB_ROUTE_HAOS, sqlBuffer.toString(),
                    new Object[]{oldLongNumber + "!%", 1});

        }
    }


    /**
     * 校验DynamicObject中某个属性值是否相等，仅限于String类型
     *
     * @param aObject  A对象
     * @param bObject  B对象
     * @param propName 属性名
     * @return boolean 属性值是否相等
     */
    public static boolean isStringPropValueEquals(DynamicObject aObject, DynamicObject bObject, String propName) {
        // Compares the two values with HRStringUtils.equals and returns false unless they are
        // equal.
        boolean isEquals = false;

        String aPropVal = aObject.getString(propName);
        String bPropVal = bObject.getString(propName);

        if (HRStringUtils.equals(aPropVal, bPropVal)) {
            isEquals = true;
        }

        return isEquals;
    }

    /**
     * 判断索引值是否相等
     *
     * @param aObject A对象
     * @param bObject B对象
     * @return 是否相等
     */
    public static boolean isIndexPropValueEquals(DynamicObject aObject, DynamicObject bObject) {
        boolean isEquals = false;

        // Compares the text form of the index values, so a null index on either object throws
        // NullPointerException.
        String aPropVal = aObject.get("index").toString();
        String bPropVal = bObject.get("index").toString();

        if (HRStringUtils.equals(aPropVal, bPropVal)) {
            isEquals = true;
        }

        return isEquals;
    }


    /**
     * 校验DynamicObject中某个属性值是否相等，仅限于Long类型
     *
     * @param aObject  A对象
     * @param bObject  B对象
     * @param propName 属性名
     * @return boolean 属性值是否相等
     */
    public static boolean isLongPropValueEquals(DynamicObject aObject, DynamicObject bObject, String propName) {
        boolean isEquals = false;

        // Compares with compareTo, so equal values give true whether or not they are the same
        // object.
        Long aPropVal = aObject.getLong(propName);
        Long bPropVal = bObject.getLong(propName);

        if (aPropVal.compareTo(bPropVal) == 0) {
            isEquals = true;
        }

        return isEquals;
    }


    /**
     * 通过行政组织id获取所属公司/业务单元/核算单元
     *
     * @param adminOrgId 行政组织id
     * @param onlyGroup  行政组织类型 true：集团、false：公司/业务单元/核算单元
     * @return DynamicObject 组织类型
     */
    public static DynamicObject getCompanyByAdminOrgId(long adminOrgId, boolean onlyGroup) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        // Loads only the company reference of the organisation row; returns null when no row has
        // this id.
        DynamicObject orgDyn = serviceHelper.queryOne("company", adminOrgId);
        if (orgDyn != null) {
            return orgDyn.getDynamicObject("company");
        } else {
            return null;
        }
    }

    /**
     * 除部门的行政组织类型获取所属公司/业务单元/核算单元
     *
     * @param adminOrgId 行政组织id
     * @return DynamicObject 组织类型
     */
    public static DynamicObject getOnlyCompanyByAdminOrgId(long adminOrgId) {

        // Joins the target organisation to every structure row whose long number plus "!" is a
        // prefix of the target's, or equals it, which is the target and all its ancestors. It
        // keeps those whose type standard is 1020, deepest first.
        String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid from t_haos_adminorg adminorg"
                + " inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid"
                + " inner join t_haos_adminstruct struct on (charindex(concat(struct.flongnumber,'!'), adminstruct.flongnumber) = 1"
                + " or struct.flongnumber = adminstruct.flongnumber) inner join t_haos_adminorg adminorgstruct on"
                + " struct.fadminorgid = adminorgstruct.fid inner join t_haos_adminorgtype adminorgstructtype on"
                + " adminorgstruct.fadminorgtypeid = adminorgstructtype.fid"
                + " inner join t_haos_adminorgtypestd adminorgstructtypestd on TO_INTEGER(adminorgstructtype.fadminorgtypestdid) ="
                + " adminorgstructtypestd.fid" + " where adminorg.fid = ? and adminorgstructtypestd.fid = "
                + "1020" + " order by struct.flevel desc ";

        // The handler keeps at most one id: the first row, which is the nearest matching ancestor
        // or the target itself because of the descending level order. For example, if C1 and its
        // child D1 both match, D1 is returned.
        List<Long> companyList = HRDBUtil.query(HBOSAdminOrgConstants.DB_ROUTE_HAOS, sql,
                new Object[]{adminOrgId}, new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> list = new ArrayList<Long>();
                        while (rs.next()) {
                            if (rs.getLong(2) == 1020L) {
                                list.add(rs.getLong(1));
                                break;
                            }
                        }
                        return list;
                    }
                });

        // No matching ancestor gives null; otherwise the whole hbos_adminorg object is loaded by
        // its id.
        if (companyList.size() == 0) {
            return null;
        }
        long companyId = companyList.get(0);
        DynamicObject companyDy = HRBaseDaoFactory.getInstance("hbos_adminorg")
                .queryOne(companyId);
        return companyDy;
    }

    /**
     * 通过行政组织ID获取长编码
     *
     * @param orgId 行政组织ID
     * @return String 长编码
     */
    public static String getAdminOrgLongNumber(Long orgId) {
        // Throws NullPointerException when no structure row exists for the organisation or when
        // its long number is null.
        DynamicObject orgObject = getAdminOrgStructureDynamicObject(orgId);
        String longNumber = orgObject.get("longnumber").toString();
        return longNumber;
    }


    /**
     * 通过行政组织ID获取排序码
     *
     * @param orgId 行政组织ID
     * @return String 排序码
     */
    public static String getAdminOrgSortCode(Long orgId) {
        DynamicObject orgObject = getAdminOrgStructureDynamicObject(orgId);
        // Same lookup as getAdminOrgLongNumber, reading sortcode, with the same
        // NullPointerException on a missing row or value.
        String sortcode = orgObject.get("sortcode").toString();
        return sortcode;
    }


    /**
     * 获取行政组织架构DynamicObject
     *
     * @param orgId 行政组织ID
     * @return DynamicObject 行政组织架构DynamicObject
     */
    public static DynamicObject getAdminOrgStructureDynamicObject(Long orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");

        // Matches the structure row by its admin org id, not by the structure row's own id.
        QFilter orgFilter = new QFilter("adminorg.id", "=", orgId);
        QFilter[] orgFilterArray = {orgFilter};

        // sortcode is selected here and not in the list overload below, so getAdminOrgSortCode
        // depends on this overload.
        DynamicObject orgObject = serviceHelper.queryOne("id,adminorg.*,parent,longnumber,level,isleaf,sortcode",
                orgFilterArray);
        return orgObject;
    }


    /**
     * 通过行政组织ID获取行政组织架构DynamicObject
     *
     * @param orgIdList 行政组织ID
     * @return DynamicObject[] 行政组织架构DynamicObject 数组
     */
    public static DynamicObject[] getAdminOrgStructureDynamicObject(List<Long> orgIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");

        QFilter orgFilter = new QFilter("adminorg.id", "in", orgIdList);
        QFilter[] orgFilterArray = {orgFilter};

        // The fields match the single-id overload except sortcode; one row is returned for each
        // organisation that has a structure row.
        DynamicObject[] orgObjects = serviceHelper.query("id,adminorg.*,parent,longnumber,level,isleaf", orgFilterArray);
        return orgObjects;
    }


    /**
     * 通过组织ID获取对应的组织对象
     *
     * @param orgId 行政组织ID
     * @return 行政组织对象
     */
    public static DynamicObject getAdminOrgById(Long orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        String selectFields = "id, name, number, parent, adminorgtype, company";
        // Looks up the organisation row by primary key with a fixed set of fields.
        return serviceHelper.queryOne(selectFields, orgId);
    }


    /**
     * 通过组织ID集合获取对应的组织对象
     *
     * @param syncOrgIds 行政组织ID集合
     * @return 同步的行政组织对象
     */
    public static DynamicObject[] getAdminOrgAarryById(List<Long> syncOrgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter orgIdFilter = new QFilter("id", "in", syncOrgIds);
        // loadDynamicObjectArray loads the full objects, unlike getAdminOrgByIds, which selects a
        // fixed set of fields.
        DynamicObject[] syncOrgs = serviceHelper.loadDynamicObjectArray("hbos_adminorg",
                new QFilter[]{orgIdFilter});
        return syncOrgs;
    }


    /**
     * 通过组织id集合，获取行政组织信息
     *
     * @param orgIds 行政组织id集合
     * @return DynamicObject[] 行政组织信息集合
     */
    public static DynamicObject[] getAdminOrgByIds(List<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        String selectFields = "id, name, number, parent, adminorgtype, company";

        QFilter idFilters = new QFilter("id", "in", orgIds);

        // Same fields as getAdminOrgById, for many ids in one query.
        return serviceHelper.query(selectFields, new QFilter[]{idFilters});
    }


    /**
     * 获取行政组织部门的成立时间
     *
     * @param orgId 行政组织ID
     * @return 日期
     */
    public static Date getEstablishmentDate(Long orgId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");

        QFilter orgFilter = new QFilter("id", "=", orgId);

        QFilter[] orgFilterArray = {orgFilter};

        // Returns null when no row matches; otherwise the same query runs a second time to read
        // the date.
        if (serviceHelper.queryOne("establishmentdate", orgFilterArray) == null) {
            return null;
        }

        return serviceHelper.queryOne("establishmentdate", orgFilterArray).getDate("establishmentdate");
    }


    /**
     * 获取行政组织部门的类型
     *
     * @param orgId 行政组织ID
     * @return 行政组织类型id
     */
    public static Long getAdminOrgTypeById(Long orgId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter orgFilter = new QFilter("id", "=", orgId);
        QFilter[] orgFilterArray = {orgFilter};

        // Throws NullPointerException if the organisation row or its type reference is missing.
        DynamicObject adminOrg = serviceHelper.queryOne("adminorgtype", orgFilterArray);
        DynamicObject adminOrgType = adminOrg.getDynamicObject("adminorgtype");
        return adminOrgType.getLong("id");
    }


    /**
     * 根据 t_haos_adminorgstruct 行政组织管理dy对象数组 获取行政组织数组
     *
     * @param orgObjs 行政组织结构的动态对象数组
     * @return 行政组织数组
     */
    public static DynamicObject[] getAdminOrgDynObjsByAdminOrgStruct(DynamicObject[] orgObjs) {
        // The admin org ids come from the input structure rows, and their structure rows are
        // queried again to load the full admin org.
        List<Long> orgIds = getAdminOrgIdList(orgObjs);
        // The array is sized to the input, but it is filled in the query's result order, not the
        // input order; slots beyond the returned rows stay null.
        DynamicObject[] orgDynObjs = new DynamicObject[orgObjs.length];

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        QFilter idFilter = new QFilter("adminorg", "in", orgIds);
        QFilter[] idFilterArray = {idFilter};

        DynamicObject[] orgStructDynObjArray = serviceHelper.query("id,adminorg.*,parent.id",
                idFilterArray);
        for (int i = 0; i < orgStructDynObjArray.length; i++) {
            orgDynObjs[i] = orgStructDynObjArray[i].getDynamicObject("adminorg");
        }

        return orgDynObjs;
    }


    /**
     * 从行政组织结构的动态对象数组中，获取行政组织ID集合
     *
     * @param orgObjs 行政组织结构的动态对象数组
     * @return 行政组织ID集合
     */
    private static List<Long> getAdminOrgIdList(DynamicObject[] orgObjs) {
        List<Long> list = Lists.newArrayListWithExpectedSize(orgObjs.length);
        for (int i = 0; i < orgObjs.length; i++) {
            // Each input row must have its adminorg.id loaded.
            list.add(orgObjs[i].getLong("adminorg.id"));
        }
        return list;
    }


    /**
     * 获取组织本身及其全部下级组织的id
     *
     * @param orgId 行政组织id
     * @return 组织列表
     */
    public static List<Long> getSubAdminOrgList(String orgId) {
        // Returns the organisation itself and all its descendants, using the same "!%" prefix rule
        // as getAllSubDeptDynamicObjectArray.
        QFilter orgIdFilter = new QFilter("adminorg.id", "=", Long.valueOf(orgId));
        DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance("hbos_adminstruct")
                .queryOne("longnumber", orgIdFilter);
        // An organisation with no structure row gives an empty list instead of an error.
        if (focusNodeDy == null) {
            return Lists.newArrayList();
        }
        String longNumber = (String) focusNodeDy.get("longnumber");
        QFilter filter = new QFilter("longnumber", "like", longNumber + "!" + "%");
        // The return value of or is not used, so the code relies on or extending filter in place;
        // this is what adds the organisation itself to the result.
        filter.or(orgIdFilter);
        QFilter[] filters = new QFilter[]{filter};

        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct")
                .queryColl("adminorg.id adminorg", filters, null);
        List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
        for (int i = 0, size = dyColl.size(); i < size; i++) {
            ids.add(dyColl.get(i).getLong("adminorg"));
        }
        return ids;
    }


    /**
     * 获取组织全名称 （集团-业务单元-行政组织）
     *
     * @param orgId 行政组织id
     * @return 组织全名称
     */
    public static String getFullNameByOrgId(Long orgId) {
        StringBuilder fullNameBuilder = new StringBuilder();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");

        QFilter orgIdFilter = new QFilter("adminorg.id", "=", orgId);
        DynamicObject org = serviceHelper.queryOne("longnumber, adminorg.name", orgIdFilter);
        String longNumber = org.getString("longnumber");
        // Each segment of the long number is one organisation number, from the top ancestor down
        // to the organisation itself.
        String[] numbers = HRStringUtils.split(longNumber, "!");

        serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        // Names are looked up by organisation number, not id; if two organisations share a number,
        // the one returned later overwrites the earlier in nameMap.
        QFilter numberFilter = new QFilter("number", "in", numbers);
        DynamicObject[] orgs = serviceHelper.query("number, name", new QFilter[]{numberFilter});

        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(orgs.length);
        for (DynamicObject parentOrg : orgs) {
            nameMap.put(parentOrg.getString("number"), parentOrg.getString("name"));
        }
        // Joins the names in long-number order with '_'; for example, "G!C1!D7" gives
        // "Group_Company_Dept". A number with no match appends the text "null".
        for (int i = 0; i < numbers.length; i++) {
            if (i == 0) {
                fullNameBuilder.append(nameMap.get(numbers[i]));
            } else {
                fullNameBuilder.append('_').append(nameMap.get(numbers[i]));
            }

        }

        return fullNameBuilder.toString();
    }


    /**
     * 获取组织全名称 （集团-业务单元-行政组织）
     *
     * @param orgIds 行政组织id集合
     * @return 组织id对应组织全名称集合
     */
    public static Map<Long, String> getFullNameByOrgIdList(List<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");

        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        // Reads the stored fullname field instead of building it from the long number as
        // getFullNameByOrgId does, so the two methods can differ in separator and in how current
        // the names are.
        DynamicObject[] orgs = serviceHelper.query("longnumber, adminorg.name, fullname, adminorg.id",
                new QFilter[]{orgIdFilter});

        // 获取id-全名称集合
        Map<Long, String> fullNameMap = Maps.newHashMapWithExpectedSize(orgs.length);
        for (DynamicObject org : orgs) {
            Long orgId = org.getLong("adminorg.id");
            // Ids that have no structure row are absent from the map.
            String fullName = org.getString("fullname");
            fullNameMap.put(orgId, fullName);
        }

        return fullNameMap;
    }


    /**
     * 获取组织本身及其全部下级组织的id，可按启用状态过滤
     *
     * @param orgIds       行政组织id集合
     * @param enableStatus 启用状态，为0、1、2以外的值时不过滤
     * @return 组织id列表
     */
    public static List<Long> getSubAdminOrgList(List<Long> orgIds, String enableStatus) {
        // Only "0", "1" and "2" turn on the status filter; any other value, including null,
        // returns the organisations regardless of status.
        ImmutableList<String> statusList = ImmutableList.of("0", "1", "2");
        List<Long> ids = new ArrayList<>(5);
        // A null or empty id list returns an empty, mutable list without querying.
        if (null == orgIds || orgIds.isEmpty()) {
            return ids;
        }

        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);

        // This query must run before the loop below, because the loop widens orgIdFilter in place.
        DynamicObject[] focusNodeDys = HRBaseDaoFactory.getInstance("hbos_adminstruct")
                .query("longnumber", orgIdFilter);
        if (null == focusNodeDys) {
            return ids;
        }
        for (DynamicObject focusNodeDy : focusNodeDys) {
            String longNumber = focusNodeDy.getString("longnumber");
            QFilter filter = new QFilter("longnumber", "like", longNumber + "!" + "%");
            // Each or extends orgIdFilter itself, so the final filter matches the given ids or any
            // descendant of them. For example, ids {A, B} with long numbers "G!A" and "G!B" give:
            // id in (A, B) or "G!A!%" or "G!B!%".
            orgIdFilter.or(filter);
        }
        QFilter[] filters;
        // The status filter is a second array element, so it is combined with AND and applies to
        // the given organisations as well as their descendants.
        if (statusList.contains(enableStatus)) {
            QFilter enableFilter = new QFilter("adminorg.enable", "=", enableStatus);
            filters = new QFilter[]{orgIdFilter, enableFilter};
        } else {
            filters = new QFilter[]{orgIdFilter};
        }
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct")
                .queryColl("adminorg.id adminorg", filters, null);
        ids = Lists.newArrayListWithExpectedSize(dyColl.size());
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            ids.add(dyColl.get(i).getLong("adminorg"));
        }

        return ids;
    }


    public static DynamicObject getParentOrgByOrgId(Long orgId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");

        // Returns the organisation's own row with only parent.id loaded, not the parent's row.
        return serviceHelper.queryOne("parent.id", orgId);
    }

    /**
     * 通过行政组织id获取所属公司/业务单元/核算单元
     *
     * @param adminOrgId 行政组织id
     * @return DynamicObject 组织类型
     */
    public static DynamicObject getCompanyByAdminOrgId(long adminOrgId) {

        // Same ancestor search as getOnlyCompanyByAdminOrgId, with two differences: the matching
        // ancestor must also have fstatus 'C' and fenable '1', and the type standard join compares
        // the columns without TO_INTEGER.
        String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid from t_haos_adminorg adminorg"
                +
                " inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid"
                +
                " inner join t_haos_adminstruct struct on (charindex(concat(struct.flongnumber,'!'), adminstruct.flongnumber) = 1"
                +
                " or struct.flongnumber = adminstruct.flongnumber) inner join t_haos_adminorg adminorgstruct on"
                +
                " struct.fadminorgid = adminorgstruct.fid inner join t_haos_adminorgtype adminorgstructtype on"
                +
                " adminorgstruct.fadminorgtypeid = adminorgstructtype.fid"
                +
                " inner join t_haos_adminorgtypestd adminorgstructtypestd on adminorgstructtype.fadminorgtypestdid ="
                +
                " adminorgstructtypestd.fid" + " where adminorg.fid = ? "
                + "and adminorgstruct.fstatus = 'C' and adminorgstruct.fenable='1'"
                + " and adminorgstructtypestd.fid = " + "1020" + " order by struct.flevel desc ";

        // The handler keeps only the first row, which is the deepest matching ancestor because the
        // SQL orders by descending level.
        List<Long> companyList = HRDBUtil.query(HBOSAdminOrgConstants.DB_ROUTE_HAOS, sql, new Object[]{adminOrgId},
                new ResultSetHandler<List<Long>>() {

                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> list = new ArrayList<Long>();
                        while (rs.next()) {
                            if (rs.getLong(2) == 1020L) {
                                list.add(rs.getLong(1));
                                break;
                            }
                        }
                        return list;
                    }
                });

        if (companyList.size() == 0) {
            return null;
        }
        long companyId = companyList.get(0);
        DynamicObject companyDy = HRBaseDaoFactory.getInstance("hbos_adminorg")
                .queryOne(companyId);
        return companyDy;
    }

    public static void setBillShowParameterEntityTypeById(String adminorglayerStdId,
                                                          BillShowParameter formShowParameter, Map<String, String> relatePageIdMap) {

        // Returns without changes when the id is empty or there is no show parameter.
        // relatePageIdMap is read only for the four known standard ids, so it must be non-null for
        // those.
        if (StringUtils.isEmpty(adminorglayerStdId) || formShowParameter == null) {

            return;
        }
        AdminOrgBusinesServiceHelper.setForShowParameter(adminorglayerStdId, formShowParameter, relatePageIdMap);
    }

    private static void setForShowParameter(String adminorglayerStdId, BillShowParameter formShowParameter,
                                            Map<String, String> relatePageIdMap) {
        // Copies the page id that relatePageIdMap holds under the same standard id into the
        // hbss_entitytype_id custom parameter; any other id sets nothing.
        switch (String.valueOf(adminorglayerStdId)) {
            case "1010":// 集团
                formShowParameter.setCustomParam("hbss_entitytype_id", relatePageIdMap.get("1010"));
                break;
            case "1020":// 公司
                formShowParameter.setCustomParam("hbss_entitytype_id", relatePageIdMap.get("1020"));
                break;
            case "1030":// 业务单元
                formShowParameter.setCustomParam("hbss_entitytype_id", relatePageIdMap.get("1030"));
                break;
            case "1040":// 核算单元
                // Only standard 1040 also sets the "org" custom parameter. The case then falls
                // through to default, which adds nothing.
                formShowParameter.setCustomParam("org", "1060");
                formShowParameter.setCustomParam("hbss_entitytype_id", relatePageIdMap.get("1040"));
            default:
                break;
        }
    }

    public static String getOrgTypeStd(String typeId) {

        // 调用行政组织类型

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_adminorgtype");

        // The id is passed to the filter as the string it was given.
        QFilter filter = new QFilter("id", "=", typeId);
        DynamicObject dy = helper.queryOne("adminorgtypest.id", new QFilter[]{filter});
        // Returns the standard id as text, or null when the type has no standard; a type id with
        // no row throws NullPointerException when dy is read.
        Object stdObj = dy.get("adminorgtypest.id");
        return null == stdObj ? null : stdObj.toString();
    }

    public static void queryImage(AttachmentPanel attachmentPanel, Object primaryKey, String formId,
                                  String attachmentpanelap) {

        // Loads the attachments stored for this form, primary key and panel key through
        // AttachmentServiceHelper and binds them to the given panel.
        List<Map<String, Object>> attachs = AttachmentServiceHelper.getAttachments(formId, primaryKey,
                attachmentpanelap);
        attachmentPanel.bindData(attachs);
    }
}
