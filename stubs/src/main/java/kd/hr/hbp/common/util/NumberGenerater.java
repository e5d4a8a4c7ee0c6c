/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.NumberGenerater: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NumberGenerater {

    private static final NumberGenerater INSTANCE = new NumberGenerater();

    /** The last number given out, per prefix. */
    private final Map<String, Long> lastNumbers = new HashMap<>();

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    /** The prefix, the date as yyyyMMdd and the next running number of the prefix: ROLES202401150001. */
    public synchronized String generaterNextNumber(Date date, String prefix) {
        long next = lastNumbers.getOrDefault(prefix, 0L) + 1;
        lastNumbers.put(prefix, next);
        return prefix + new SimpleDateFormat("yyyyMMdd").format(date) + String.format("%04d", next);
    }
}
