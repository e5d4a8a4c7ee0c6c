/*
 * Stand-in for the host platform class kd.bos.dataentity.resource.ResManager: a plain replacement
 * with only the members that this project calls. There are no resource files: the given text is
 * the text in every language.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /** The given text. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    /** The given text with %1, %2... replaced by the arguments in order. */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        // from the highest index down, so that %1 does not eat the start of %10
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
