/*
 * Builds a side-by-side before/after comparison of one virtual team change event.
 * assembleViewModel loads the history snapshots tied to the event through two OrgHistoryHelper
 * lookups. The result of getEntityHistoryDynamicObjectByCeEventId is treated as the after state,
 * and the result of getEntityHistoryDynamicObjectByLmeEventId as the before state.
 * buildCompareView then walks each history entity found in both maps and emits a pair of blocks
 * that list only the fields whose values differ. Left blocks carry before values and right blocks
 * carry after values, added in lockstep so the two lists stay index-aligned.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.FieldElementFactory;
import kd.hrmp.hbos.business.service.his.model.FieldElementModel;
import kd.hrmp.hbos.business.service.virtualteam.util.ChangeUtils;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

import org.apache.commons.lang.math.NumberUtils;

/**
 * @说明: 虚拟团队变更记录
 */
public class VirtTeamChangeViewService {

    /**
     * 组装差异对比视图模型
     *
     * @param model
     * @param eventId
     * @return
     */
    public CompareViewModel assembleViewModel(final VirtTeamInfoModel model, final Long eventId) {
        // Public entry point; all the work happens in the private assembly method and
        // buildCompareView.
        return assembleCompareView(model, eventId);
    }

    private CompareViewModel assembleCompareView(final VirtTeamInfoModel model, final Long eventId) {
        // Both helpers are created fresh on each call with entity type "1030"; the convert helper
        // also takes the change page number from the model, and buildCompareView later asks it for
        // field lists and property metadata.
        OrgHistoryHelper orgHistoryHelper = new OrgHistoryHelper("1030", "virtteam");
        OrgBillConvertHelper orgBillConvertHelper = new OrgBillConvertHelper("1030", model.getVirtTeamCHGPage());
        orgBillConvertHelper.getHistoryEntityModelMap();
        // Both maps are keyed by history entity number, which is how the same entity's before and
        // after rows are matched.
        Map<String, DynamicObject> afterChangedMap = orgHistoryHelper.getEntityHistoryDynamicObjectByCeEventId(eventId);
        Map<String, DynamicObject> beforeChangedMap = orgHistoryHelper.getEntityHistoryDynamicObjectByLmeEventId(eventId);
        return buildCompareView(model, afterChangedMap, beforeChangedMap, orgBillConvertHelper);
    }

    /**
     * 组织差异对比视图模型,比较全量变更
     *
     * @param afterChangedMap 变更后的动态对象Map
     * @return
     */
    public CompareViewModel buildCompareView(final VirtTeamInfoModel model, final Map<String, DynamicObject> afterChangedMap, final Map<String, DynamicObject> beforeChangedMap, OrgBillConvertHelper orgBillConvertHelper) {
        // The capacity of 10 is only a size hint; the left and right lists grow as needed.
        CompareViewModel view = CompareViewModel.build().left(Lists.newArrayListWithExpectedSize(10)).right(Lists.newArrayListWithExpectedSize(10));
        final String pageVirtteamHis = model.getVirtTeamHisPage();
        // An entity is compared when it is the model's history page or when its history model has
        // mode type "1", and only when a before snapshot exists under the same key, so entities
        // with no before row produce no block.
        afterChangedMap.entrySet().stream().filter(entry -> pageVirtteamHis.equals(entry.getKey()) || HRStringUtils.equals(orgBillConvertHelper.getHistoryEntityModel(entry.getKey()).getModeType(), "1")).filter(entry -> beforeChangedMap.containsKey(entry.getKey())).forEach(entry -> {
            final String hisEntityNumber = entry.getKey();
            Collection<String> shareFieldList = orgBillConvertHelper.getShareFieldList(hisEntityNumber);
            // Removing "virtteam" and "enable" keeps the team link field and the enable status
            // from ever showing as changed fields.
            shareFieldList.remove("virtteam");
            shareFieldList.remove("enable");
            final DynamicObject changeAfter = entry.getValue();
            final DynamicObject changeBefore = beforeChangedMap.get(entry.getKey());
            BlockElementModel leftBlock = BlockElementModel.build();
            BlockElementModel rightBlock = BlockElementModel.build();
            final HistoryEntityModel historyEntityModel = orgBillConvertHelper.getHistoryEntityModel(hisEntityNumber);
            final String hisInfoName = historyEntityModel.getHisInfoName();
            // NumberUtils.toInt returns 0 for a null or non-numeric index, e.g. "3" gives 3 and
            // "abc" gives 0; both blocks get the same name and order.
            final int order = NumberUtils.toInt(historyEntityModel.getIndex());
            leftBlock.name(hisInfoName).order(order);
            rightBlock.name(hisInfoName).order(order);
            shareFieldList.forEach(field -> {
                // A null snapshot yields a null value, and both sides pass through
                // handleILocaleString before comparing, so localized strings are compared in the
                // same form.
                Object after = ChangeUtils.handleILocaleString(Optional.ofNullable(changeAfter).map(changeAf -> changeAf.get(field)).orElse(null));
                Object before = ChangeUtils.handleILocaleString(Optional.ofNullable(changeBefore).map(changeBef -> changeBefore.get(field)).orElse(null));
                // Only differing fields are added, always to both blocks with the same property,
                // so left and right field lists match position by position.
                if (!ChangeUtils.compareObject(after, before)) {
                    IDataEntityProperty property = orgBillConvertHelper.getProrertyByIdentity(field);
                    FieldElementModel leftField = FieldElementFactory.create(property).property(property).value(before);
                    FieldElementModel rightField = FieldElementFactory.create(property).property(property).value(after);
                    leftBlock.fieldElement(leftField);
                    rightBlock.fieldElement(rightField);
                }
            });
            // A block without differing fields is dropped from both sides; checking only the left
            // block is enough because fields are always added in pairs.
            if (!CollectionUtils.isEmpty(leftBlock.getFieldElmentList())) {
                view.getLeft().add(leftBlock);
                view.getRight().add(rightBlock);
            }
        });

        // The view is empty, not null, when no entity qualifies or nothing changed.
        return view;
    }
}
