/*
 * Stand-in for the host platform class kd.bos.form.OpenStyle: a plain replacement
 * with only the members that this project calls (reached through FormShowParameter.getOpenStyle).
 */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
