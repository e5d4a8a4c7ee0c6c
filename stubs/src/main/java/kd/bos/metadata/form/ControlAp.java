/*
 * Stand-in for the host platform class kd.bos.metadata.form.ControlAp: a plain replacement
 * with only the members that this project calls. The layout metadata of a control, holding what
 * the code sets; T is the concrete control type.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

    private String id;

    private String key;

    private LocaleString name;

    private int grow;

    private int shrink;

    private String width;

    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
