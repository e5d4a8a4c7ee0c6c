/*
 * Stand-in for the host platform interface kd.bos.dataentity.entity.ILocaleString: a text per language
 * (key: the language, such as zh_CN), with only the members that this project calls.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language (Lang.get()), else the first one held. */
    String getLocaleValue();

    void setLocaleValue(String value);

    default String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    default String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    default String getLocaleValue_en() {
        return get("en_US");
    }
}
