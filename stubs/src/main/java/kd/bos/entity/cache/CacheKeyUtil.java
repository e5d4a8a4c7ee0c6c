/*
 * Stand-in for the host platform class kd.bos.entity.cache.CacheKeyUtil: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The account of the current request context. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
