/*
 * Stand-in for the host platform class kd.hr.hbp.common.cache.IHRAppCache: a plain replacement
 * with only the members that this project calls. The values that an app keeps by key.
 */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    /** The value under the key as the given type; null when absent. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
