/*
 * Checks an administrative-organization change bill against the organization's stored history
 * data, block by block. ruleValidate converts the bill into history-entity objects keyed by block
 * and loads the organization's history rows with datastatus "1" or "0". It keeps only the bill
 * blocks that exist among the "1" rows and differ from them in shared, non-audit fields. Changed
 * blocks that also have a "0" row are reported and dropped, and the rest are registered on the
 * context with their current history object.
 */
package kd.hrmp.hbos.business.service.his.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.util.HistoryEntityFieldValueConverter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;
import kd.hrmp.hbos.business.service.his.utils.HRAdminOrgConstants;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.common.util.BiObjectPredicateExecutor;

/**
 * @Description 主数据点检校验规则
 */
public class AdminOrgPrimaryModuleValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {

    /**
     * 非主数据变更对比字段
     */
    private final List<String> exclusiveFieldList = Lists.newArrayList("creator",
            "createtime",
            "modifier",
            "company",
            "modifytime");

    /**
     * Returns true only when at least one block changed and none of the changed blocks has a
     * pending row. Every failing path adds an error to the context, except the import case, which
     * only sets an operate option.
     */
    @Override
    public boolean ruleValidate(DynamicObject billDy, AdminOrgValidContext context) {
        String hisEntityType = context.getHistoryModel().getHistoryEntityType();
        String mainEntityField = context.getHistoryModel().getHistoryEntityMainField();

        //--. 单据DynamicObject转换为HBP实体DynamicObject
        HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(hisEntityType, mainEntityField);
        Map<String, DynamicObject> billModelMap = converter.assembleHistoryDynamicObjectFromDynamicObject(billDy);

        //--. 根据组织的id查询数据库中的主数据信息
        OrgHistoryHelper historyHelper = new OrgHistoryHelper(hisEntityType, mainEntityField);
        Long orgId = billDy.getLong("adminorg.id");
        // The helper supplies the id property name to the filter, which limits rows to this
        // organization with datastatus "1" or "0"; the result is keyed by block.
        Map<String, List<DynamicObject>> orgHisModelMap = historyHelper.getEntityHistoryDynamicObjectByQFilter(
                idPro -> {
                    QFilter orgIdFilter = new QFilter(idPro, "=", orgId);
                    QFilter statusFilter = new QFilter("datastatus", "in", Lists.newArrayList(
                            "1",
                            "0")
                    );
                    orgIdFilter.and(statusFilter);
                    return orgIdFilter;
                });

        AdminOrgPageInfoModel adminOrgPageInfoModel = context.getAdminOrgPageInfoModel();
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(hisEntityType, adminOrgPageInfoModel.getAdminOrgchangeBillPageNumber());

        if (CollectionUtils.isEmpty(orgHisModelMap)) {
            context.addErrorInfo(ResManager.loadKDString("组织不存在","AdminOrgPrimaryModuleValidatorRule_0","hrmp-hbos-business", new Object[0]));
            return false;
        }

        //--. 获取生效的组织主数据动态对象
        Map<String, DynamicObject> historyModelMap = getEntityHistoryDynamicObjectByOrgId(orgHisModelMap, "1");

        //--. 去除单据中存在但是主数据不存在的数据
        Set<String> diffSet = Sets.difference(billModelMap.keySet(), historyModelMap.keySet()).copyInto(Sets.newHashSet());
        // Sets.difference is a live view over billModelMap's keys, so it is copied before removing
        // from the map. Example: bill keys {A,B,C} and history keys {A,B} remove C.
        diffSet.forEach(billModelMap::remove);
        //--. 去除单据中与主数据相比没有变化的内容
        filterChangedBlock(billModelMap, historyModelMap, convertHelper);
        // Import runs mark the bill as unchanged through an operate option instead of adding an
        // error; both paths fail the rule.
        if (billModelMap.isEmpty()) {
            String fromSource = context.getOperateOptionMapValue("import");
            if (HRStringUtils.equals("1", fromSource)) {
                context.putOperateOption(HRAdminOrgConstants.BILL_NOTHING_CHANGE, "0");
                return false;
            }
            context.addErrorInfo(ResManager.loadKDString("您没有变更任何信息，请确认后再试！","AdminOrgPrimaryModuleValidatorRule_2","hrmp-hbos-business", new Object[0]));
            return false;
        }

        //--. 点检待生效的信息是否存在
        Map<String, DynamicObject> historyEffectedModelMap = getEntityHistoryDynamicObjectByOrgId(orgHisModelMap, "0");
        // This call also removes each pending block from billModelMap, so the registration below
        // covers only changed blocks without a pending row. Example: changed {B,D} with a pending
        // row for B reports B, registers D and returns false.
        boolean validResult = checkScheduleEffectBlock(context, billModelMap, convertHelper, historyEffectedModelMap);
        //--. 添加单据中有变化的信息，用于解析时获取对应的历史对象
        billModelMap.entrySet().forEach(entry ->
                context.addTable(orgId, entry.getKey(), historyModelMap.get(entry.getKey())));
        return validResult;
    }

