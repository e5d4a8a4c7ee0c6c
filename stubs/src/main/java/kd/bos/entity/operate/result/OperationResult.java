/*
 * Stand-in for the host platform class kd.bos.entity.operate.result.OperationResult: a plain replacement
 * with only the members that this project calls. The outcome of an operation: it starts successful,
 * and addErrorInfo or setSuccess(false) makes it fail.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;

    private String message;

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The errors themselves, not a copy: adding to the list does not change isSuccess. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** Records the error and makes the result fail. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
        success = false;
    }

    /** The ids of the objects that the operation handled, themselves, not a copy. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Takes in the other result: its errors and ids are added, and it fails if either failed. */
    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        allErrorInfo.addAll(other.getAllErrorInfo());
        successPkIds.addAll(other.getSuccessPkIds());
        success = success && other.isSuccess();
        if (message == null) {
            message = other.getMessage();
        }
    }
}
