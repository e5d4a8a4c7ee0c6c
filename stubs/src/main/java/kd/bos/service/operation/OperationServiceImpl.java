/*
 * Stand-in for the host platform class kd.bos.service.operation.OperationServiceImpl: runs an
 * entity's operation. The entity's operation plug-ins are not here; the stand-in does the plain part
 * of the named operation on the in-memory store: save and savechange store the objects under their
 * entity type's name (an id of 0 gets a new id, written back), enable and disable set enable "1" / "0"
 * and store them, delete removes them. The result lists the ids of the objects handled; an unknown
 * operation key, or a delete of a row that is not stored, fails it with an error info.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.MemoryStore;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        String key = operationKey == null ? "" : operationKey.toLowerCase();
        if (!"save".equals(key) && !"savechange".equals(key) && !"enable".equals(key)
                && !"disable".equals(key) && !"delete".equals(key)) {
            addError(result, "operation " + operationKey + " is not known here");
            return result;
        }
        if (dataEntities == null) {
            return result;
        }
        for (DynamicObject object : dataEntities) {
            if (object == null) {
                continue;
            }
            String entity = object.getDataEntityType().getName();
            if ("delete".equals(key)) {
                if (MemoryStore.remove(entity, object.getPkValue())) {
                    result.getSuccessPkIds().add(object.getPkValue());
                } else {
                    addError(result, entity + " " + object.getPkValue() + " does not exist");
                }
                continue;
            }
            if ("enable".equals(key)) {
                object.set("enable", "1");
            } else if ("disable".equals(key)) {
                object.set("enable", "0");
            }
            MemoryStore.put(entity, object);
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    private static void addError(OperationResult result, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(message);
        errorInfo.setLevel(ErrorLevel.Error);
        result.addErrorInfo(errorInfo);
        if (result.getMessage() == null) {
            result.setMessage(message);
        }
    }
}
