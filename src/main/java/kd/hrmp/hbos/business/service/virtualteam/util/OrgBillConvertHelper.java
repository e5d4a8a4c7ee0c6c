/*
 * Rebuilds records of the bill entity from an organization's history records. For each history
 * entity it copies only the fields that the bill type shares with that entity's type, leaving out
 * the audit fields. The registered history entities, the shared field set per history entity and
 * the bill's fields are loaded lazily and kept on the instance. Each public converter runs every
 * model through the private single-model converter. It then assigns newly generated admin-org and
 * parent ids through a memo map, remaps only parent ids through a caller's map, or leaves ids
 * untouched, before handing each bill to the caller's function.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * 组织历史单据的实体转为原始单据
 *
 */
public class OrgBillConvertHelper {

    /**
     * Removed from every shared field set, so values of these fields on a history record are never
     * copied onto the bill.
     */
    private final List<String> exclusiveFieldList = Lists.newArrayList("creator", "createtime", "modifier", "modifytime");

    /**
     * Passed to HistoryEntityRegister to find the history entities whose records are converted.
     */
    private String hisEntityType;

    private String billEntityIdentity;

    /**
     * Shared field names keyed by history entity number. The map is created on first use, and
     * computeShareFields fills the entries for all history entities in one pass.
     */
    private Map<String, Collection<String>> shareFieldMap;

    /**
     * Registered history entities keyed by entity number. toMap throws IllegalStateException if
     * two of them share a number.
     */
    private Map<String, HistoryEntityModel> historyEntityModelMap;

    private Map<String, IDataEntityProperty> billEntityMap;

    public OrgBillConvertHelper(String entityType, String billEntityIdentity) {
        Objects.requireNonNull(entityType);
        Objects.requireNonNull(billEntityIdentity);
        this.hisEntityType = entityType;
        this.billEntityIdentity = billEntityIdentity;
    }

    /**
     * Loads the bill type's fields on the first call and reuses them afterwards. Returns null for
     * an identity that is not a field of the bill.
     */
    public IDataEntityProperty getProrertyByIdentity(String identity) {
        if (Objects.isNull(billEntityMap)) {
            MainEntityType billMainEntityType = EntityMetadataCache.getDataEntityType(billEntityIdentity);
            billEntityMap = billMainEntityType.getFields();
        }
        return billEntityMap.get(identity);
    }

    public Map<String, HistoryEntityModel> getHistoryEntityModelMap() {
        if (Objects.isNull(historyEntityModelMap)) {
            List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(this.hisEntityType);
            historyEntityModelMap = historyEntityModels.stream().collect(Collectors.toMap(HistoryEntityModel::getHisEntityNumber, Function.identity()));
        }
        return historyEntityModelMap;
    }

    public HistoryEntityModel getHistoryEntityModel(String hisEntityNumber) {
        return getHistoryEntityModelMap().get(hisEntityNumber);
    }

    /**
     * A cache miss recomputes the sets for every registered history entity. A number that is not
     * registered still returns null and triggers the same recomputation on each such call.
     */
    public Collection<String> getShareFieldList(String hisEntityNumber) {
        if (Objects.isNull(shareFieldMap)) {
            shareFieldMap = Maps.newHashMapWithExpectedSize(10);
        }
        Collection<String> shareFieldList = shareFieldMap.get(hisEntityNumber);
        if (Objects.isNull(shareFieldList)) {
            computeShareFields();
        }
        return shareFieldMap.get(hisEntityNumber);
    }

