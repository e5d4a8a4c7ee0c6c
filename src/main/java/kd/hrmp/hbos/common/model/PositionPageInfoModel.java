/*
 * Carries the position page settings as plain fields with no defaults, so each starts null until
 * set. Some fields, among them appKey, the change list, the admin org, the relate page, the org
 * tree dialog and the work-role config, have only a setter in this class, while the others have
 * both getter and setter, so only those can be read back through this model.
 */
package kd.hrmp.hbos.common.model;

/**
 * 岗位页面配置模型
 */
public class PositionPageInfoModel {

    /** 岗位单据编码 */
    private String billEntityNumber;

    /** 岗位快照对象类型ID */
    private String hisEntityTypeId;

    /** 应用Key */
    private String appKey;

    /** 应用ID */
    private String appId;

    /** 岗位日志编码 */
    private String positionopevent;

    /** 岗位快照编码 */
    private String hisEntityNumber;

    /** 岗位变更记录编码 */
    private String positionchangeList;

    /** 行政组织编码 */
    private String adminOrg;

    /** 岗位重组 */
    private String relatePageId;

    /** 组织选择对话框 */
    private String pageOrgTreeFilterDlg;

    /** 岗位重组记录 */
    private String positionChangeRedNumber;

    /** 工作角色配置 */
    private WorkRolesPageInfoModel workRolesModel;

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    /**
     * Accepts null like every setter here; no field is checked or defaulted.
     */
    public void setBillEntityNumber(String billEntityNumber) {
        this.billEntityNumber = billEntityNumber;
    }

    public String getHisEntityTypeId() {
        return hisEntityTypeId;
    }

    public void setHisEntityTypeId(String hisEntityTypeId) {
        this.hisEntityTypeId = hisEntityTypeId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPositionopevent() {
        return positionopevent;
    }

    public void setPositionopevent(String positionopevent) {
        this.positionopevent = positionopevent;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public void setHisEntityNumber(String hisEntityNumber) {
        this.hisEntityNumber = hisEntityNumber;
    }

    public void setPositionchangeList(String positionchangeList) {
        this.positionchangeList = positionchangeList;
    }

    public void setAdminOrg(String adminOrg) {
        this.adminOrg = adminOrg;
    }

    public void setRelatePageId(String relatePageId) {
        this.relatePageId = relatePageId;
    }

    public void setPageOrgTreeFilterDlg(String pageOrgTreeFilterDlg) {
        this.pageOrgTreeFilterDlg = pageOrgTreeFilterDlg;
    }

    public String getPositionChangeRedNumber() {
        return positionChangeRedNumber;
    }

    public void setPositionChangeRedNumber(String positionChangeRedNumber) {
        this.positionChangeRedNumber = positionChangeRedNumber;
    }

    /**
     * Stores the reference as given; it is a separate field from the work-role config that
     * AdminOrgPageInfoModel loads lazily.
     */
    public void setWorkRolesModel(WorkRolesPageInfoModel workRolesModel) {
        this.workRolesModel = workRolesModel;
    }
}
