/*
 * Stand-in for the host platform class kd.bos.servicehelper.DBServiceHelper: ids from the store's one
 * increasing sequence.
 */
package kd.bos.servicehelper;

import kd.bos.orm.ORM;
import kd.bos.orm.MemoryStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(String entityName, int count) {
        return ORM.create().genLongIds(entityName, count);
    }
}
