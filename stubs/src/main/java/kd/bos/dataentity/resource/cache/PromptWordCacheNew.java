/*
 * Stand-in for the host platform class kd.bos.dataentity.resource.cache.PromptWordCacheNew: a plain replacement
 * with only the members that this project calls. There are no resource files: the given text is
 * the prompt word in every language.
 */
package kd.bos.dataentity.resource.cache;

import kd.bos.lang.Lang;

public class PromptWordCacheNew {

    /** The given text. */
    public static String getPromptWord(String text, String resourceId, Lang lang, String project, Object... args) {
        return text;
    }
}
