/*
 * Turns history snapshots into new, unsaved records of the bill entity by copying every field
 * whose name exists in both the history entity and the bill entity, except the four audit fields.
 * Each snapshot maps history entity numbers to DynamicObjects, and the private single-snapshot
 * conversion builds one bill from all of them. The three public list overloads differ only in what
 * they do afterwards: remapping org ids to freshly generated ones, or passing each bill through a
 * caller function. Bill field metadata, the registered history entities and the shared field sets
 * are looked up lazily and cached in the instance.
 */
package kd.hrmp.hbos.business.service.his.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * 单据再创建变更助手类
 */
public class OrgBillConvertHelper {

    /**
     * Audit fields are removed from every shared field set so a new bill does not inherit them
     * from history rows.
     */
    private final List<String> exclusiveFieldList = Lists.newArrayList("creator", "createtime", "modifier", "modifytime");

    /**
     * 历史实体类型
     */
    private String hisEntityType;

    /**
     * 组织变更单实体标识
     */
    private String billEntityIdentity;

    /**
     * k=历史实体类型 v=历史实体和组织变更单互相共享的字段
     */
    private Map<String, Collection<String>> shareFieldMap;
    /** k=historyEntityNumber v=HistoryEntityModel */
    private Map<String, HistoryEntityModel> historyEntityModelMap;

    /**
     * 组织变更单实体字段信息
     */
    private Map<String, IDataEntityProperty> billEntityMap;

    public OrgBillConvertHelper(String entityType, String billEntityIdentity) {
        Objects.requireNonNull(entityType);
        Objects.requireNonNull(billEntityIdentity);
        this.hisEntityType = entityType;
        this.billEntityIdentity = billEntityIdentity;
    }

    /**
     * 根据组织变更单属性的{@link IDataEntityProperty#getName()} 获取实体属性
     * @param identity 属性名称
     */
    public IDataEntityProperty getProrertyByIdentity(String identity) {
        // The bill entity's fields are fetched once per instance; a name the entity lacks returns
        // null.
        if (Objects.isNull(billEntityMap)) {
            MainEntityType billMainEntityType = EntityMetadataCache.getDataEntityType(this.billEntityIdentity);
            billEntityMap = billMainEntityType.getFields();
        }
        return billEntityMap.get(identity);
    }

    /**
     * 获取组织历史实体和变更表单内存对照MAP
     */
    public Map<String, HistoryEntityModel> getHistoryEntityModelMap() {
        if (Objects.isNull(this.historyEntityModelMap)) {
            List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(hisEntityType);
            // Built once from the history entities registered for hisEntityType; two registrations
            // with the same history entity number make toMap throw IllegalStateException.
            this.historyEntityModelMap = historyEntityModels.stream().collect(Collectors.toMap(HistoryEntityModel::getHisEntityNumber, Function.identity()));
        }
        return historyEntityModelMap;
    }

    /**
     * 根据历史实体标识查询历史实体元数据
     * @param hisEntityNumber 历史实体标识
     */
    public HistoryEntityModel getHistoryEntityModel(String hisEntityNumber) {
        return getHistoryEntityModelMap().get(hisEntityNumber);
    }

    /**
     * 求变更实体实体与变更单实体字段标识相同的字段
     * @param hisEntityNumber 历史实体标识
     */
    public Collection<String> getShareFieldList(String hisEntityNumber) {
        if (Objects.isNull(shareFieldMap)) {
            shareFieldMap = Maps.newHashMap();
        }
        Collection<String> shareFieldList = shareFieldMap.get(hisEntityNumber);
        // A missing entry triggers a rebuild of the sets for all registered history entities; a
        // number that is not registered still returns null afterwards.
        if (Objects.isNull(shareFieldList)) {
            computeShareFields();
        }
        return shareFieldMap.get(hisEntityNumber);
    }

