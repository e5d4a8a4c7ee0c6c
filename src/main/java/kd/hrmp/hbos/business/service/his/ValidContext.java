/*
 * Lets a validation rule report error text and read the bill's main entity type, its history model
 * and the invocation params.
 */
package kd.hrmp.hbos.business.service.his;

import kd.hrmp.hbos.business.service.his.model.HistoryModel;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;

public interface ValidContext {

    void addErrorInfo(String error);

    String getBillMainEntityType();

    HistoryModel getHistoryModel();

    OpInvocationParams getOpInvocationParams();

}
