/*
 * Stand-in for the host platform class kd.bos.entity.EntityMetadataCache: the same type objects as
 * MetadataServiceHelper.
 */
package kd.bos.entity;

import kd.bos.orm.MemoryStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.type(entityName);
    }
}
