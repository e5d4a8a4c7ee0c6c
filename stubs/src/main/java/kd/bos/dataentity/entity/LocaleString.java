/*
 * Stand-in for the host platform class kd.bos.dataentity.entity.LocaleString: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    /** Sets the text of one language. */
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
