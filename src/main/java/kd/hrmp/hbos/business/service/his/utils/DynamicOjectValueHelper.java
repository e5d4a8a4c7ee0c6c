/*
 * Applies value-reading functions to a DynamicObject after rejecting null arguments.
 */
package kd.hrmp.hbos.business.service.his.utils;

import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * {@link DynamicObject} 取值辅助类
 */
public final class DynamicOjectValueHelper {

    private DynamicOjectValueHelper() {
    }

    /**
     * 获取指定字段的值
     * @param dy {@link DynamicObject} 对象
     * @param valueFunc 取值函数
     */
    public static <T> T getValue(DynamicObject dy, Function<DynamicObject, T> valueFunc) {
        Objects.requireNonNull(dy);
        Objects.requireNonNull(valueFunc);
        return valueFunc.apply(dy);
    }

    public static Long getIDValue(DynamicObject dy, String fieldName) {
        // A field holding an object yields its nested id through the field.id path, and a field
        // holding a Long is read directly. Anything else, null included, gives 0L; e.g. a Long 5
        // returns 5.
        return getValue(dy, obj->{
            Object value = obj.get(fieldName);
            if (value instanceof DynamicObject){
                return obj.getLong(fieldName + "." + "id");
            }else if (value instanceof Long){
                return obj.getLong(fieldName);
            }
            return 0L;
        });
    }

}