    /**
     * Reports every block that is both changed in the bill and has a pending history row, named by
     * the helper's info name, rather than stopping at the first.
     */
    private boolean checkScheduleEffectBlock(AdminOrgValidContext context, Map<String, DynamicObject> billModelMap, OrgBillConvertHelper convertHelper, Map<String, DynamicObject> historyEffectedModelMap) {
        boolean validResult = true;
        for (Map.Entry<String, DynamicObject> entry : historyEffectedModelMap.entrySet()) {
            DynamicObject billModel = billModelMap.remove(entry.getKey());
            if (Objects.nonNull(billModel)) {
                String desc = convertHelper.getHistoryEntityModel(entry.getKey()).getHisInfoName();
                context.addErrorInfo(ResManager.loadResFormat("%1：存在待生效变更","AdminOrgPrimaryModuleValidatorRule_1","hrmp-hbos-business", new Object[]{desc}));
                validResult = false;
            }
        }
        return validResult;
    }

    /**
     * Drops each block whose compared fields equal the effective history row, so only real changes
     * remain; the fields per block come from the helper's share-field list.
     */
    private void filterChangedBlock(Map<String, DynamicObject> billModelMap, Map<String, DynamicObject> historyModelMap, OrgBillConvertHelper convertHelper) {
        for (Map.Entry<String, DynamicObject> entry : historyModelMap.entrySet()) {
            Collection<String> shareFieldList = convertHelper.getShareFieldList(entry.getKey());
            if (compareBillAndHistory(entry.getValue(), billModelMap.get(entry.getKey()), shareFieldList)) {
                billModelMap.remove(entry.getKey());
            }
        }
    }

    /**
     * Compares the shared fields minus exclusiveFieldList, so edits only to creator, modifier,
     * company or the timestamps count as no change; removal happens on a copy, leaving the
     * helper's collection untouched.
     */
    private boolean compareBillAndHistory(DynamicObject historyModel, DynamicObject billModel, Collection<String> shareFieldList) {
        Collection<String> compareField = Lists.newArrayList(shareFieldList);
        compareField.removeAll(exclusiveFieldList);
        return compareDy(billModel, historyModel, compareField);
    }

    /**
     * Returns true only when every listed field passes BiObjectPredicateExecutor.execute; an empty
     * field list returns false, so that block counts as changed.
     */
    private boolean compareDy(DynamicObject firstDy, DynamicObject secondDy, Collection<String> shareFieldList) {
        if (CollectionUtils.isEmpty(shareFieldList)) {
            return false;
        }
        Object firstObj = null;
        Object secondObj = null;
        for (String field : shareFieldList) {
            firstObj = firstDy.get(field);
            secondObj = secondDy.get(field);
            if (!BiObjectPredicateExecutor.execute(firstObj, secondObj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据数据状态，获取组织实体的指定DynamicObject
     *
     * @param hisModelMap 组织实体历史数据结构
     * @param dataStatus 数据状态
     * @return 组织实体所需的动态对象
     */
    private Map<String, DynamicObject> getEntityHistoryDynamicObjectByOrgId(Map<String, List<DynamicObject>> hisModelMap, String dataStatus) {
        if (CollectionUtils.isEmpty(hisModelMap)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<String, DynamicObject> filteredMap = Maps.newHashMapWithExpectedSize(hisModelMap.size());
        // A null row list is treated as empty, and findAny keeps one matching row per key, so keys
        // without a row in the requested status are left out of the result.
        hisModelMap.forEach((key, dyValueList) ->
                Optional.ofNullable(dyValueList)
                        .orElseGet(() -> Lists.newArrayListWithExpectedSize(0))
                        .stream()
                        .filter(dy -> {
                            String status = dy.getString("datastatus");
                            return HRStringUtils.equals(status, dataStatus);
                        }).findAny()
                        .ifPresent(dy -> filteredMap.put(key, dy)));
        return filteredMap;
    }

    /**
     * The chain runs rules in ascending order() value.
     */
    @Override
    public int order() {
        return 0;
    }

}
