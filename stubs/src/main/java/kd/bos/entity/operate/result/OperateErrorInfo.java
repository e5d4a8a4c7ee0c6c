/*
 * Stand-in for the host platform class kd.bos.entity.operate.result.OperateErrorInfo: a plain replacement
 * with only the members that this project calls. One error of an operation.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private String message;

    private ErrorLevel level;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
