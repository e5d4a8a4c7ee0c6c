/*
 * Static entry points that hand administrative organization operations straight to the
 * AdminorgOperateService singleton. One covers the pre-transaction step and returns a result
 * model; the other runs the operation.
 */
package kd.hrmp.hbos.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;

public class AdminOrgOperateServiceHelper {

      public static AdminOrgOperationResultModel beforeExecuteOperationTransaction(DynamicObject[] adminOrgObjs, String operate) {
        return AdminorgOperateService.getInstance().beforeExecuteOperationTransaction(adminOrgObjs,operate);
    }


    //执行操作
    public static void beginOperationTransaction(DynamicObject[] adminOrgObjs, String operate, List<Long> recLogIdList) {
        // recLogIdList is passed on together with the objects and the operation code.
        AdminorgOperateService.getInstance().beginOperationTransaction(adminOrgObjs,operate,recLogIdList);
    }
}
