/*
 * Deep-compares two dynamic objects field by field, optionally limited to a set of field names,
 * and reports whether they hold the same values. compareDyValue matches properties by lower-cased
 * name and type and skips the primary key. It recurses into itself for referenced objects,
 * comparing every shared field there, and calls compareDynamicObjectCollection for child
 * collections. That method pairs rows by primary key value or by position and sends each pair back
 * through compareDyValue.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HRDyObjectUtils {

    /**
     * Returns true when both are null or every compared field matches. A null or empty
     * compareField compares all shared fields. Names are lower-cased before the lookup, so entries
     * in compareField only match when written in lower case.
     */
    public static boolean compareDyValue(DynamicObject first, DynamicObject second, Collection<String> compareField) {
        if (Objects.isNull(first) && Objects.isNull(second)) {
            return true;
        }
        if (Objects.isNull(first) || Objects.isNull(second)) {
            return false;
        }
        //字段对比
        DataEntityPropertyCollection firstPros = first.getDataEntityType().getProperties();
        DataEntityPropertyCollection secondPros = second.getDataEntityType().getProperties();
        // A type with no properties never counts as equal, not even against another type with no
        // properties.
        if (CollectionUtils.isEmpty(firstPros) || CollectionUtils.isEmpty(secondPros)) {
            return false;
        }
        // Property names are lower-cased to form the map keys, so two properties whose names
        // differ only in case make toMap throw IllegalStateException.
        Map<String, Class<?>> firstProMap = firstPros.stream()
                .filter(pro -> Objects.nonNull(pro.getPropertyType()))
                .collect(Collectors.toMap(pro -> StringUtils.lowerCase(pro.getName()), IDataEntityProperty::getPropertyType));
        Map<String, Class<?>> secondProMap = secondPros.stream()
                .filter(pro -> Objects.nonNull(pro.getPropertyType()))
                .collect(Collectors.toMap(pro -> StringUtils.lowerCase(pro.getName()), IDataEntityProperty::getPropertyType));
        // The Guava intersection is a view, so it is copied into a HashSet that the primary-key
        // removal below can change. Fields found on only one side are ignored, so a type with
        // extra fields can still compare equal.
        Set<String> shareProSet = Sets.intersection(secondProMap.keySet(), firstProMap.keySet()).copyInto(Sets.newHashSet());
        Optional.ofNullable(first.getDataEntityType().getPrimaryKey()).ifPresent(pk -> shareProSet.remove(StringUtils.lowerCase(pk.getName())));
        for (String pro : shareProSet) {
            if (CollectionUtils.isNotEmpty(compareField) && !compareField.contains(pro)) {
                continue;
            }
            // Property classes are compared by identity, so the same name with a different
            // property type makes the objects unequal.
            if (secondProMap.get(pro) != firstProMap.get(pro)) {
                return false;
            }
            if (firstProMap.get(pro) == DynamicObject.class) {
                // Referenced objects are compared on all their shared fields, not limited by
                // compareField.
                boolean result = compareDyValue(first.getDynamicObject(pro), second.getDynamicObject(pro), null);
                if (!result) {
                    return false;
                }
            } else if (firstProMap.get(pro) == DynamicObjectCollection.class) {
                boolean compareResult = compareDynamicObjectCollection((DynamicObjectCollection) first.get(pro), (DynamicObjectCollection) second.get(pro));
                if (!compareResult) {
                    return false;
                }
            } else if (firstProMap.get(pro) == LocaleDynamicObjectCollection.class) {
                boolean compareResult = compareDynamicObjectCollection((DynamicObjectCollection) first.get(pro), (DynamicObjectCollection) second.get(pro));
                if (!compareResult) {
                    return false;
                }
            } else {
                Object firstObj = first.get(pro);
                Object secondObj = second.get(pro);
                if (Objects.isNull(firstObj) && Objects.isNull(secondObj)) {
                    continue;
                }
                if (Objects.isNull(firstObj) || Objects.isNull(secondObj)) {
                    return false;
                }
                if (ILocaleString.class.isAssignableFrom(firstProMap.get(pro))) {
                    // Locale strings are compared only on the value getLocaleValue returns.
                    if (!Objects.equals(first.getLocaleString(pro).getLocaleValue(), second.getLocaleString(pro).getLocaleValue())) {
                        return false;
                    }
                } else if (Date.class.isAssignableFrom(firstProMap.get(pro))) {
                    // Dates compare by epoch milliseconds, so a Date and a Timestamp for the same
                    // instant count as equal, although Timestamp.equals would reject the Date.
                    if (first.getDate(pro).getTime() != second.getDate(pro).getTime()) {
                        return false;
                    }
                } else if (!firstObj.equals(secondObj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null and empty collections are treated as equal. Rows are matched by primary key value, so
     * their order does not matter, unless their keys do not single them out.
     */
    private static boolean compareDynamicObjectCollection(DynamicObjectCollection firstObjColl, DynamicObjectCollection secondObjColl) {
        if (CollectionUtils.isEmpty(firstObjColl) && CollectionUtils.isEmpty(secondObjColl)) {
            return true;
        }
        if (CollectionUtils.isEmpty(firstObjColl) || CollectionUtils.isEmpty(secondObjColl)) {
            return false;
        }
        // Equal sizes are required first, so the key lookups below cannot overlook a surplus row
        // on the second side.
        if (firstObjColl.size() != secondObjColl.size()) {
            return false;
        }
        // Rows whose type has no primary key are dropped, and with duplicate keys only the first
        // row is kept. When either map has lost rows this way, the rows are compared by position.
        Map<Object, DynamicObject> firstPKDyMap = firstObjColl.stream()
                .filter(Objects::nonNull)
                .filter(dy -> null != dy.getDataEntityType().getPrimaryKey())
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (oldVal, newVal) -> oldVal));
        Map<Object, DynamicObject> secondPKDyMap = secondObjColl.stream()
                .filter(Objects::nonNull)
                .filter(dy -> null != dy.getDataEntityType().getPrimaryKey())
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (oldVal, newVal) -> oldVal));
        // A shortfall means some row was null, had no primary key or repeated a key. The rows are
        // then paired by index, which relies on the equal sizes checked above. Example: keys 5, 5,
        // 7 give two map entries for three rows, so row i is compared with row i.
        if (firstPKDyMap.size() != firstObjColl.size() || secondPKDyMap.size() != secondObjColl.size()) {
            for (int i = 0; i < firstObjColl.size(); i++) {
                if (!compareDyValue(firstObjColl.get(i), secondObjColl.get(i), null)) {
                    return false;
                }
            }
            return true;
        }
        boolean compareResult = true;
        // All keys are distinct on both sides here, so each first row is looked up by its key. A
        // key missing from the second map yields null, which compareDyValue treats as unequal.
        // Example: keys {1, 2} against {2, 3} fails on key 1.
        for (Map.Entry<Object, DynamicObject> entry : firstPKDyMap.entrySet()) {
            compareResult = compareDyValue(entry.getValue(), secondPKDyMap.get(entry.getKey()), null);
            if (!compareResult) {
                return false;
            }
        }
        return compareResult;
    }

}
