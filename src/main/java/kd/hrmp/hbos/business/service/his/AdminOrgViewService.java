/*
 * Builds a side-by-side view of the values before and after an admin-org change bill.
 * assembleViewModel queries the bill, the org reference records that match the bill's org and
 * effective date, and the change events sourced from the bill. It joins these to find the event id
 * and any new org the change moved to, then loads the history objects from after and before the
 * change, keyed by history entity number. buildCompareView keeps only entities that exist on both
 * sides and then compares their shared fields. It adds a before block on the left and an after
 * block on the right only when at least one field differs.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.FieldElementFactory;
import kd.hrmp.hbos.business.service.his.model.FieldElementModel;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.business.service.virtualteam.util.HRDyObjectUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 行政组织变更单据的变更前后数据对比展示
 */
public class AdminOrgViewService {

    /**
     * Supplies the history entity type id and the page numbers, so it must be set before
     * assembleViewModel is called.
     */
    private AdminOrgPageInfoModel adminorgPageInfoModel;


    public AdminOrgViewService(AdminOrgPageInfoModel adminorgPageInfoModel) {
        this.adminorgPageInfoModel = adminorgPageInfoModel;
    }

    public CompareViewModel assembleViewModel(DynamicObject billDy) {
        return assembleCompareView(billDy);
    }

    private CompareViewModel buildCompareView(Map<String, DynamicObject> afterChangedMap,
            Map<String, DynamicObject> beforeChangedMap) {

        // One helper serves every entity in this view; it resolves the history model, the shared
        // fields and the field properties.
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(adminorgPageInfoModel.getHisEntityTypeId(), adminorgPageInfoModel.getAdminOrgchangeBillPageNumber());
        CompareViewModel view = CompareViewModel.build().
                left(Lists.newArrayListWithExpectedSize(16)).
                right(Lists.newArrayListWithExpectedSize(16));

        // An entity is kept when it is the structure history page or its mode type is "1". Because
        // the first check short-circuits, the structure page never needs a history model lookup.
        afterChangedMap.entrySet()
                .stream()
                //仅取架构历史实体及模式类型为1的实体
                .filter(entry -> HRStringUtils.equals(adminorgPageInfoModel.getAdminstructhisPageNumber(), entry.getKey()) ||
                        HRStringUtils.equals(convertHelper.getHistoryEntityModel(entry.getKey()).getModeType(), "1"))
                //仅比较变更前后都存在的实体
                .filter(entry -> beforeChangedMap.containsKey(entry.getKey()))
                .forEach(entry -> buildCompareView(beforeChangedMap, convertHelper, view, entry));

        return view;
    }

    /**
     * Compares one entity's before and after objects field by field and appends a matching pair of
     * blocks to the view.
     */
    private void buildCompareView(Map<String, DynamicObject> beforeChangedMap,
            OrgBillConvertHelper convertHelper, CompareViewModel view,
            Map.Entry<String, DynamicObject> entry) {
        String hisEntityNumber = entry.getKey();
        //取实体共享属性
        Collection<String> compareFieldList = removeIgnoreFields(convertHelper, hisEntityNumber);
        DynamicObject changeAfter = entry.getValue();
        // The map key is present because of the earlier filter, but the stored value may still be
        // null, which the Optional calls below handle.
        DynamicObject changeBefore = beforeChangedMap.get(hisEntityNumber);
        BlockElementModel leftBlock = BlockElementModel.build();
        BlockElementModel rightBlock = BlockElementModel.build();
        HistoryEntityModel hisModel = convertHelper.getHistoryEntityModel(hisEntityNumber);
        String hisInfoName = hisModel.getHisInfoName();
        // NumberUtils.toInt gives 0 for a null or non-numeric index, so such blocks carry order 0.
        int order = NumberUtils.toInt(hisModel.getIndex());
        leftBlock.name(hisInfoName).order(order);
        rightBlock.name(hisInfoName).order(order);
        compareFieldList.forEach(field -> {
            //多语言文本取当前语言值，空值视为null
            Object after = handleILocaleString(Optional.ofNullable(changeAfter).
                    map(changeAft -> changeAft.get(field)).orElse(null));
            Object before = handleILocaleString(Optional.ofNullable(changeBefore).
                    map(changeBef -> changeBef.get(field)).orElse(null));
            // Only fields that differ are recorded, with the before value on the left and the
            // after value on the right.
            if (!compareObject(after, before)) {
                IDataEntityProperty pro = convertHelper.getProrertyByIdentity(field);
                FieldElementModel leftFieldElement = FieldElementFactory.create(pro).property(pro).value(before);
                FieldElementModel rightFieldElement = FieldElementFactory.create(pro).property(pro).value(after);
                leftBlock.fieldElement(leftFieldElement);
                rightBlock.fieldElement(rightFieldElement);
            }
        });
        // Both blocks always receive the same number of fields, so checking the left block is
        // enough. Entities with no differences add nothing to the view.
        if (!CollectionUtils.isEmpty(leftBlock.getFieldElmentList())) {
            view.getLeft().add(leftBlock);
            view.getRight().add(rightBlock);
        }
    }

