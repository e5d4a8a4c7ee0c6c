/*
 * Stand-in for the host platform class kd.bos.metadata.form.control.LabelAp: a plain replacement
 * with only the members that this project calls. A text label.
 */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<LabelAp> {

    private String foreColor;

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
