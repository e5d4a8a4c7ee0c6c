/*
 * Stand-in for the host platform class kd.bos.metadata.form.container.FlexPanelAp: a plain replacement
 * with only the members that this project calls. A flex panel: its flex settings and its controls.
 */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    private String direction;

    private String alignItems;

    private String justifyContent;

    private String alignSelf;

    private String overflow;

    /** The controls of the panel themselves, not a copy. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getAlignItems() {
        return alignItems;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public String getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public String getAlignSelf() {
        return alignSelf;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public String getOverflow() {
        return overflow;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }
}
