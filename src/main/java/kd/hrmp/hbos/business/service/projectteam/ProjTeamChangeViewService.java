/*
 * Builds a before/after comparison view of the project team history records touched by one change
 * event. assembleCompareView loads two maps keyed by history entity number: one from
 * getEntityHistoryDynamicObjectByCeEventId and one from getEntityHistoryDynamicObjectByLmeEventId.
 * buildCompareView then walks the first map and keeps an entry when its key is in both maps and is
 * either the structure history entity or an entity whose model mode type is "1". For each kept
 * entity it compares the shared fields one by one. Each field that differs adds a field element to
 * a left block (before value) and a right block (after value). handleILocaleString and
 * compareObject decide what counts as a difference.
 */
package kd.hrmp.hbos.business.service.projectteam;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.model.BlockElementModel;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.model.FieldElementFactory;
import kd.hrmp.hbos.business.service.his.model.FieldElementModel;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.business.service.virtualteam.util.HRDyObjectUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description 项目小组编制-变更阅览表体仅有变化，表头相同 -子页面的处理服务
 */
public class ProjTeamChangeViewService {

   /**
    * Public entry point; the event id picks the history rows on both sides of the change.
    */
   public CompareViewModel assembleViewModel(Long eventId, ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        return assembleCompareView(eventId, projectTeamPageInfoModel);
    }


   /**
    * The history helper reads the before and after records, and the convert helper supplies the
    * entity models, shared field lists and field properties that buildCompareView needs.
    */
   private CompareViewModel assembleCompareView(Long eventId, ProjectTeamPageInfoModel projectTeamPageInfoModel) {

        //项目小组 实体 操作助手
        OrgHistoryHelper helper = new OrgHistoryHelper(projectTeamPageInfoModel.getProjectTeamCompHisEntity(),
                "projteam");

        //项目小组 历史组件 转化的 实体模型 map ,key:实体标识,value:实体对象
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(
                projectTeamPageInfoModel.getProjectTeamCompHisEntity(),
                projectTeamPageInfoModel.getProjectTeamModPageNumber());
        convertHelper.getHistoryEntityModelMap();

        // The map from getEntityHistoryDynamicObjectByCeEventId is treated as the changed-to
        // state, and the map from getEntityHistoryDynamicObjectByLmeEventId as the changed-from
        // state.
        Map<String, DynamicObject> afterChangedMap = helper.getEntityHistoryDynamicObjectByCeEventId(eventId);
        Map<String, DynamicObject> beforeChangedMap = helper.getEntityHistoryDynamicObjectByLmeEventId(eventId);
        return buildCompareView(afterChangedMap, beforeChangedMap,
                convertHelper, projectTeamPageInfoModel);
    }

