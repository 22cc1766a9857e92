/*
 * Builds 18-digit request ids from the current time to the millisecond plus a three-digit counter.
 */
package com.velreto.rcs.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestIdGenerator {

    private static final AtomicInteger SEQ = new AtomicInteger(0);

    private static final int MAX = 1000;

    /**
     * 生成 requestId
     * 格式: yyMMddHHmmss + 毫秒（3位） + 自增序号（3位）
     */
    public static String generateRequestId() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        String time = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()); // 包含毫秒
        // The counter wraps every 1000 calls, e.g. the 1001st call reads 1000, and 1000 % 1000
        // gives 000 again.
        int seq = SEQ.getAndIncrement() % MAX; // 循环 0-999
        String seqStr = String.format("%03d", seq);
        return time + seqStr;
    }

    public static void main(String[] args) {
        for (int i = 0; i < MAX; i++) {
            System.out.println(RequestIdGenerator.generateRequestId());
        }
    }
}
