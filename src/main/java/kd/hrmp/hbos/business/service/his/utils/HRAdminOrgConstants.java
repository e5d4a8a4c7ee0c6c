/*
 * Holds shared string keys for entity numbers, form parameters, bar item keys and change operation
 * codes, plus a recursion limit and a default index. In this code HBOS_ORGCHANGEBILL is the entity
 * AdminOrgDBHelper queries and the default bill entity of OpInvocationParams. HBOS_ADMINORG is the
 * entity for which OrgBillConvertHelper generates new org ids. CHANGE_OPER_ENABLE_OR_DISABLE_ID is
 * a Long, unlike the string operation codes.
 */
package kd.hrmp.hbos.business.service.his.utils;

/**
 * 组织发展静态参数
 */
public class HRAdminOrgConstants {

    /**
     * 组织变更单实体
     */
    public static final String HBOS_ORGCHANGEBILL = "hbos_orgchangebill";

    /**
     * 变更视图参数
     */
    public static final String CHANGE_VIEW = "changeView";

    /**
     * 来自变更单列表
     */
    public static final String FROM_CHANGE_LIST = "from_change_list";

    /**
     * 组织视图参数
     */
    public static final String ORGID = "orgId";

    /**
     * 变更结果实体名称
     */
    public static final String HBOS_ORGREFRED = "hbos_orgrefred";

    /**
     * 新增
     */
    public static final String CHANGE_OPER_ADD = "1010_S";

    /**
     * 置为无效
     */
    public static final String CHANGE_OPER_DEP_CANCLE = "1040_S";

    /**
     * 撤销
     */
    public static final String CHANGE_OPER_COMPANY_CANCLE ="1030_S";


    /**
     * 组织解散、启用
     */
    public static final String CHANGE_OPER_ORG_ENABLE = "1070_S";

    /**
     * 组织历史实体
     */
    public static final String HBOS_ADMINORGHIS = "hbos_adminorghis";

    /**
     * 组织结构历史实体
     */
    public static final String HBOS_ADMINSTRUCTHIS = "hbos_adminstructhis";

    /**
     * 组织实体
     */
    public static final String HBOS_ADMINORG = "hbos_adminorg";

    public static final String BAR_VIEWRESULT = "bar_viewresult";
    public static final String BAR_ORGCHANGE = "bar_orgchange";
    // 查看推送表单结果Bar
    public static final String BAR_VIEWCHANGERED = "bar_viewchangered";
    public static final String BAR_VIEWHISTORY = "bar_viewhistory";

    /**
     * 查询递归最大层级
     */
    public static final int MAX_QUERY_RECURSION = 10;

    /**
     * 来自变更单
     */
    public static final String FROM_CHANGED_BILL = "fromChangedBill";

    /**
     * 组织单据变更的启用禁用
     */
    public static final Long CHANGE_OPER_ENABLE_OR_DISABLE_ID = 1040L;
    /**
     * 构建树形结构的默认流水号
     */
    public static final int DEFAUTL_INDEX = 999;

    /**
     * 变更单据无改变时提示
     */
    public static final String BILL_NOTHING_CHANGE = "bill_nothing_change";

    /**
     * 组织变更查看已推变更表单页面
     */
    public static final String PAGE_ORGCHANGERED = "haos_orgchangered";
}
