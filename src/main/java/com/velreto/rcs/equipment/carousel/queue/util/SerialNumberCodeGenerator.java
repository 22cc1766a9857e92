/*
 * Builds serial codes from a millisecond timestamp followed by a rolling three-digit counter, and
 * separately hands out an increasing Long. Every method is static synchronized, so they all lock
 * on the class and the shared formatter and counters are used one call at a time.
 */
package com.velreto.rcs.equipment.carousel.queue.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 序列号生成工具类
 */
public class SerialNumberCodeGenerator {
    private final static DateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS");
    private final static AtomicInteger AUTO_INCREMENT_Id = new AtomicInteger(1);
    private static final int AUTO_INCREMENT_Id_MAX = 999;

    private static Long value = 0L;
    /**
     * 自增并返回值
     *
     * @return {@link Long }
     */
    public synchronized static Long incrementAndGet() {
        // At Long.MAX_VALUE the counter restarts at 0 instead of overflowing to a negative number.
        if (value == Long.MAX_VALUE) {
            value = 0L;
        } else {
            value++;
        }
        return value;
    }
    /**
     * 生成追踪号（同步：静态的 SimpleDateFormat 不是线程安全的）
     *
     * @return {@link String }
     */
    public static synchronized String generate() {
        String dateTime = format.format(new Date());
        // The 15-character timestamp plus the three-digit counter always gives an 18-character
        // code.
        return dateTime + getAutoIncrementId();
    }

    /**
     * 获取自动增量id
     *
     * @return {@link String }
     */
    private static synchronized String getAutoIncrementId() {
        int autoIncrementId = AUTO_INCREMENT_Id.getAndIncrement();
        // The first cycle runs 1 to 999. The call that reads 1000 resets the counter and returns
        // 0, so later cycles run 0 to 999.
        if (autoIncrementId > AUTO_INCREMENT_Id_MAX) {
            AUTO_INCREMENT_Id.set(0);
            autoIncrementId = AUTO_INCREMENT_Id.getAndIncrement();
        }
        // Zero-pads to three digits, so 7 becomes "007".
        return String.format("%03d", autoIncrementId);
    }
}
