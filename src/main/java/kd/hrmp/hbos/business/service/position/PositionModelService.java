/*
 * Builds the fixed configuration used by position pages and services: entity numbers for
 * positions, snapshots, logs, change records, admin orgs and reorganization records, plus app
 * identifiers and the default work role model.
 */
package kd.hrmp.hbos.business.service.position;

import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 岗位配置的辅助类
 */
public class PositionModelService {

    /**
     * 获取岗位的配置
     */
    public static PositionPageInfoModel getPositionPageInfo() {
        // Builds a new model on every call, so a caller can change it without affecting other
        // callers.
        PositionPageInfoModel pageInfoModel = new PositionPageInfoModel();
        // 岗位单据编码
        pageInfoModel.setBillEntityNumber("hbos_position");
        // 岗位快照对象类型ID
        pageInfoModel.setHisEntityTypeId("1060");
        // 应用Key
        pageInfoModel.setAppKey("W11R1282DJK");
        // 应用ID
        pageInfoModel.setAppId("hbos");
        // 岗位日志编码
        pageInfoModel.setPositionopevent("hbos_positionopevent");
        // 岗位快照编码
        pageInfoModel.setHisEntityNumber("hbos_positionhis");
        // 岗位变更记录编码
        pageInfoModel.setPositionchangeList("hbos_positionchange_list");
        // 行政组织编码
        pageInfoModel.setAdminOrg("hbos_adminorg");
        // 岗位重组
        pageInfoModel.setRelatePageId("1020");
        // 组织选择对话框
        pageInfoModel.setPageOrgTreeFilterDlg("hbos_orgtreefilterdialog");
        // 岗位重组记录
        pageInfoModel.setPositionChangeRedNumber("hbos_positionchangered");

        // Takes the work role settings from WorkRoleServiceHelper rather than from a fixed value.
        pageInfoModel.setWorkRolesModel(WorkRoleServiceHelper.getDefaultModel());
        return pageInfoModel;
    }
}