    /**
     * 构造卡片阅览MODEL
     *
     */
    public CompareViewModel buildCompareView(Map<String, DynamicObject> afterChangedMap,
                                             Map<String, DynamicObject> beforeChangedMap,
                                             OrgBillConvertHelper convertHelper,
                                             ProjectTeamPageInfoModel projectTeamPageInfoModel) {

        // Left and right are filled in step, so the block at index i on each side describes the
        // same entity; the expected size of 10 only sizes the lists at creation.
        final CompareViewModel view = CompareViewModel.build().left(Lists.newArrayListWithExpectedSize(10))
                .right(Lists.newArrayListWithExpectedSize(10));

        // Short-circuit order matters: for the structure history key the model lookup is skipped,
        // and for any other key getHistoryEntityModel is called before the both-maps check.
        afterChangedMap.entrySet().stream()
                //项目小组历史实体 | 项目小组支持编辑的历史实体
                .filter(entry -> projectTeamPageInfoModel.getProjectTeamStructHisNumber().equals(entry.getKey()) ||
                        HRStringUtils.equals(convertHelper.getHistoryEntityModel(entry.getKey()).getModeType(), "1"))
                .filter(entry -> beforeChangedMap.containsKey(entry.getKey()))
                .forEach(entry -> {
                    // 实体标识，即历史实体key
                    String hisEntityNumber = entry.getKey();

                    Collection<String> compareFieldList = convertHelper.getShareFieldList(hisEntityNumber);

                    // Removing these two identities keeps the team reference and enable state out
                    // of the compared fields.
                    compareFieldList.remove("projteam");
                    compareFieldList.remove("enable");
                    DynamicObject changeAfter = entry.getValue();
                    // containsKey passed, but the stored value may still be null, which the
                    // Optional wrappers below turn into a null field value.
                    DynamicObject changeBefore = beforeChangedMap.get(hisEntityNumber);
                    //set module name
                    final BlockElementModel leftBlock = BlockElementModel.build();
                    final BlockElementModel rightBlock = BlockElementModel.build();
                    //历史实体模型，可根据实体标号获取相关信息
                    final HistoryEntityModel hisModel = convertHelper.getHistoryEntityModel(hisEntityNumber);
                    final String hisInfoName = hisModel.getHisInfoName();
                    // NumberUtils.toInt gives 0 for a null or non-numeric index, e.g. "3" becomes
                    // 3 and "x" becomes 0, so such blocks sort together at 0.
                    final int order = NumberUtils.toInt(hisModel.getIndex());
                    //设置信息项名称及排序 | 用于阅览表体信息项名称展示，及阅览表体分录视图排序
                    leftBlock.name(hisInfoName).order(order);
                    rightBlock.name(hisInfoName).order(order);
                    //封装左右信息项信息
                    compareFieldList.forEach(field -> {
                        //变化后信息，分录信息项的值可能为空
                        Object after = handleILocaleString(Optional.ofNullable(changeAfter).map(changeAft -> changeAft.get(field)).orElse(null));
                        //变化前信息
                        Object before = handleILocaleString(Optional.ofNullable(changeBefore).map(changeBef -> changeBef.get(field)).orElse(null));
                        // Only fields whose normalized values differ produce elements; equal
                        // fields are left out of both sides.
                        if (!compareObject(after, before)) {
                            //获取field对应的属性，如项目小组长
                            IDataEntityProperty pro = convertHelper.getProrertyByIdentity(field);

                            // The left side shows the before value and the right side the after
                            // value, and both elements are built from the same property.
                            final FieldElementModel leftFieldElment = FieldElementFactory.create(pro)
                                    .property(pro).value(before);
                            final FieldElementModel rightFieldElment = FieldElementFactory.create(pro)
                                    .property(pro).value(after);
                            leftBlock.fieldElement(leftFieldElment);
                            rightBlock.fieldElement(rightFieldElment);
                        }
                    });
                    // An entity with no differing fields adds no blocks, and both blocks are added
                    // together so the two lists stay aligned.
                    if (!CollectionUtils.isEmpty(leftBlock.getFieldElmentList())) {
                        view.getLeft().add(leftBlock);
                        view.getRight().add(rightBlock);
                    }
                });
        return view;
    }

    /**
     * 多语言
     *
     */
    private Object handleILocaleString(Object obj) {
        // A localized string becomes its current-locale value, and an empty value becomes null, so
        // an empty localized value compares equal to a missing one.
        if (Objects.nonNull(obj) && ILocaleString.class.isAssignableFrom(obj.getClass())) {
            String value = ((ILocaleString) obj).getLocaleValue();
            if (HRStringUtils.isEmpty(value)) {
                return null;
            }
            return value;
        }
        return obj;
    }

    /**
     * Returns true when the values count as equal: both null is equal, one null is a change, and
     * different runtime classes are a change, e.g. Integer 1 against Long 1.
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
     * Both arguments are non-null and of the same class. Dates are compared by millisecond
     * instant. Data objects first try HRDyObjectUtils.compareDyValue with a null third argument
     * and fall back to equals when it reports false. All other types use equals.
     */
    private boolean compareComplexObject(Object first, Object second) {
        if (ILocaleString.class.isAssignableFrom(first.getClass())) {
            return compareILocaleString((ILocaleString) first, (ILocaleString) second);
        }
        if (Date.class.isAssignableFrom(first.getClass())) {
            return ((Date) first).getTime() == ((Date) second).getTime();
        }
        boolean compareResult = false;
        if (DynamicObject.class.isAssignableFrom(first.getClass())) {
            compareResult = HRDyObjectUtils.compareDyValue((DynamicObject) first, (DynamicObject) second, null);
        }
        return compareResult ? compareResult : first.equals(second);
    }

    /**
     * Compares only the current-locale values.
     */
    private boolean compareILocaleString(ILocaleString first, ILocaleString second) {
        return HRStringUtils.equals(first.getLocaleValue(), second.getLocaleValue());
    }
}
