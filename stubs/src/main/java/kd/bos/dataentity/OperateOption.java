/*
 * Stand-in for the host platform class kd.bos.dataentity.OperateOption: a plain replacement
 * with only the members that this project calls. The named variables passed to an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, Object> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /** The variables themselves, not a copy. */
    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
