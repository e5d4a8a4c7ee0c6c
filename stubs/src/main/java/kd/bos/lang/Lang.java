/*
 * Stand-in for the host platform enum kd.bos.lang.Lang: the languages, with only the members that this
 * project calls. The current language is always zh_CN.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return zh_CN;
    }

    public static Lang from(String number) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(number)) {
                return lang;
            }
        }
        return zh_CN;
    }
}
