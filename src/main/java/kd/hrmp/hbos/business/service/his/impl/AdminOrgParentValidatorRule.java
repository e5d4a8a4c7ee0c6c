/*
 * Validates the new parent of an administrative organization in a change bill. ruleValidate first
 * rejects a bill that makes the organization its own parent. Then, only when the context holds a
 * structure history record for the organization, it checks in the structure entity that both
 * organizations exist and that the new parent is not below the organization. After that it checks
 * the parent's organization type against the organization's own type. Each failed check adds a
 * localized error to the context, and the type check runs only if the structure check passed.
 */
package kd.hrmp.hbos.business.service.his.impl;

import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;

import org.apache.commons.collections4.CollectionUtils;

public class AdminOrgParentValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {
    
    @Override
    public boolean ruleValidate(DynamicObject billDy, AdminOrgValidContext context) {
        Long parentId = billDy.getLong("parent.id");
        Long orgId = billDy.getLong("adminorg.id");
        if (Objects.equals(parentId, orgId)) {
            context.addErrorInfo(ResManager.loadKDString("组织上级不能为自身！", "AdminOrgParentValidatorRule_0", "hrmp-hbos-business", new Object[0]));
            return false;
        }
    
        DynamicObject adminorgStructHis =
            context.getDynamicObjectByOrgIdAndHisEntityNumber(orgId, context.getAdminOrgPageInfoModel().getAdminstructhisPageNumber());
        // With no structure history record in the context (the parent is unchanged, or the
        // organization is new), both the structure and type checks are skipped.
        if (Objects.isNull(adminorgStructHis)) {
            //历史组织找不到视为新组织，不抛异常，可继续校验组织名称
            return true;
        }
        //一般组织，非新组织
        boolean validateResult = validateParent(billDy, context, parentId, orgId);
        // The && short-circuits, so a failed structure check skips the type query and adds no
        // second error.
        return validateResult && checkOrgSwitchParentType(billDy, context, parentId);
    }
    
    /**
     * Loads structlongnumber for both ids in one query; once a step fails, the validateResult
     * guards skip the later steps, so at most one error is added here.
     */
    private boolean validateParent(DynamicObject billDy, AdminOrgValidContext context, Long parentId, Long orgId) {
        OpInvocationParams opInvocationParams = context.getOpInvocationParams();
        Object appnumber = opInvocationParams.getOrDefault("appnumber", "haos");
        // 通过组织关系 验证上级并校验自身关系是否存在
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper(context.getAdminOrgPageInfoModel().getAdminStructPageNumber());
        QFilter orgIdQFilter = new QFilter("adminorg", "in", Lists.newArrayList(parentId, orgId));
        DynamicObjectCollection queryOriginalCollection =
            structServiceHelper.queryOriginalCollection("structlongnumber,adminorg.id", new QFilter[] {orgIdQFilter}, null);
        boolean validateResult = true;
        if (CollectionUtils.isEmpty(queryOriginalCollection)) {
            context.addErrorInfo(ResManager.loadKDString("组织不存在", "AdminOrgParentValidatorRule_4", "hrmp-hbos-business", new Object[0]));
            validateResult = false;
        }
        // When one org has several rows, the first long number seen is kept; an empty result gives
        // an empty map, and the guards below are already false.
        Map<Long, String> idAndStructNumberMap = queryOriginalCollection.stream()
            .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy.getString("structlongnumber"), (v1, v2) -> v1));
        String parentStructNumber = idAndStructNumberMap.get(parentId);
        String structNumber = idAndStructNumberMap.get(orgId);
        if (validateResult && HRStringUtils.isEmpty(structNumber)) {
            context.addErrorInfo(ResManager.loadKDString("组织不存在", "AdminOrgParentValidatorRule_4", "hrmp-hbos-business", new Object[0]));
            validateResult = false;
        }
        if (validateResult && HRStringUtils.isEmpty(parentStructNumber)) {
            context.addErrorInfo(ResManager.loadKDString("上级组织不存在", "AdminOrgParentValidatorRule_5", "hrmp-hbos-business", new Object[0]));
            validateResult = false;
        }
        // 目标上级组织是否为自身下级组织校验 使用长编码校验
        if (validateResult && parentStructNumber.contains(structNumber + "!")) {
            context.addErrorInfo(
                ResManager.loadResFormat("%1是%2的下级组织", "AdminOrgParentValidatorRule_6", "hrmp-hbos-business", billDy.getString("parent.name"),
                    billDy.getString("name")));
            validateResult = false;
        }
        return validateResult;
    }
    
    private boolean checkOrgSwitchParentType(DynamicObject billDy, AdminOrgValidContext context, Long parentId) {
        
        //一般组织非成立
        String curOrgTypeStdId = billDy.getString("adminorgtype.id");
        
        OpInvocationParams opInvocationParams = context.getOpInvocationParams();
        Object appnumber = opInvocationParams.getOrDefault("appnumber", "haos");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(context.getAdminOrgPageInfoModel().getAdminOrgPageNumber());
        QFilter orgIdFilter = new QFilter("id", "=", parentId);
        // Reads the parent's type id from the admin org entity; a missing row fails as a
        // nonexistent parent.
        DynamicObject parentTypeDy = serviceHelper.queryOriginalOne("adminorgtype.id", orgIdFilter);
        if (Objects.isNull(parentTypeDy)) {
            context.addErrorInfo(ResManager.loadKDString("上级组织不存在！", "AdminOrgParentValidatorRule_3", "hrmp-hbos-business", new Object[0]));
            return false;
        }
        return checkOrgSwitchParentType(context, curOrgTypeStdId, parentTypeDy);
    }
    
    /**
     * Restricts the parent by type id: an organization of type 1010 accepts only a 1010 or 1030
     * parent, type 1020 rejects only a 1040 parent, and every other type passes.
     */
    private boolean checkOrgSwitchParentType(AdminOrgValidContext context, String curOrgTypeStdId, DynamicObject parentTypeDy) {
        String parentOrgTypeStdId = parentTypeDy.getString("adminorgtype.id");
        switch (curOrgTypeStdId) {
            case "1010": {
                if (!"1010".equals(parentOrgTypeStdId) && !"1030".equals(parentOrgTypeStdId)) {
                    context.addErrorInfo(ResManager.loadKDString("集团上级组织不能公司或部门！", "AdminOrgParentValidatorRule_1", "hrmp-hbos-business", new Object[0]));
                    return false;
                }
            }
            break;
            case "1020": {
                if ("1040".equals(parentOrgTypeStdId)) {
                    context.addErrorInfo(ResManager.loadKDString("公司上级组织不能部门！", "AdminOrgParentValidatorRule_2", "hrmp-hbos-business", new Object[0]));
                    return false;
                }
            }
            break;
            default:
            
        }
        return true;
    }
    
    @Override
    public int order() {
        return 5;
    }
    
}
