/*
 * Rejects a change bill that gives an administrative organization a number already carried by a
 * current history record. The number in effect comes from the context's cached history record or,
 * failing that, from a query. Only a changed number of an organization that has history is then
 * checked against history rows with datastatus 1.
 */
package kd.hrmp.hbos.business.service.his.impl;

import com.google.common.base.Joiner;

import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

public class AdminOrgNumberValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {
    
    @Override
    public boolean ruleValidate(DynamicObject billDy, AdminOrgValidContext context) {
        String number = billDy.getString("number");
        Long orgId = billDy.getLong("adminorg.id");
        
        String adminorgHisPageNumber = context.getAdminOrgPageInfoModel().getAdminorgHisPageNumber();
        DynamicObject orgInfoDy = context.getDynamicObjectByOrgIdAndHisEntityNumber(orgId, adminorgHisPageNumber);
        String effectingNumber = Optional.ofNullable(orgInfoDy).map(dy -> dy.getString("number"))
            .orElseGet(() -> queryOrgNumberEffecting(orgId, context));
            //历史组织找不到视为新组织，不抛异常，可继续校验组织名称
        if (Objects.isNull(effectingNumber) || HRStringUtils.equals(number, effectingNumber)) {
            return true;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(adminorgHisPageNumber);
        String adminorgIdField = "bo";
        String orgNameField = "name";
        String selectFields = Joiner.on(",").join(new String[] {adminorgIdField, orgNameField});
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter orgNumberFilter = new QFilter("number", "=", number);// 查修订组织
        // Any current history row with this number, whichever organization owns it, makes the rule
        // fail.
        DynamicObjectCollection dynamicObjectCol = serviceHelper.queryOriginalCollection(selectFields, new QFilter[] {orgNumberFilter, statusFilter});
        if (CollectionUtils.isEmpty(dynamicObjectCol)) {
            return true;
        }
        context.addErrorInfo(ResManager.loadKDString("编码已存在，请修改！", "OrgNumberValidatorRule_1", "hrmp-hbos-business", new Object[0]));
        return false;
    }
    
    /**
     * Reads the number of the first history row for this org with datastatus 1, or null when there
     * is none.
     */
    private String queryOrgNumberEffecting(Long orgId, AdminOrgValidContext context) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(context.getAdminOrgPageInfoModel().getAdminorgHisPageNumber());
        QFilter[] filters = new QFilter[] {new QFilter("bo", "=", orgId),
            new QFilter("datastatus", "=", "1")};
        try (DataSet dataSet = serviceHelper.queryDataSet("AdminOrgNameValidatorRule.queryOrgNameEffecting", "number", filters)
            .top(1)) {
            if (!dataSet.hasNext()) {
                return null;
            }
            return dataSet.next().getString("number");
        }
    }
    
    @Override
    public int order() {
        return 1;
    }
}