    /**
     * Removes the fields that identify the record rather than describe it. For example, adminorg
     * differs between the old and new org after a move and would otherwise always show up as a
     * change.
     */
    private Collection<String> removeIgnoreFields(OrgBillConvertHelper convertHelper, String hisEntityNumber) {
        //取实体共享属性
        Collection<String> compareFieldList = convertHelper.getShareFieldList(hisEntityNumber);
        //去掉数据标识属性
        compareFieldList.remove("adminorg");
        compareFieldList.remove("structnumber");
        compareFieldList.remove("enable");
        return compareFieldList;
    }

    /**
     * Reduces a multilingual value to its current-locale text and turns empty text into null. For
     * example, a before value of null and an after value whose locale text is "" both become null
     * and are treated as unchanged.
     */
    private Object handleILocaleString(Object obj) {
        if (Objects.nonNull(obj) && ILocaleString.class.isAssignableFrom(obj.getClass())) {
            String value = ((ILocaleString) obj).getLocaleValue();
            if (HRStringUtils.isEmpty(value)) {
                return null;
            } else {
                return value;
            }
        }
        return obj;
    }

    private CompareViewModel assembleCompareView(DynamicObject billDy) {
        //变更单据
        DataSet billDataSet = queryBillDataSet(billDy);
        //组织引用记录
        DataSet refDataSet = queryRefRecordDataSet(billDy);
        //组织单据变更事件
        DataSet eventDataSet = queryEventDataSet(billDy);
        // Both ids stay null when the join yields no row, and the null event id is then passed on
        // to the history lookups.
        Long moveToOrgId = null;
        Long eventId = null;
        //变更单据与组织引用记录左关联
        try (DataSet leftJoinDataSet = leftJoinDataSet(billDataSet, refDataSet)) {
            //以上结果再和组织单据变更事件关联
            try (DataSet joinFinishDataSet = joinDataSet(leftJoinDataSet, eventDataSet)) {

                // Only the first joined row is read; any further rows are ignored.
                if (joinFinishDataSet.hasNext()) {
                    Row row = joinFinishDataSet.next();
                    moveToOrgId = row.getLong("neworg");
                    eventId = row.getLong("eventid");
                }
            }
        }
        OrgHistoryHelper helper = new OrgHistoryHelper(adminorgPageInfoModel.getHisEntityTypeId(), "adminorg");
        //无新组织时按事件取变更前后数据
        if (Objects.isNull(moveToOrgId)) {
            Map<String, DynamicObject> afterChangedMap = helper.getEntityHistoryDynamicObjectByCeEventId(eventId);
            Map<String, DynamicObject> beforeChangedMap = helper.getEntityHistoryDynamicObjectByLmeEventId(eventId);
            return buildCompareView(afterChangedMap, beforeChangedMap);
        } else {
            //有新组织时，优先取新组织下本次事件生成的数据，取不到则按事件取变更前后数据
            Map<String, DynamicObject> afterChangedMap = this.getEntityHistoryDynamicObject(moveToOrgId, eventId, "ce");
            Map<String, DynamicObject> beforeChangedMap = null;
            if (afterChangedMap.isEmpty()) {
                afterChangedMap = helper.getEntityHistoryDynamicObjectByCeEventId(eventId);
                beforeChangedMap = helper.getEntityHistoryDynamicObjectByLmeEventId(eventId);
            } else {
                // Before data is the old org's history with datastatus "1".
                beforeChangedMap = this.getEntityHistoryDynamicObject(billDy.getLong("adminorg.id"), "1", "datastatus");
            }
            return buildCompareView(afterChangedMap, beforeChangedMap);
        }
    }

    /**
     * Filters on fieldName = dataStatus AND mainField = orgId, where the helper supplies the name
     * of its main field.
     */
    private Map<String, DynamicObject> getEntityHistoryDynamicObject(Long orgId, String dataStatus, String fieldName) {
        OrgHistoryHelper helper = new OrgHistoryHelper(adminorgPageInfoModel.getHisEntityTypeId(), "adminorg");
        return helper.getSingleEntityHistoryDynamicObjectByQFilter((mainField) -> {
            QFilter fieldQFilter = new QFilter(fieldName, "=", dataStatus);
            QFilter mainQFilter = new QFilter(mainField, "=", orgId);
            fieldQFilter.and(mainQFilter);
            return fieldQFilter;
        });
    }

    /**
     * Same filter as the overload above, but the field value is an event id of type Long.
     */
    private Map<String, DynamicObject> getEntityHistoryDynamicObject(Long orgId, Long eventId, String fieldName) {
        OrgHistoryHelper helper = new OrgHistoryHelper(adminorgPageInfoModel.getHisEntityTypeId(), "adminorg");
        return helper.getSingleEntityHistoryDynamicObjectByQFilter((mainField) -> {
            QFilter fieldQFilter = new QFilter(fieldName, "=", eventId);
            QFilter mainQFilter = new QFilter(mainField, "=", orgId);
            fieldQFilter.and(mainQFilter);

            return fieldQFilter;
        });
    }

