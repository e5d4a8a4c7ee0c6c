/*
 * Stand-in for the host platform class kd.bos.dataentity.entity.OrmLocaleValue: the multi-language
 * value that a DynamicObject holds for a text field.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