    private void computeShareFields() {
        Collection<HistoryEntityModel> historyEntityModels = getHistoryEntityModelMap().values();
        MainEntityType billMainEntityType = EntityMetadataCache.getDataEntityType(billEntityIdentity);
        Set<String> billFieldSet = this.getFieldNameList(billMainEntityType);
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisMainEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            // Sets.intersection returns a view, so it is copied into a HashSet that removeAll can
            // change.
            shareFieldMap.put(hisEntityNumber, Sets.intersection(billFieldSet, this.getFieldNameList(hisMainEntityType)).copyInto(Sets.newHashSet()));
            shareFieldMap.get(hisEntityNumber).removeAll(exclusiveFieldList);
        }
    }

    /**
     * 转换为原始单据Dy
     */
    public List<DynamicObject> convertHisEntityModelToBill(List<EntityHisDynamicObjectModel> entityList, Function<DynamicObject, Boolean> billFunc, Consumer<Map<Long, Long>> consumer) {
        if (Objects.isNull(entityList)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        Map<Long, Long> newOrgIdMap = Maps.newHashMapWithExpectedSize(entityList.size());
        List<DynamicObject> billDyList = entityList.stream()
                .map(this::convertHisEntityModelToBill)
                .map(billDy -> {
                    Long orgId = billDy.getLong("adminorg.id");
                    if (!billFunc.apply(billDy)) {
                        Long parentOrgId = billDy.getLong("parent.id");
                        billDy.set("parent.id", createOrgId(newOrgIdMap, parentOrgId));
                    }
                    billDy.set("adminorg.id", createOrgId(newOrgIdMap, orgId));
                    return billDy;
                }).collect(Collectors.toList());
        consumer.accept(newOrgIdMap);
        return billDyList;
    }

    /**
     * Ids are left untouched. Whatever billFunc returns, even a different object, becomes the list
     * element.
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

    /**
     * Only parent.id is remapped, through the caller's orgChangeMap. A parent missing from that
     * map gets a newly generated id, which is also written into the map, so the map must be
     * mutable. adminorg.id keeps the value copied from history.
     */
    public List<DynamicObject> convertHisEntityModelToBill(List<EntityHisDynamicObjectModel> entityList,
                                                           Function<DynamicObject, DynamicObject> billFunc, Map<Long, Long> orgChangeMap) {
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
     * Memoizes one generated id per old id, so an old id that repeats within a batch gets the same
     * new id each time.
     */
    private Long createOrgId(Map<Long, Long> newOrgIdMap, Long orgId) {
        if (!newOrgIdMap.containsKey(orgId)) {
            newOrgIdMap.put(orgId, genOrgId());
        }
        return newOrgIdMap.get(orgId);
    }

    /**
     * New ids come from the id generator of the haos_adminorg entity.
     */
    private Long genOrgId() {
        return ORM.create().genLongId("haos_adminorg");
    }

    private DynamicObject convertHisEntityModelToBill(EntityHisDynamicObjectModel entity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.billEntityIdentity);
        DynamicObject billDy = serviceHelper.generateEmptyDynamicObject();
        // Each history record in the model is copied in turn. When two records share a field, the
        // later one in the map's iteration order wins.
        for (Map.Entry<String, DynamicObject> entityModel : entity.getEntityHisDynMap().entrySet()) {
            Collection<String> fieldsNameList = this.getShareFieldList(entityModel.getKey());
            for (String fieldsName : fieldsNameList) {
                Object value = entityModel.getValue().get(fieldsName);
                // Null values are skipped, so the field keeps the empty bill's default.
                if (value != null) {
                    if (value instanceof DynamicObject) {
                        // A referenced object is serialized and then deserialized with its own
                        // type, so the bill receives a new instance rather than the history
                        // record's object.
                        String json = DynamicObjectSerializeUtil.serialize(new Object[]{value}, ((DynamicObject) value).getDataEntityType());
                        value = DynamicObjectSerializeUtil.deserialize(json, ((DynamicObject) value).getDataEntityType())[0];
                    }
                    billDy.set(fieldsName, value);
                }
            }
        }
        return billDy;
    }

    /**
     * Field names come from each field's metadata, so the sets for different types can be
     * intersected by name.
     */
    private Set<String> getFieldNameList(MainEntityType mainEntityType) {
        return mainEntityType.getFields().values().stream()
                .map(IMetadata::getName).collect(Collectors.toSet());
    }
}