    /**
     * An inner join on billno = sourcebill, so a bill row with no change event produces no row,
     * and the event id is then null.
     */
    private DataSet joinDataSet(DataSet leftJoinDataSet, DataSet eventDataSet) {
        return leftJoinDataSet.join(eventDataSet)
                .on("billno", "sourcebill")
                .select(new String[] { "adminorg", "neworg" },
                        new String[] { "eventid" })
                .finish();
    }

    /**
     * The left join keeps the bill row even when no reference record matches on both org and
     * effective date, in which case neworg is null. The id column is renamed to billno for the
     * next join.
     */
    private DataSet leftJoinDataSet(DataSet billDataSet, DataSet refDataSet) {
        return billDataSet.leftJoin(refDataSet)
                .on("adminorg", "oldorg")
                .on("effectdate", "effectdate")
                .select(new String[] { "id AS billno", "adminorg" },
                        new String[] { "neworg" }).finish();
    }

    private DataSet queryEventDataSet(DynamicObject billDy) {
        Long billId = billDy.getLong("id");
        HRBaseServiceHelper eventServiceHelper = new HRBaseServiceHelper("haos_orgbillchgevent");
        QFilter billIdFilter = new QFilter("sourcebill", "=", billId);
        QFilter[] eventFilters = { billIdFilter };
        return eventServiceHelper.queryDataSet(getAlgoKey("haos_orgbillchgevent"),
                "id AS eventid,sourcebill", eventFilters);
    }

    /**
     * The date filter narrows the query, and the later join matches effectdate again.
     */
    private DataSet queryRefRecordDataSet(DynamicObject billDy) {
        HRBaseServiceHelper refRecordServiceHelper = new HRBaseServiceHelper("hbos_orgrefred");
        Long orgId = billDy.getLong("adminorg.id");
        QFilter orgIdQFilter = new QFilter("oldorg.id", "=", orgId);
        QFilter effectDateQFilter = new QFilter("effectdate", "=", billDy.getDate("effectdate"));
        QFilter[] refFilters = { orgIdQFilter, effectDateQFilter };
        return refRecordServiceHelper.queryDataSet(getAlgoKey("hbos_orgrefred"),
                "oldorg,neworg,effectdate", refFilters);
    }

    private DataSet queryBillDataSet(DynamicObject billDy) {
        HRBaseServiceHelper billServiceHelper = new HRBaseServiceHelper("hbos_orgchangebill");
        Long billId = billDy.getLong("id");
        QFilter idQFilter = new QFilter("id", "=", billId);
        QFilter[] filters = { idQFilter };
        return billServiceHelper.queryDataSet(getAlgoKey("hbos_orgchangebill"),
                "id,adminorg,effectdate", filters);
    }

    /**
     * Builds a query key from this class name and the queried entity, for example
     * "...AdminOrgViewService:hbos_orgchangebill".
     */
    private String getAlgoKey(String suffix) {
        return this.getClass().getName() + ":" + suffix;
    }

    /**
     * Returns true when both values are null. It returns false when exactly one is null or when
     * their classes differ; for example, an Integer compared with a Long counts as a change.
     */
    private boolean compareObject(Object first, Object second) {
        if (Objects.isNull(first) && Objects.isNull(second)) {
            return true;
        }

        if (Objects.isNull(first) || Objects.isNull(second)) {
            return false;
        }

        boolean compareResult = first.getClass() == second.getClass();

        if (compareResult) {
            compareResult = compareComplexObject(first, second);
        }
        return compareResult;
    }

    /**
     * Multilingual values compare by locale text and dates by milliseconds. A DynamicObject counts
     * as equal when compareDyValue says so, and otherwise falls back to equals. Any other type
     * uses equals directly.
     */
    private boolean compareComplexObject(Object first, Object second) {
        //先比较ILocalString
        if (ILocaleString.class.isAssignableFrom(first.getClass())) {
            return compareILocaleString((ILocaleString) first, (ILocaleString) second);
        }
        //比较日期
        if (Date.class.isAssignableFrom(first.getClass())) {
            return ((Date) first).getTime() == ((Date) second).getTime();
        }
        //比较DynamicObject
        boolean compareResult = false;
        if (DynamicObject.class.isAssignableFrom(first.getClass())) {
            compareResult = HRDyObjectUtils.compareDyValue((DynamicObject) first, (DynamicObject) second, null);
        }
        return compareResult ? compareResult : first.equals(second);
    }

    private boolean compareILocaleString(ILocaleString first, ILocaleString second) {
        return HRStringUtils.equals(first.getLocaleValue(), second.getLocaleValue());
    }

}
