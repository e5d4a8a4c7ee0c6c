/*
 * Rejects a parent change whose effective date falls before the start date of the organization's
 * earliest structure history record. The stored parent comes from the structure history row with
 * datastatus 1. The earliest bsed comes from a query over all of the organization's structure
 * history rows, sorted by bsed. If the bill names a different parent and its effective day is
 * earlier, the rule adds an error that shows that start date.
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.Date;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

public class AdminOrgParentByEstablishmentdateValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {
    
    @Override
    public int order() {
        return 20;
    }
    
    @Override
    public boolean ruleValidate(DynamicObject billDy, AdminOrgValidContext context) {
        Long orgId = billDy.getLong("adminorg.id");
        Long parentId = billDy.getLong("parent.id");
        Date effectDate = billDy.getDate("effectdate");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(context.getAdminOrgPageInfoModel().getAdminstructhisPageNumber());
        QFilter orgQFilter = new QFilter("adminorg", "=", orgId);
        QFilter statusQFilter = new QFilter("datastatus", "=", "1");
        QFilter[] filters = {orgQFilter,statusQFilter};
        // Only the datastatus 1 row counts as the stored parent; with no such row the rule passes
        // further down.
        DynamicObject parentDy = serviceHelper.queryOriginalOne("parent.id", filters);
        Long parentIdFromDB = null;
        if(Objects.nonNull(parentDy)){
            parentIdFromDB = parentDy.getLong("parent.id");
        }
        // This query filters only by organization, not status, so sorting by bsed and taking the
        // top row yields the earliest start date across every history row.
        try(DataSet structDataSet = serviceHelper.queryDataSet("AdminOrgParentByEstablishmentdateValidatorRule.ruleValidate","bsed", new QFilter[]{orgQFilter},"bsed").top(1)) {
            if(!structDataSet.hasNext()){
                return true;
            }
            Row next = structDataSet.next();
            Date bsed = next.getDate("bsed");
            // Without a stored parent or a start date there is nothing to compare, so the rule
            // passes.
            if(Objects.isNull(parentIdFromDB) || Objects.isNull(bsed)){
                return true;
            }
            int effect = Integer.parseInt(HRDateTimeUtils.format(effectDate, "yyyyMMdd"));
            int bsedFromDB = Integer.parseInt(HRDateTimeUtils.format(bsed, "yyyyMMdd"));
            // Dates are compared by calendar day, so an effective day equal to the start day
            // passes; failure needs both a changed parent and an earlier day.
            if(!Objects.equals(parentId, parentIdFromDB) && effect < bsedFromDB){
                context.addErrorInfo(ResManager.loadResFormat("上级行政组织变更，生效日期不能在%1之前。","AdminOrgParentByEstablishmentdateValidatorRule_0", "hrmp-hbos-business",HRDateTimeUtils.formatDate(bsed)));
                return false;
            }
            return true;
           
        }
    }
    
}
