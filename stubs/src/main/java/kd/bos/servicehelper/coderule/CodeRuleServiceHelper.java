/*
 * Stand-in for the host platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: a running
 * number per entity.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> NUMBERS = new ConcurrentHashMap<>();

    /** The next number of the entity's rule, six digits. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        long next = NUMBERS.computeIfAbsent(entityNumber, key -> new AtomicLong()).incrementAndGet();
        return String.format("%06d", next);
    }
}
