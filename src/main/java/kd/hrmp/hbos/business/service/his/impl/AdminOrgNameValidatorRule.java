/*
 * Rejects a change bill that renames an administrative organization to a name already used by
 * another organization under the same parent. ruleValidate finds the name currently in effect,
 * taken from the context's cached history record or else from a query on the history entity. Only
 * when that name exists and differs from the bill's name does it run the duplicate check. That
 * check runs SQL over the structure and organization history tables to find parents that already
 * hold a differently identified organization with the new name in the current language. It then
 * confirms those parents have history rows with status 1 or 0, and only then reports an error that
 * names the first of them.
 */
package kd.hrmp.hbos.business.service.his.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;

import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

public class AdminOrgNameValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {
    
    /**
     * Bound twice into the SQL, once for the structure history status list and once for the
     * organization history status list; each clause is written with exactly three placeholders, so
     * this array must keep three entries.
     */
    private static final Object[] DATASTATUS_ARR = new Object[] {"0", "1", "2"};
    
    @Override
    public boolean ruleValidate(DynamicObject billDy, AdminOrgValidContext context) {
        Long orgId = billDy.getLong("adminorg.id");
        AdminOrgPageInfoModel adminOrgPageInfoModel = context.getAdminOrgPageInfoModel();
        String adminorgHisPageNumber = adminOrgPageInfoModel.getAdminorgHisPageNumber();
        DynamicObject orgInfoDy = context.getDynamicObjectByOrgIdAndHisEntityNumber(orgId, adminorgHisPageNumber);
        // The record cached in the context takes precedence; the history query runs only when the
        // context has none for this org.
        String effectingName = Optional.ofNullable(orgInfoDy).map(dy -> dy.getString("name"))
            .orElseGet(() -> queryOrgNameEffecting(orgId, context));
        String changedName = billDy.getString("name");
        // An empty effective name (no current history) or an unchanged name skips the duplicate
        // check and passes.
        if (!HRStringUtils.isEmpty(effectingName) && !HRStringUtils.equals(effectingName, changedName)) {
            return validateOrgNameDuplicate(billDy, context);
        }
        return true;
    }
    
    /**
     * Returns the name of the first history row for this org with datastatus 1, or null when there
     * is none, which ruleValidate then treats as passing.
     */
    private String queryOrgNameEffecting(Long orgId, AdminOrgValidContext context) {
        String adminorgHisPageNumber = context.getAdminOrgPageInfoModel().getAdminorgHisPageNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(adminorgHisPageNumber);
        QFilter[] filters = new QFilter[] {new QFilter("bo", "=", orgId),
            new QFilter("datastatus", "=", "1")};
        try (DataSet dataSet = serviceHelper.queryDataSet("AdminOrgNameValidatorRule.queryOrgNameEffecting", "name", filters)
            .top(1)) {
            if (!dataSet.hasNext()) {
                //历史组织找不到视为新组织，不抛异常，可继续校验组织名称
                return null;
            }
            return dataSet.next().getString("name");
        }
        
    }
    
    /**
     * Passes when no parent holds the new name, or when none of the returned parents has a history
     * row with datastatus 1 or 0; otherwise it adds one error built from the first row's name and
     * fails.
     */
    private boolean validateOrgNameDuplicate(DynamicObject billDy, AdminOrgValidContext context) {
        List<Long> parentOrgList = queryParentOrg(billDy);
        if (CollectionUtils.isEmpty(parentOrgList)) {
            return true;
        }
        String adminorgHisPageNumber = context.getAdminOrgPageInfoModel().getAdminorgHisPageNumber();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(adminorgHisPageNumber);
        
        String selectFields = Joiner.on(",").join(new String[] {"bo", "name", "number"});
        
        // Looks up the parents themselves (bo in the parent id list), not the clashing
        // organizations, so the error message shows the parent's name.
        QFilter[] filters =
            new QFilter[] {new QFilter("bo", "in", parentOrgList), new QFilter("datastatus", "in", Lists.newArrayList("1", "0"))};
        DynamicObjectCollection dyColl = serviceHelper.queryOriginalCollection(selectFields, filters);
        if (CollectionUtils.isEmpty(dyColl)) {
            return true;
        }
        context.addErrorInfo(ResManager.loadResFormat("行政组织%1下已经存在重名的行政组织，请重新输入！", "OrgNameValidatorRule_0",
            "hrmp-hbos-business", dyColl.get(0).getString("name")));
        return false;
    }
    
