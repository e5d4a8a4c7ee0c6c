/*
 * Holds the state shared by the admin-org history validation rules for one operation. This state
 * covers operation options, one cached instance per class, collected error messages, and converted
 * history objects keyed by org id and history entity number, plus the invocation params and page
 * info. Each collection is created lazily on its first write, so reads made before any write
 * return null or an empty fallback instead of failing. getHistoryModel falls back to a fixed
 * entity type when no params were given.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbos.business.service.his.model.HistoryModel;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

public class AdminOrgValidContext implements ValidContext {

    /**
     * 操作附加数据
     */
    private Map<String, String> operateOptionMap;
    /**
     * 按类型缓存的实例
     */
    private Map<Class<?>, Object> instanceCache;

    /**
     * 校验错误
     */
    private List<String> errorList;

    /**
     * 缓存经过单据转化后的 [组织、历史对象标识、历史对象]
     */
    private Table<Long, String, DynamicObject> changedDynamicObjectTable;

    /**
     * 操作参数
     */
    private OpInvocationParams opParams;

    private AdminOrgPageInfoModel adminOrgPageInfoModel;

    public AdminOrgValidContext() {
    }

    public AdminOrgValidContext(OpInvocationParams opParams) {
        this.opParams = opParams;
    }

    /**
     * Returns null until addErrorInfo has been called at least once, so callers must allow for a
     * null list.
     */
    public List<String> getErrorList() {
        return errorList;
    }

    /**
     * Creates the cache on first use and calls the supplier only when the class has no stored
     * value. A supplier that returns null is called again on the next lookup. The cast is
     * unchecked, so it relies on each class key only ever being stored with a value produced for
     * that class.
     */
    public <T> T getCacheInstanceMap(Class<T> clazz, Supplier<T> supplier) {
        if (Objects.isNull(instanceCache)) {
            instanceCache = Maps.newHashMap();
        }
        Object instance = instanceCache.get(clazz);
        if (Objects.isNull(instance)) {
            instanceCache.put(clazz, supplier.get());
        }
        return (T) instanceCache.get(clazz);
    }

    /**
     * A null history object is dropped without creating the table. A second put with the same org
     * id and entity number replaces the earlier object.
     */
    public void addTable(Long orgId, String hisEntityNumber, DynamicObject hisDy) {
        if (Objects.isNull(hisDy)) {
            return;
        }
        if (Objects.isNull(changedDynamicObjectTable)) {
            changedDynamicObjectTable = HashBasedTable.create();
        }
        changedDynamicObjectTable.put(orgId, hisEntityNumber, hisDy);

    }

    public DynamicObject getDynamicObjectByOrgIdAndHisEntityNumber(Long orgId, String hisEntityNumber) {
        if (!Objects.isNull(changedDynamicObjectTable)) {
            return changedDynamicObjectTable.get(orgId, hisEntityNumber);
        }

        return null;

    }

    /**
     * When the table exists, Guava's row() returns a live view, so changes to it reach the table.
     * Otherwise a fresh map that is not connected to anything is returned.
     */
    public Map<String, DynamicObject> getDynamicObjectByOrgId(Long orgId) {

        if (!Objects.isNull(changedDynamicObjectTable)) {
            return changedDynamicObjectTable.row(orgId);
        }

        return Maps.newHashMap();

    }

    /**
     * Returns null when no options exist or the map is empty.
     */
    public String getOperateOptionMapValue(String key) {
        if (CollectionUtils.isEmpty(operateOptionMap)) {
            return null;
        }
        return operateOptionMap.get(key);
    }

    /**
     * A null key or value is ignored rather than stored.
     */
    public void putOperateOption(String key, String value) {
        if (Objects.isNull(key) || Objects.isNull(value)) {
            return;
        }
        if (CollectionUtils.isEmpty(operateOptionMap)) {
            operateOptionMap = Maps.newHashMapWithExpectedSize(16);
        }
        operateOptionMap.put(key, value);
    }

    /**
     * Merges the given entries into any existing options, and the new entries overwrite keys that
     * already exist.
     */
    public void setOperateOptionMap(Map<String, String> operateOptionMap) {
        if (Objects.isNull(this.operateOptionMap)) {
            this.operateOptionMap = Maps.newHashMapWithExpectedSize(operateOptionMap.size());
        }
        this.operateOptionMap.putAll(operateOptionMap);
    }

    @Override
    public void addErrorInfo(String error) {
        if (Objects.isNull(errorList)) {
            errorList = Lists.newArrayList();
        }
        errorList.add(error);
    }

    @Override
    public String getBillMainEntityType() {
        return "hbos_adminorghis";
    }

    @Override
    public HistoryModel getHistoryModel() {
        // Uses "1010" when opParams is null or its entity type is null, because Optional.map turns
        // a null result into empty.
        String historyEntityType = Optional.ofNullable(opParams).map(OpInvocationParams::getEntityType).orElseGet(() -> "1010");
        return new HistoryModel(historyEntityType, "adminorg");
    }

    @Override
    public OpInvocationParams getOpInvocationParams() {
        return opParams;
    }

    public AdminOrgPageInfoModel getAdminOrgPageInfoModel() {
        return adminOrgPageInfoModel;
    }

    public void setAdminOrgPageInfoModel(AdminOrgPageInfoModel adminOrgPageInfoModel) {
        this.adminOrgPageInfoModel = adminOrgPageInfoModel;
    }
}
