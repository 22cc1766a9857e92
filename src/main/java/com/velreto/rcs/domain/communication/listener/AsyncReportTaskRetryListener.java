/*
 * Retries a communication task after an AsyncReportTaskRetry event. The handler loads the task and
 * schedules up to five attempts on retryScheduler. Each attempt calls httpRetry and then reads the
 * task's stored state. An attempt that does not reach the completed state, or that throws,
 * schedules the next one with a longer delay. Attempts therefore run one after another, never in
 * parallel, and all of them share the same task object.
 */
package com.velreto.rcs.domain.communication.listener;

import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.enums.TaskStateEnum;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.event.async.AsyncReportTaskRetry;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 异步上报任务重试监听器
 * AsyncReportTaskRetry
 */
@Component
public class AsyncReportTaskRetryListener {
    private static final Logger log = LoggerFactory.getLogger(AsyncReportTaskRetryListener.class);


    @Resource
    private CommunicationTaskService communicationTaskService;

    @Resource(name = "retryScheduler")
    private ScheduledExecutorService retryScheduler;

    /**
     * Attempt 5 is the last one; only a failure in attempts 1 to 4 schedules another attempt.
     */
    private static final int MAX_RETRY_TIMES = 5;



    @EventListener
    @Async
    public void onAsyncReportTaskRetry(AsyncReportTaskRetry asyncReportTaskRetry) {
        // Loaded once for its data. httpRetry writes the state only to the database, so each
        // attempt reads the stored state (see isCompleted).
        CommunicationTaskEntity task = this.communicationTaskService.getById(asyncReportTaskRetry.getId());
        if (null == task) {
            log.error("任务重试-未查询到通信任务，taskId={}", asyncReportTaskRetry.getId());
            return;
        }
        scheduleRetry(task, 1);
    }

    /**
     * 重试任务（尽最大努力送达）
     */
    private  void scheduleRetry(CommunicationTaskEntity task, int retryCount) {
        // Each delay counts from when the previous attempt finishes, so attempts start roughly 5,
        // 15, 75, 165 and 285 seconds after the event.
        long delaySeconds = getDelayForRetry(retryCount);

        retryScheduler.schedule(() -> {
            try {
                this.communicationTaskService.httpRetry(task);
                if (isCompleted(task)) {
                    log.info("任务重试成功，taskId={}", task.getId());
                } else {
                    log.warn("任务重试失败，第{}次，taskId={}", retryCount, task.getId());

                    // 失败则继续下一次重试
                    if (retryCount < MAX_RETRY_TIMES) {
                        scheduleRetry(task, retryCount + 1);
                    } else {
                        log.error("任务重试已达最大次数，taskId={}", task.getId());
                        // 可在此记录到死信队列或人工处理队列
                    }
                }

            } catch (Exception e) {
                log.error("任务重试异常，第{}次，taskId={}", retryCount, task.getId(), e);

                if (retryCount < MAX_RETRY_TIMES) {
                    scheduleRetry(task, retryCount + 1);
                } else {
                    log.error("任务重试已达最大次数（异常中断），taskId={}", task.getId());
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * 库中的任务状态是否为完成
     */
    private boolean isCompleted(CommunicationTaskEntity task) {
        // Re-reads the task by id; the Integer state is unboxed for the comparison, so a null
        // state or a missing row throws into the caller's catch.
        return TaskStateEnum.COMPLETED.getCode() == this.communicationTaskService.getById(task.getId()).getState();
    }

    /**
     * 根据重试次数获取延迟时间（秒）
     */
    private long getDelayForRetry(int retryCount) {
        switch (retryCount) {
            case 1:
                return 5;   // 5秒后
            case 2:
                return 10;   // 10秒后
            case 3:
                return 60;   // 60秒后
            case 4:
                return 90;  // 90秒后
            default:
                // Any count above 4 gets 120 seconds; with MAX_RETRY_TIMES at 5, only attempt 5
                // reaches this case.
                return 120; // 120秒后（最后一次）
        }
    }





}
