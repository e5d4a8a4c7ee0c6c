/*
 * Static wrapper that compares two field values by delegating to
 * ProjectRolesServiceHelper.compareObject.
 */
package kd.hrmp.hbos.common.util;

import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;

/**
 * 比较两个字段值是否一致
 */
public class BiObjectPredicateExecutor {

    /**
     * Private, so the class is never instantiated and only the static method is used.
     */
    private BiObjectPredicateExecutor() {
    }

    /**
     * 两个字段值一致时返回 true，规则同 {@link ProjectRolesServiceHelper#compareObject(Object, Object)}
     */
    public static boolean execute(Object first, Object second) {
        return ProjectRolesServiceHelper.compareObject(first, second);
    }
}
