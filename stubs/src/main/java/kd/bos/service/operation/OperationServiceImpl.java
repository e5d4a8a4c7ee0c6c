/*
 * Stand-in for the host platform class kd.bos.service.operation.OperationServiceImpl: runs an
 * entity's operation. Behaviour is given in the next issue.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        throw new UnsupportedOperationException("operation service stand-in: given its behaviour in the next issue");
    }
}
