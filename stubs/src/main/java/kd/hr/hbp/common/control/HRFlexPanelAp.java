/*
 * Stand-in for the host platform class kd.hr.hbp.common.control.HRFlexPanelAp: a plain replacement
 * with only the members that this project calls. A flex panel made through its Builder.
 */
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp extends FlexPanelAp {

    /** Builds a panel whose id and key are the given key, with the settings given. */
    public static class Builder {

        private final HRFlexPanelAp panel = new HRFlexPanelAp();

        public Builder(String key) {
            panel.setId(key);
            panel.setKey(key);
        }

        public Builder setDirection(String direction) {
            panel.setDirection(direction);
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            panel.setAlignItems(alignItems);
            return this;
        }

        public Builder setJustifyContent(String justifyContent) {
            panel.setJustifyContent(justifyContent);
            return this;
        }

        public Builder setAlignSelf(String alignSelf) {
            panel.setAlignSelf(alignSelf);
            return this;
        }

        public Builder setOverflow(String overflow) {
            panel.setOverflow(overflow);
            return this;
        }

        public Builder setGrow(int grow) {
            panel.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            panel.setShrink(shrink);
            return this;
        }

        public Builder setWidth(String width) {
            panel.setWidth(width);
            return this;
        }

        public HRFlexPanelAp build() {
            return panel;
        }
    }
}
