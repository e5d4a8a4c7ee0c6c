/*
 * Stand-in for the host platform class kd.bos.url.UrlService: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.url;

public class UrlService {

    /** The download address of an attachment path: /attachment/download.do?path=PATH. */
    public static String getAttachmentFullUrl(String path) {
        return "/attachment/download.do?path=" + path;
    }
}
