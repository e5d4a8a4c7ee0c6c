/*
 * Stand-in for the host platform's field properties: a plain field of an entity type, known by its
 * name and the class of its values (the stand-in metadata is schemaless, see DynamicObjectType).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;

    private Class<?> propertyType;

    public FieldProp(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
