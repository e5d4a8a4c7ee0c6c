/*
 * Stand-in for the host platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection:
 * the properties of an entity type, in the order they were met.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<IDataEntityProperty> properties) {
        super(properties);
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
