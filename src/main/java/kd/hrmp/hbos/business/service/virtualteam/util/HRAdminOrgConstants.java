/*
 * Collects constants for admin-org change handling: entity numbers, page and parameter keys,
 * toolbar button keys and change action codes, plus an int recursion limit and a Long action id.
 * All values are plain literals with no logic.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

public class HRAdminOrgConstants {

    /**
     * Entity number of the org change bill, queried by AdminOrgDBHelper and AdminOrgHistoryTask.
     */
    public static final String HAOS_ORGCHANGEBILL = "haos_orgchangebill";

    public static final String CHANGE_VIEW = "changeView";

    public static final String FROM_CHANGE_LIST = "from_change_list";

    public static final String ORGID = "orgId";

    public static final String HAOS_ORGREFRED = "haos_orgrefred";

    /**
     * 新增变动动作
     */
    public static final String CHANGE_OPER_ADD = "1010_S";

    /**
     * 停用行政组织变动动作
     */
    public static final String CHANGE_OPER_DEP_CANCLE = "1040_S";

    /**
     * 注销单位变动动作
     */
    public static final String CHANGE_OPER_COMPANY_CANCLE = "1030_S";

    /**
     * 启用组织
     */
    public static final String CHANGE_OPER_ORG_ENABLE = "1070_S";

    /**
     * 行政组织历史基础信息页
     */
    public static final String HAOS_ADMINORGHIS = "haos_adminorghis";

    /**
     * 行政组织结构历史基础信息页
     */
    public static final String HAOS_ADMINSTRUCTHIS = "haos_adminstructhis";

    /**
     * 行政组织
     */
    public static final String HAOS_ADMINORG = "haos_adminorg";

    /**
     * 显示结果按钮
     */
    public static final String BAR_VIEWRESULT = "bar_viewresult";

    /**
     * 显示单据变动明细
     */
    public static final String BAR_ORGCHANGE = "bar_orgchange";

    /**
     * 查看变动单列表
     */
    public static final String BAR_VIEWCHANGERED = "bar_viewchangered";

    /**
     * 查看变动历史
     */
    public static final String BAR_VIEWHISTORY = "bar_viewhistory";

    
    /**
     * 	递归查询层级的最大次数
     */
    public static final int MAX_QUERY_RECURSION = 10;

    /**
     * FROM_CHANGED_BILL and FROM_CHANGE_LIST differ in both wording and case style, so the two
     * keys are not interchangeable.
     */
    public static final String FROM_CHANGED_BILL = "fromChangedBill";

    /**
     * 停用
     */
    public static final Long CHANGE_OPER_ENABLE_OR_DISABLE_ID = 1040L;

}
