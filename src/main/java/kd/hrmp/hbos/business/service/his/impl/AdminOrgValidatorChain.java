/*
 * Runs a list of validation rules over one bill object with a shared context. buildChain appends
 * rules and returns the same chain for fluent assembly, and doValidate executes them in ascending
 * order().
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorChain;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

import com.google.common.collect.Lists;

/**
 * @Description 行政组织 校验链
 */
public class AdminOrgValidatorChain implements ValidatorChain<DynamicObject, AdminOrgValidContext> {

    private List<ValidatorRule<DynamicObject, AdminOrgValidContext>> ruleList;

    /**
     * When true, doValidate stops at the first rule returning false; otherwise every rule runs and
     * each reports through the context.
     */
    private boolean isFastFail = false;

    @Override
    public void doValidate(DynamicObject dy, AdminOrgValidContext context) {
        if (Objects.nonNull(ruleList)) {
            // The list is re-sorted and replaced on each call; a sorted stream is stable, so rules
            // with equal order() keep their insertion order.
            ruleList = ruleList.stream().sorted(Comparator.comparingInt(rule -> rule.order())).collect(Collectors.toList());
            boolean validResult = false;
            for (ValidatorRule<DynamicObject, AdminOrgValidContext> validatorRule : ruleList) {
                validResult = validatorRule.ruleValidate(dy, context);
                if (isFastFail && !validResult) {
                    return;
                }
            }
        }
    }

    @Override
    public ValidatorChain<DynamicObject, AdminOrgValidContext> buildChain(ValidatorRule<DynamicObject, AdminOrgValidContext> rule) {
        if(Objects.nonNull(rule)){
            // The list is created on the first non-null rule; null rules are ignored.
            ruleList = Optional.ofNullable(ruleList).orElseGet(() -> Lists.newArrayListWithExpectedSize(16));
            ruleList.add(rule);
        }
        return this;
    }


}
