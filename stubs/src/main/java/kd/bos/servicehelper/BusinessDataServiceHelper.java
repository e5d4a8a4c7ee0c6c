/*
 * Stand-in for the host platform class kd.bos.servicehelper.BusinessDataServiceHelper: a plain
 * replacement with only the members that this project calls.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class BusinessDataServiceHelper {

    /** An empty object of the entity, not yet stored. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MemoryStore.type(entityName));
    }
}
