/*
 * Stand-in for the host platform class kd.hr.hbp.common.model.AdminOrgQueryParamInfo: a plain replacement
 * with only the members that this project calls. Which orgs a sub-org query shows: departments,
 * disabled orgs, orgs not yet in use (all false unless given).
 */
package kd.hr.hbp.common.model;

public class AdminOrgQueryParamInfo {

    private final boolean showDept;

    private final boolean showDisable;

    private final boolean showUnUsing;

    public AdminOrgQueryParamInfo() {
        this(false, false, false);
    }

    public AdminOrgQueryParamInfo(boolean showDept, boolean showDisable, boolean showUnUsing) {
        this.showDept = showDept;
        this.showDisable = showDisable;
        this.showUnUsing = showUnUsing;
    }

    public boolean isShowDept() {
        return showDept;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public boolean isShowUnUsing() {
        return showUnUsing;
    }
}
