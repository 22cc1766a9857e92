/*
 * Declares two separate thread pools as Spring beans: a ten-thread ScheduledExecutorService named
 * retryScheduler for delayed retries, and a four-thread ThreadPoolTaskScheduler named
 * taskScheduler for scheduled and delayed jobs. The two pools share no threads, so slow retries
 * cannot starve the other scheduled work.
 */
package com.velreto.rcs.domain.system.scheduled;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class RetrySchedulerConfig {

    /**
     * 创建一个可调度的线程池，用于任务重试机制
     * 这个ScheduledExecutorService用于在指定的延迟时间后执行任务，
     * 主要用于需要重试的操作场景下，可以设置重试间隔并具体执行重试逻辑
     * @return 配置好的ScheduledExecutorService实例
     */
    @Bean(name = "retryScheduler")
    public ScheduledExecutorService retryScheduler() {
        // A ScheduledThreadPoolExecutor stays at its core size of 10 threads, and extra delayed
        // tasks wait in its queue.
        return Executors.newScheduledThreadPool(10, new ThreadFactory() {
            // This counter is shared by every thread the factory makes and starts at 1, so threads
            // are named retry-scheduler-1, retry-scheduler-2 and so on.
            private final AtomicInteger count = new AtomicInteger(1);
            @Override
            public Thread newThread(@NotNull Runnable r) {
                Thread t = new Thread(r);
                t.setName("retry-scheduler-" + count.getAndIncrement());
                // Daemon threads do not hold the JVM open, so retries still waiting in the queue
                // are dropped when the application exits.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * 定时任务与延时任务（照片上传等）使用的调度器；声明了 retryScheduler 后 Spring Boot 不再自动创建
     */
    @Bean(name = "taskScheduler")
    public TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Spring calls initialize() on this scheduler as an InitializingBean, so the four-thread
        // pool needs no explicit start here.
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("task-scheduler-");
        return scheduler;
    }
}
