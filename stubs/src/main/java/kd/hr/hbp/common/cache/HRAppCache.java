/*
 * Stand-in for the host platform class kd.hr.hbp.common.cache.HRAppCache: a plain replacement
 * with only the members that this project calls. One in-memory map per app, kept for the life of
 * the JVM.
 */
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    /** The map of the app. */
    public static IHRAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, id -> new HRAppCache());
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
