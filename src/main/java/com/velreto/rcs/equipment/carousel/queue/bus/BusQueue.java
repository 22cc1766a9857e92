/*
 * Batches queued action task messages for one stereotype and sends them to a PLC over that
 * stereotype's TCP server. Callers add messages with send, and loop starts a repeating task. Each
 * run drains up to 40 messages and wraps them in a PlcActionMessages frame with command 4 and this
 * queue's PLC number. It posts the frame, then reports the result and the non-zero task numbers to
 * the defaultProcessBusService bean. A small history of logic numbers lets callers drop repeats
 * through deduplicate, and stop shuts the scheduler down.
 */
package com.velreto.rcs.equipment.carousel.queue.bus;

import com.velreto.rcs.equipment.carousel.queue.ReceiveProcessMsgService;
import com.velreto.rcs.equipment.carousel.queue.data.ActionTaskMessage;
import com.velreto.rcs.equipment.carousel.queue.data.FeedbackMessage;
import com.velreto.rcs.equipment.carousel.queue.data.PlcActionMessages;
import com.velreto.rcs.equipment.carousel.queue.util.SerialNumberCodeGenerator;
import com.velreto.rcs.equipment.carousel.tcp.TcpServerEngine;
import com.velreto.rcs.equipment.carousel.tcp.TcpServerEngineManager;
import com.velreto.rcs.framework.system.ApplicationContextHolder;
import com.velreto.rcs.framework.util.SynchronizedCircularFifoQueue;
import com.velreto.rcs.framework.web.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class BusQueue {

    private static final Logger log = LoggerFactory.getLogger(BusQueue.class);

    /**
     * 消息队列
     */
    private final ConcurrentLinkedQueue<ActionTaskMessage> messageQueue;

    /**
     * 防重复队列
     */
    private final SynchronizedCircularFifoQueue<Long> logicNos = new SynchronizedCircularFifoQueue<>(10);

    /**
     * 版型号
     */
    private String stereotypeNo;
    /**
     * PLC号
     */
    private Integer plcNo;

    /**
     * 循环处理队列
     */
    private ScheduledExecutorService service;

    public BusQueue(String stereotypeNo, Integer plcNo) {
        this.plcNo = plcNo;
        this.stereotypeNo = stereotypeNo;
        this.messageQueue = new ConcurrentLinkedQueue<>();
        // Only the task scheduled by loop uses this pool; with a fixed delay, each run starts 100
        // ms after the previous one ends, so runs never overlap.
        this.service = Executors.newScheduledThreadPool(5);
    }

    public Boolean send(ActionTaskMessage actionTaskMessage) {
        // ConcurrentLinkedQueue is unbounded, so offer returns true, and any thread may add while
        // the loop drains.
        return this.messageQueue.offer(actionTaskMessage);
    }

    /**
     * Queued messages are sent only after this is called; BusQueueManger calls it right after
     * construction.
     */
    public void loop() {
        log.info("木马通信 发送消息队列就绪！版型: {}", this.stereotypeNo);
        this.service.scheduleWithFixedDelay(() -> {
            List<ActionTaskMessage> actionTaskMessages = new ArrayList<>();
            try {
                // A frame holds at most 40 entries; any left over stay queued for the next run.
                for (int i = 0; i < 40; i++) {
                    ActionTaskMessage element = this.messageQueue.poll();
                    if (element == null) {
                        break;
                    }
                    actionTaskMessages.add(element);
                }
                if (0 < actionTaskMessages.size()) {
                    PlcActionMessages plcActionMessages = new PlcActionMessages();
                    plcActionMessages.setActionTaskMessages(actionTaskMessages);
                    // 消息长度 = 后面的包头长度 + 包体长度
                    plcActionMessages.setMsgLength((actionTaskMessages.size() * 20) + 22);
                    plcActionMessages.setAckId(SerialNumberCodeGenerator.generate());
                    plcActionMessages.setCommand(4);
                    plcActionMessages.setEquipmentId(this.plcNo);
                    // 获取tcp服务
                    TcpServerEngine tcpServerEngine = TcpServerEngineManager.get(this.stereotypeNo);
                    Response<String> response = tcpServerEngine.post(plcActionMessages);
                    boolean result = response.getResult();

                    // 消息回馈
                    List<Long> taskNos = actionTaskMessages.stream().map(ActionTaskMessage::getTaskNo).filter(taskNo -> taskNo != 0L).collect(Collectors.toList());
                    FeedbackMessage feedbackMessage = new FeedbackMessage();
                    // Feedback is sent after both success and failure, with the post result as its
                    // state.
                    feedbackMessage.setState(response.getResult());
                    feedbackMessage.setTaskNo(taskNos);
                    ReceiveProcessMsgService receiveProcessMsgService = ApplicationContextHolder.getBean("defaultProcessBusService");
                    receiveProcessMsgService.receive(this.stereotypeNo, feedbackMessage);

                    if (result) {
                        if (log.isDebugEnabled()) {
                            log.info("消息发送成功! 消息: {} 当前剩余消息数: {}", actionTaskMessages, this.messageQueue.size());
                        }
                    } else {
                        log.error("消息发送失败！消息: {}", actionTaskMessages);
                    }
                }
            } catch (Exception e) {
                log.error("木马 消息发送异常! 消息: {}", actionTaskMessages);
                log.error("系统错误！消息 ", e);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }


    /**
     * Returns true and records logicNo if the history does not hold it yet, and false if it does.
     */
    public boolean deduplicate(Long logicNo) {
        if (logicNos.contains(logicNo)) {
            return false;
        }
        logicNos.enqueue(logicNo);
        return true;
    }

    /**
     * Stops new runs from being scheduled; messages still in the queue are not sent.
     */
    public void stop() {
        if (this.service != null) {
            this.service.shutdown();
        }
    }
}
