/*
 * Picks the display model for a property by its exact canonical class name: boolean, date and city
 * properties get their own subclasses. Any other class, including subclasses of those three, gets
 * a plain FieldElementModel.
 */
package kd.hrmp.hbos.business.service.his.model;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldElementFactory {

    private static final Map<String, Supplier<FieldElementModel>> FIELDTYPEMAP;

    static {
        Map<String, Supplier<FieldElementModel>> temp = Maps.newHashMapWithExpectedSize(1);
        temp.put("kd.bos.entity.property.BooleanProp", CheckFieldElmentModel::new);
        temp.put("kd.bos.entity.property.DateProp", DateFieldElmentModel::new);
        temp.put("kd.bos.entity.property.CityProp", CityPropFieldElmentModel::new);
        // The lookup table is read-only after class loading, so it can be shared across threads.
        FIELDTYPEMAP = Collections.unmodifiableMap(temp);
    }

    public static FieldElementModel create(IDataEntityProperty property) {
        // A null property returns the plain model from build.
        if (Objects.isNull(property)) {
            return FieldElementModel.build();
        }
        // Calling the supplier on each request gives a new instance every time, so models never
        // share value state.
        return Optional.ofNullable(FIELDTYPEMAP.get(property.getClass().getCanonicalName()))
                .orElse(FieldElementModel::new).get();
    }

}
