/*
 * Stores and reads values in the hbos application cache under keys scoped to the current account,
 * a page key and a page id. cacheIdByPageNumber generates a new long id for the entity named by
 * pageNumber and caches it. getCache and getCacheAsLong read a key back as a String or a Long.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class VirtTeamPageCacheHelper {

    public static void cacheIdByPageNumber(String key, String pageNumber, String pageId) {
        Long id = genPkId(pageNumber);
        putCache(key, id, pageId);
    }

    public static void putCache(String key, Object value, String pageId) {
        putAppCache(getPageCacheKey(key, pageId), value);
    }

    public static String getCache(String key, String pageId) {
        IHRAppCache appCache = HRAppCache.get("hbos");
        return appCache.get(getPageCacheKey(key, pageId), String.class);
    }

    public static Long getCacheAsLong(String key, String pageId) {
        IHRAppCache appCache = HRAppCache.get("hbos");
        return appCache.get(getPageCacheKey(key, pageId), Long.class);
    }

    private static void putAppCache(String key, Object value) {
        IHRAppCache appCache = HRAppCache.get("hbos");
        appCache.put(key, value);
    }

    public static String getPageCacheKey(String pageKey, String pageId) {
        // No separator follows pagecache. For example, account A1, key orgId and page p9 give
        // A1.pagecacheorgId.pageid.p9.
        return CacheKeyUtil.getAcctId() + ".pagecache" + pageKey + ".pageid." + pageId;
    }

    private static Long genPkId(String entityNumber) {
        return ORM.create().genLongId(entityNumber);
    }
}
