/*
 * Each rule gives an order value and a boolean check of data against a context.
 */
package kd.hrmp.hbos.business.service.his;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.orm.util.CollectionUtils;

public interface ValidatorRule<T, R extends ValidContext> {

    String ADMINORGHIS = "hbos_adminorghis";

    int order();

    boolean ruleValidate(T data, R context);

    /**
     * Returns the supplier's value when the collection is null or empty, or when the function
     * returns null. Otherwise it returns the function's result, so an empty input never reaches
     * the function.
     */
    default <R, E> R isNotEmptyThen(Collection<E> collection, Function<Collection<E>, R> function, Supplier<R> supplier) {
        if (CollectionUtils.isEmpty(collection)) {
            return supplier.get();
        }
        R result = function.apply(collection);
        if (Objects.isNull(result)) {
            result = supplier.get();
        }
        return result;
    }


}
