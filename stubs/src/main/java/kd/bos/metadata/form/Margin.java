/*
 * Stand-in for the host platform class kd.bos.metadata.form.Margin: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.metadata.form;

public class Margin {

    private String top;

    private String bottom;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
