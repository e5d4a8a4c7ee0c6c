/*
 * Stand-in for the host platform class kd.bos.session.EncreptSessionUtils: a plain replacement
 * with only the members that this project calls. There is no session security here.
 */
package kd.bos.session;

public class EncreptSessionUtils {

    /** The url unchanged: no session token is added. */
    public static String encryptSession(String url) {
        return url;
    }
}