    private List<Long> queryParentOrg(DynamicObject billDy) {
        // One placeholder each for parent id, own id and name, matching the single values bound
        // below.
        String sql = buildQueryParentOrgIdSQL(1, 1, 1);
        Long orgId = billDy.getLong("adminorg.id");
        Long parentOrgId = billDy.getLong("parent.id");
        String name = billDy.getString("name");
        Object[] params = new Object[] {parentOrgId, orgId};
        // Bind order must follow the placeholder order of the SQL: parentOrgId, orgId, three
        // structure statuses, three organization statuses, the current language, then the new
        // name, giving ten values for ten placeholders. Excluding orgId keeps the organization's
        // own rows from counting as a duplicate of itself.
        params = concatArr(params, DATASTATUS_ARR, DATASTATUS_ARR, new Object[] {Lang.get().name(), name});
        // Collects the grouped parent ids; because the parent list holds only the bill's parent
        // and the SQL groups by parent, the result has at most one entry.
        return query(sql, rs -> {
            List<Long> parentOrgIdList = Lists.newArrayListWithExpectedSize(16);
            while (rs.next()) {
                parentOrgIdList.add(rs.getLong("parentid"));
            }
            return parentOrgIdList;
        }, params);
    }
    
    /**
     * Runs the SQL on the database route HBOSAdminOrgConstants.DB_ROUTE_HAOS, binding params
     * positionally and handing the result set to resultHandler.
     */
    private <R> R query(String sql, ResultSetHandler<R> resultHandler, Object... params) {
        return HRDBUtil.query(HBOSAdminOrgConstants.DB_ROUTE_HAOS, sql, params, resultHandler);
    }
    
    /**
     * Each count sets how many placeholders its IN list gets, and the caller must bind that many
     * values in clause order; GROUP BY makes each matching parent id appear once.
     */
    private String buildQueryParentOrgIdSQL(int parentOrgIdNumber, int orgIdNumber, int orgNameNumber) {
        // @formatter:off
    
        // SELECT
        // structhis.fparentid parentid
        // FROM
        // t_haos_adminstructhis structhis
        // INNER JOIN t_haos_adminorghis orghis ON orghis.fid = structhis.fadminorgid
        // INNER JOIN t_haos_adminorghis_l orghisl ON orghis.fvid = orghisl.fvid
        // WHERE
        // structhis.fparentid IN (?, ?, ...)
        // AND orghis.fid NOT IN (?, ?, ...)
        // AND structhis.fdatastatus IN (?, ?, ...)
        // AND orghis.fdatastatus IN (?, ?, ...)
        // AND orghisl.flocaleid = ?
        // AND orghisl.fname IN (?, ?, ...)
        // GROUP BY
        // structhis.fparentid
        // @formatter:on
    
        List<String> sqlPartList = Lists.newArrayListWithExpectedSize(16);
        sqlPartList.add("select structhis.fparentid parentid");
        sqlPartList.add("from  t_haos_adminstructhis structhis");
        sqlPartList.add("inner join  t_haos_adminorghis orghis");
        sqlPartList.add("on orghis.fid = structhis.fadminorgid");
        sqlPartList.add("inner join t_haos_adminorghis_l orghisl");
        sqlPartList.add("on orghis.fvid = orghisl.fvid");
        sqlPartList.add("where");
        sqlPartList.add("structhis.fparentid in");
        sqlPartList.add(buildInCondition(parentOrgIdNumber));
        sqlPartList.add("and orghis.fid not in");
        sqlPartList.add(buildInCondition(orgIdNumber));
        sqlPartList.add("and structhis.fdatastatus in(?,?,?)");
        sqlPartList.add("and orghis.fdatastatus in(?,?,?)");
        sqlPartList.add("and orghisl.flocaleid =?");
        sqlPartList.add("and orghisl.fname in");
        sqlPartList.add(buildInCondition(orgNameNumber));
        sqlPartList.add("group by structhis.fparentid");
        StringBuilder sqlBuilder = new StringBuilder();
        Joiner.on(" ").appendTo(sqlBuilder, sqlPartList);
        return sqlBuilder.toString();
    }
    
    /**
     * Returns a parenthesized placeholder list: 3 gives (?,?,?) and 1 gives (?).
     */
    private String buildInCondition(int questionmarkNumber) {
        StringJoiner joiner = new StringJoiner(",");
        // @formatter:off
        IntStream.range(0, questionmarkNumber)
            .forEach(i -> joiner.add("?"));
        // @formatter:on
        return "(" + joiner.toString() + ")";
    }
    
    /**
     * Concatenates the arrays in argument order into a new Object array; with no arguments the
     * result is empty.
     */
    private Object[] concatArr(Object[]... arrs) {
        Object[] temp = new Object[] {};
        int len = arrs.length;
        for (int i = 0; i < len; i++) {
            temp = ObjectArrays.concat(temp, arrs[i], Object.class);
        }
        return temp;
    }
    
    @Override
    public int order() {
        return 1;
    }
}
