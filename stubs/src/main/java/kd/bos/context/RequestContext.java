/*
 * Stand-in for the host platform class kd.bos.context.RequestContext: a plain replacement
 * with only the members that this project calls. There is one context: user 1 of account 1.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    /** The current context. */
    public static RequestContext get() {
        return CURRENT;
    }

    /** The current user id as text: "1". */
    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    /** The current user id: 1. */
    public long getCurrUserId() {
        return 1L;
    }

    /** The current account id: "1". */
    public String getAccountId() {
        return "1";
    }
}
