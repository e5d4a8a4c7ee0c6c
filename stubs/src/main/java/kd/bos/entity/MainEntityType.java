/*
 * Stand-in for the host platform class kd.bos.entity.MainEntityType: the type of an entity number.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields by name (the primary key is not one of them). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().stream().filter(property -> !"id".equals(property.getName()))
            .forEach(property -> fields.put(property.getName(), property));
        return fields;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return getFields();
    }

    /** The app of the entity: the prefix of its number (hbos_position: hbos). */
    public String getAppId() {
        String name = getName();
        int index = name.indexOf('_');
        return index > 0 ? name.substring(0, index) : name;
    }
}
