/*
 * Stand-in for the host platform class kd.bos.metadata.form.Style: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.metadata.form;

public class Style {

    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
