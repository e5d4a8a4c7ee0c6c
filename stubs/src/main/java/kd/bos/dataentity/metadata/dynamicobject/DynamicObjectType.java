/*
 * Stand-in for the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.
 * The stand-in metadata is schemaless: a type's properties are the names set on its objects so far,
 * each of the class that its first value implies (a DynamicObject: BasedataProp; a Date: DateProp;
 * a collection: an entry; anything else: a plain field). The primary key is "id".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.MemoryStore;

public class DynamicObjectType {

    private final String name;

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty key = properties.get("id");
        return key == null ? new FieldProp("id", Long.class) : key;
    }

    /** Notes a value set under a top-level name, so that the name becomes a property of the type. */
    public synchronized void registerProperty(String name, Object value) {
        if (value == null || name.indexOf('.') >= 0) {
            return;
        }
        IDataEntityProperty property = properties.get(name);
        if (value instanceof DynamicObject) {
            String refType = ((DynamicObject) value).getDataEntityType().getName();
            if (!(property instanceof BasedataProp)) {
                property = new BasedataProp(name);
                properties.put(name, property);
            }
            if (((BasedataProp) property).getBaseEntityId() == null && refType != null && !refType.equals(name)) {
                ((BasedataProp) property).setBaseEntityId(refType);
            }
        } else if (property == null) {
            if (value instanceof Date) {
                property = new DateProp(name);
            } else if (value instanceof ILocaleString) {
                property = new FieldProp(name, LocaleString.class);
            } else if (value instanceof DynamicObjectCollection) {
                property = new FieldProp(name, DynamicObjectCollection.class);
            } else {
                property = new FieldProp(name, value.getClass());
            }
            properties.put(name, property);
        }
    }

    /**
     * The entity number of the rows that a reference property points at: as learnt from a stored object,
     * else as the app's metadata declares it, else null.
     */
    public String getReferenceType(String name) {
        IDataEntityProperty property = properties.get(name);
        String refType = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
        return refType != null ? refType : MemoryStore.referenceType(this.name, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
