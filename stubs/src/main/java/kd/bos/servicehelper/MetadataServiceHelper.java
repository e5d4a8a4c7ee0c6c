/*
 * Stand-in for the host platform class kd.bos.servicehelper.MetadataServiceHelper: one type object per
 * entity number, from the schemaless stand-in metadata.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.type(entityName);
    }
}
