/*
 * Stand-in for the host platform class kd.bos.inte.api.EnabledLang: a plain replacement
 * with only the members that this project calls. A language enabled in the system.
 */
package kd.bos.inte.api;

public class EnabledLang {

    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    /** The language code, such as zh_CN. */
    public String getNumber() {
        return number;
    }
}
