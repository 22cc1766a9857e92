/*
 * Deletes files after a delay, using a shared static pool of two daemon threads. add schedules a
 * one-off task that runs deleteFile when the delay elapses, and deleteFile logs whether the file
 * was deleted, could not be deleted or was already absent. shutdown stops the pool from accepting
 * new deletions.
 */
package com.velreto.rcs.domain.system.scheduled;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件延迟删除队列服务
 * 提供通用的文件延迟删除功能
 */
public class FileDelayDeleteQueue {


    private static final Logger log = LoggerFactory.getLogger(FileDelayDeleteQueue.class);

    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(
            2, new ThreadFactory() {
        private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        private int count = 1;
        @Override
        public Thread newThread(Runnable r) {
            Thread t = defaultFactory.newThread(r);
            t.setName("FileDelayDelete-" + (count++));
            // Daemon threads let the JVM exit without waiting for them, so deletions still pending
            // at exit never run.
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * 添加文件到延迟删除队列
     *
     * @param filePath 文件路径
     * @param delay 延迟时间
     * @param unit 时间单位
     */
    public static void add(String filePath, long delay, TimeUnit unit) {
        // 提交延迟删除任务
        scheduler.schedule(() -> {
            deleteFile(filePath);
        }, delay, unit);

        log.info("文件已加入删除队列: [{}], 将在 {} {}", filePath, delay, unit.name().toLowerCase());
    }

    /**
     * 执行文件删除
     * @param filePath 文件路径
     */
    private static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean success = file.delete();
            if (success) {
                log.info("文件删除成功: {}", filePath);
            } else {
                log.warn("文件删除失败: {}", filePath);
            }
        } else {
            // A file that is already gone when the task runs, for example one added twice, is
            // logged only at debug level.
            log.debug("文件不存在: {}", filePath);
        }
    }

    public static void shutdown() {
        log.info("正在关闭文件延迟删除线程池...");
        // After this, add throws RejectedExecutionException. Deletions already scheduled still run
        // under the executor's default policy, unless the JVM exits first.
        scheduler.shutdown();
    }




}
