/*
 * Stand-in for the host platform class kd.bos.servicehelper.user.UserServiceHelper: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    /** The user of the current request context. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
