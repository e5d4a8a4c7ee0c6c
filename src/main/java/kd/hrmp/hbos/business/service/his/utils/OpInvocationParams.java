/*
 * Reads named operation variables from an OperateOption and supplies a default for each one that
 * is missing. Each getter names one variable and its default; isFromService and isSelfCall are
 * opposite readings of the fromservice variable.
 */
package kd.hrmp.hbos.business.service.his.utils;

import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织发展后台事件参数
 */
public final class OpInvocationParams {

    private OperateOption operateOption;

    private OpInvocationParams(OperateOption operateOption) {
        this.operateOption = operateOption;
    }

    /**
     * 获取 {@link OpInvocationParams} 对象
     * @param operateOption {@link OperateOption}
     * @return {@link OpInvocationParams}
     */
    public static OpInvocationParams create(OperateOption operateOption) {
        return new OpInvocationParams(operateOption);
    }

    /**
     * 获取后台事件参数的值，如果为空则取默认值
     * @param name 参数名
     * @param defaultValue 默认参数值
     */
    public String getOrDefault(String name, String defaultValue) {
        // A null option, an absent name or a null stored value all give the default, since a null
        // mapping empties the Optional; a present non-string value fails on the cast.
        return Optional.ofNullable(operateOption)
                .map(option->(String)option.getVariables().getOrDefault(name, defaultValue))
                .orElseGet(()->defaultValue);
    }

    /**
     * 单据的实体实体id，如组织变更单、人员变更单等
     */
    public String getBillEntityNumber() {
        return getOrDefault("billentitynumber", HRAdminOrgConstants.HBOS_ORGCHANGEBILL);
    }

    /**
     * 变更事件实体名称，如组织变更事件、人员变更事件等
     */
    public String getEventEntityNumber() {
        return getOrDefault("eventEntityNumber", "haos_orgbillchgevent");
    }

    /**
     * 变更状态，如新建、审批通过等
     */
    public String getEntityType() {
        return getOrDefault("entitytype", "1010");
    }

    /**
     * 来自变更事件
     */
    public String getFromService() {
        return getOrDefault("fromservice", "no");
    }

    /**
     * 调用本服务
     */
    public boolean isFromService() {
        // Only the exact text yes counts, so an absent variable (default no) makes the call a self
        // call.
        return HRStringUtils.equals("yes", getFromService());
    }

    /**
     * 单据状态变更引起的自调用事件
     */
    public boolean isSelfCall() {
        return !isFromService();
    }
}
