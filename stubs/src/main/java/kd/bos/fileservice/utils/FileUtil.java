/*
 * Stand-in for the host platform class kd.bos.fileservice.utils.FileUtil: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.fileservice.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FileUtil {

    private static final Set<String> KNOWN_EXTENSIONS = new HashSet<>(Arrays.asList(
            "pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "jpg", "jpeg", "png", "gif", "bmp"));

    /** Whether the extension (without the dot, any case) is a known document or image type. */
    public static boolean isExtExist(String extension) {
        return extension != null && KNOWN_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }
}