    /**
     * 求历史实体的字段名与组织变更单字段名交集
     */
    private void computeShareFields() {
        Collection<HistoryEntityModel> historyEntityModels = this.getHistoryEntityModelMap().values();
        MainEntityType billMainEntityType = EntityMetadataCache.getDataEntityType(this.billEntityIdentity);
        Set<String> billFieldSet = getFieldNameList(billMainEntityType);
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisMainEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            // The intersection is only a view, so it is copied into a HashSet that the removeAll
            // below can change without touching billFieldSet.
            shareFieldMap.put(hisEntityNumber,
                    Sets.intersection(billFieldSet, getFieldNameList(hisMainEntityType)).copyInto(Sets.newHashSet()));

            // 这些互相共享属性要移除
            shareFieldMap.get(hisEntityNumber).removeAll(exclusiveFieldList);
        }
    }

    public List<DynamicObject> convertHisEntityModelToBill(List<EntityHisDynamicObjectModel> entityList, Function<DynamicObject, Boolean> billFunc, Consumer<Map<Long, Long>> consumer){
        if (Objects.isNull(entityList)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        Map<Long, Long> newOrgIdMap = Maps.newHashMapWithExpectedSize(entityList.size());
        // The id map is shared by all rows, so an old org id gets the same new id whether it is
        // first met as a row's adminorg or as another row's parent. E.g. a row for org 100 gets
        // new id A, and a later row whose parent is 100 receives A too. The parent is remapped
        // only when billFunc returns false; otherwise the copied parent stays.
        List<DynamicObject> billDyList = entityList.stream().map(this::convertHisEntityModelToBill)
                .map(billDy->{
                    Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(billDy, "adminorg");
                    if (!billFunc.apply(billDy)) {  //创建
                        Long parentOrgId = HistoryEntityUtils.getDynamicObjectFieldId(billDy, "parent");
                        billDy.set("parent", createOrgId(newOrgIdMap, parentOrgId));
                    }
                    billDy.set("adminorg", createOrgId(newOrgIdMap, orgId));
                    return billDy;
                })
                .collect(Collectors.toList());
        // Called after collect has processed every row, so the consumer sees the full old-to-new
        // id map.
        consumer.accept(newOrgIdMap);
        return billDyList;
    }

    /**
     * 历史实体model转变更表单数据结构
     *
     * @param entityList 历史数据
     * @param billFunc 处理函数
     * @return 事件内实体数据
     */
    public List<DynamicObject> convertHisEntityModelToBill(List<EntityHisDynamicObjectModel> entityList, Function<DynamicObject, DynamicObject> billFunc) {
        if (Objects.isNull(entityList)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return entityList.stream()
                .map(this::convertHisEntityModelToBill)
                .map(dy -> billFunc.apply(dy))
                .collect(Collectors.toList());
    }
    public List<DynamicObject> convertHisEntityModelToBill(List<EntityHisDynamicObjectModel> entityList, Function<DynamicObject, DynamicObject> billFunc, Map<Long, Long> orgChangeMap) {
        if (Objects.isNull(entityList)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return entityList.stream()
                .map(this::convertHisEntityModelToBill)
                .map(dy -> {
                    Long parentId = dy.getLong("parent.id");
                    dy.set("parent.id", createOrgId(orgChangeMap, parentId));
                    return billFunc.apply(dy);
                }).collect(Collectors.toList());
    }

    /**
     * The first lookup of an old id stores a newly generated id, and later lookups of it return
     * that stored id.
     */
    private Long createOrgId(Map<Long, Long> newOrgIdMap, Long orgId) {
        if(!newOrgIdMap.containsKey(orgId)){
            newOrgIdMap.put(orgId, genOrgId());
        }
        return newOrgIdMap.get(orgId);
    }

    private Long genOrgId() {
        // New ids come from the ORM id generator for the admin org entity.
        return ORM.create().genLongId(HRAdminOrgConstants.HBOS_ADMINORG);
    }

    /**
     * 历史实体model转变更表单数据结构
     *
     * @param entity 历史实体数据
     * @return 变更单数据
     */
    private DynamicObject convertHisEntityModelToBill(EntityHisDynamicObjectModel entity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.billEntityIdentity);
        // Each snapshot gets its own empty bill. If two history entities share a field name, the
        // one visited later in the map's iteration overwrites the earlier value.
        DynamicObject billDy = serviceHelper.generateEmptyDynamicObject();
        for (Map.Entry<String, DynamicObject> entityModel : entity.getEntityHisDynMap().entrySet()) {
            Collection<String> fieldsNameList = getShareFieldList(entityModel.getKey());
            for (String fieldsName : fieldsNameList) {
                // 直接赋值，同名不同类型可能有问题
                cloneDynamicObject(billDy, entityModel, fieldsName);
            }
        }
        return billDy;
    }

    private void cloneDynamicObject(DynamicObject billDy, Map.Entry<String, DynamicObject> entityModel, String fieldsName) {
        Object value = entityModel.getValue().get(fieldsName);
        // Null values are skipped, leaving the bill's default. Object values are serialized and
        // read back so the bill holds its own copy rather than the instance inside the history
        // data.
        if (value != null) {
            if (value instanceof DynamicObject) {
                String json = DynamicObjectSerializeUtil.serialize(new Object[]{value}, ((DynamicObject) value).getDataEntityType());
                value = DynamicObjectSerializeUtil.deserialize(json, ((DynamicObject) value).getDataEntityType())[0];
            }
            billDy.set(fieldsName, value);
        }
    }

    private Set<String> getFieldNameList(MainEntityType mainEntityType) {
        // The set holds the name of each field the entity type lists.
        return mainEntityType.getFields().values().stream().map(IMetadata::getName).collect(Collectors.toSet());
    }

}
