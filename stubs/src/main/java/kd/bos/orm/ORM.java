/*
 * Stand-in for the host platform class kd.bos.orm.ORM: ids from the store's one increasing sequence.
 */
package kd.bos.orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return MemoryStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    public String genStringId(String entityName) {
        return String.valueOf(MemoryStore.nextId());
    }
}
