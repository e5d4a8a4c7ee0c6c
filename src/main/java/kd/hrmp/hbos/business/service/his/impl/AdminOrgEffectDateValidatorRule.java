/*
 * Validates the effective date of an administrative organization change bill against its
 * establishment date and against the current moment. On the first failed check it adds a localized
 * error to the context and returns false.
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

public class AdminOrgEffectDateValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {
    
    @Override
    public boolean ruleValidate(DynamicObject billDy, AdminOrgValidContext context) {
        Date effectdate = billDy.getDate("effectdate");
        Date establishmentdate = billDy.getDate("establishmentdate");
        // Both dates become yyyyMMdd integers, so time of day is ignored: an effective date on the
        // establishment day passes even if its time is earlier, and only an earlier calendar day
        // fails.
        int effect = Integer.parseInt(HRDateTimeUtils.format(effectdate, "yyyyMMdd"));
        int establishment = Integer.parseInt(HRDateTimeUtils.format(establishmentdate, "yyyyMMdd"));
        if(effect < establishment){
            context.addErrorInfo(ResManager.loadKDString("变更生效日期必须晚于成立日期","AdminOrgEffectDateValidatorRule_0","hrmp-hbos-business",new Object[0]));
            return false;
        }
        // Unlike the first check, this one compares full timestamps, so any instant later than now
        // fails, including a later time today.
        if(effectdate.after(new Date())){
            context.addErrorInfo(ResManager.loadKDString("变更生效日期不能选择未来的日期","AdminOrgEffectDateValidatorRule_1","hrmp-hbos-business",new Object[0]));
            return false;
        }
        return true;
    }
    
    @Override
    public int order() {
        return 1;
    }
}
