/*
 * Connects the carousel transport to the rest of the system in both directions. Outgoing action
 * tasks go to the BusQueue registered for a stereotype number. Incoming PLC event batches and
 * feedback messages are handed to one shared thread pool. There, each event message is matched by
 * its numeric type code against fixed code lists and turned into an async domain event published
 * through EventDispatcher. Both receive methods return true once tasks are queued, so the result
 * reflects submission only, not whether handling succeeded.
 */
package com.velreto.rcs.equipment.carousel.queue;

import cn.hutool.core.thread.ThreadFactoryBuilder;

import com.velreto.rcs.domain.event.async.AsyncCarouselExceptionReport;
import com.velreto.rcs.domain.event.async.AsyncCarouselStateReport;
import com.velreto.rcs.domain.event.async.AsyncGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssignConfirm;
import com.velreto.rcs.domain.event.async.AsyncVehicleHeadInfo;
import com.velreto.rcs.equipment.carousel.queue.bus.BusQueue;
import com.velreto.rcs.equipment.carousel.queue.bus.BusQueueManger;
import com.velreto.rcs.equipment.carousel.queue.data.ActionTaskMessage;
import com.velreto.rcs.equipment.carousel.queue.data.EventTaskMessage;
import com.velreto.rcs.equipment.carousel.queue.data.FeedbackMessage;
import com.velreto.rcs.equipment.carousel.queue.data.PlcEventMessages;
import com.velreto.rcs.equipment.carousel.tcp.util.TransformerFixed;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 木马通信 总线队列 服务实现类
 */
@Component("defaultProcessBusService")
public class DefaultProcessBusService implements SendProcessService, ReceiveProcessMsgService {

    private static final Logger log = LoggerFactory.getLogger(DefaultProcessBusService.class);

    /**
     * 绑定车辆
     */
    private final static List<Integer> BIND_VEHICLE = Collections.singletonList(20);

    /**
     * 交付完成
     */
    private final static List<Integer> DELIVER_COMPLETED = Collections.singletonList(10);

    /**
     * 扫描商品
     */
    private final static List<Integer> SCAN_GOODS = Collections.singletonList(51);

    /**
     * 异常消息需要显示的
     */
    private final static List<Integer> ABNORMAL_DISPLAY = Arrays.asList(30, 31, 32, 33, 34, 35);

    /**
     * 异常消息需要处理的
     */
    private final static List<Integer> ABNORMAL_HANDLE = Arrays.asList(40, 41, 42, 43, 44, 45);

    /**
     * Type 48 carries the carousel speed flag and per-workstation camera flags, packed into the
     * barcode field.
     */
    private final static List<Integer> WORK_STATION_CAMERA = Collections.singletonList(48);

    /**
     * Type 90 carries a parcel induction request whose dimensions, barcode and photo id are packed
     * into the barcode field.
     */
    private final static List<Integer> PLATFORM_STRATEGY = Collections.singletonList(90);

    /**
     * Pool shared by both receive methods. Its work queue is an unbounded LinkedBlockingDeque, so
     * it never grows past its 20 core threads, and the maximum of 40 and the 60-second keep-alive
     * never come into play. Submissions are not rejected for lack of capacity; excess work waits
     * in the queue.
     */
    private final ExecutorService service = new ThreadPoolExecutor(20, 40,
            60, TimeUnit.SECONDS, new LinkedBlockingDeque<>(),
            new ThreadFactoryBuilder().setNamePrefix("BROKER-POOL").build());

    @Resource
    private BusQueueManger busQueueManger;

    @Resource
    private EventDispatcher eventDispatcher;


    @Override
    public Boolean send(String stereotypeNo, ActionTaskMessage actionTaskMessage) {
        // A null result means no queue is registered for this stereotype, i.e. its carousel TCP
        // service has not started; the caller gets false instead of an exception.
        BusQueue busQueue = busQueueManger.getBusQueue(stereotypeNo);
        if (busQueue == null) {
            log.error("木马 TCP服务没有启动! 版型实例编码:{}", stereotypeNo);
            return false;
        }
        return busQueue.send(actionTaskMessage);
    }

    @Override
    public Boolean receive(String stereotypeNo, PlcEventMessages plcEventMessages) {
        try {
            List<EventTaskMessage> eventTaskMessages = plcEventMessages.getEventTaskMessages();
            for (EventTaskMessage eventTaskMessage : eventTaskMessages) {
                // Conversion happens on the calling thread before submission, so a failure here
                // ends the loop through the outer catch and returns false, while tasks already
                // submitted for earlier messages in the batch still run.
                String vehicleNo = TransformerFixed.formatToV(eventTaskMessage.getVehicleNo());
                String workstationNo = TransformerFixed.formatToW(eventTaskMessage.getWorkstationNo());
                // Each message becomes its own task, and up to 20 can run at once, so messages in
                // one batch may be published out of order. Exceptions thrown inside a task never
                // reach the catch below, so the task logs them itself.
                service.submit(() -> {
                            try {
                                this.onEvent(stereotypeNo, vehicleNo, workstationNo, eventTaskMessage);
                                // The success line is written at info level but only when debug
                                // logging is enabled.
                                if (log.isDebugEnabled()) {
                                    log.info("木马通信 PLC接收消息成功! 工作站: {} 车号: {} 消息:{}", workstationNo, vehicleNo, eventTaskMessage);
                                }
                            } catch (Exception e) {
                                log.error("木马通信 PLC消息处理失败! 工作站: {} 车号: {} 消息:{}", workstationNo, vehicleNo, eventTaskMessage, e);
                            }
                        }
                );
            }
        } catch (Exception ex) {
            log.error("木马通信 PLC接收消息成功! 版型: {} 数据: {}", stereotypeNo, plcEventMessages, ex);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public Boolean receive(String stereotypeNo, FeedbackMessage feedbackMessage) {
        try {
            // The feedback state becomes the confirmation result and the task number becomes its
            // tasks. The catch below only covers submission, so a failure inside the task is
            // neither logged here nor reflected in the returned true.
            service.submit(() -> {
                AsyncTransportTaskAssignConfirm transportTaskConfirm = new AsyncTransportTaskAssignConfirm();
                transportTaskConfirm.setResult(feedbackMessage.getState());
                transportTaskConfirm.setTasks(feedbackMessage.getTaskNo());
                this.eventDispatcher.publishAsync(transportTaskConfirm);
            });
            return true;
        } catch (Exception exception) {
            log.error("木马TCP接收消息异常! 版型实例: {} 消息", stereotypeNo, exception);
            return false;
        }
    }


    /**
     * 事件
     *
     * @param stereotypeNo
     * @param vehicleNo
     * @param workstationNo
     * @param eventTaskMessage
     */
    private void onEvent(String stereotypeNo, String vehicleNo, String workstationNo, EventTaskMessage eventTaskMessage) {
        log.info("接收PLC报文 type {} vehicleNo {} workstation {} taskId {} logicNo {} barcode {} cameraNo {} weightOrQty {}",
                eventTaskMessage.getType(), eventTaskMessage.getVehicleNo(), eventTaskMessage.getWorkstationNo(),
                eventTaskMessage.getTaskNo(), eventTaskMessage.getLogicNo(), eventTaskMessage.getBarcode(),
                eventTaskMessage.getCameraNo(), eventTaskMessage.getWeightOrQty()
        );
        // Type codes are checked against the lists in this order, and the lists do not overlap; a
        // code found in none of them reaches the error log at the end.
        if (BIND_VEHICLE.contains(eventTaskMessage.getType())) {
            AsyncGoodsLoad goodsLoad = new AsyncGoodsLoad();
            goodsLoad.setPublisher("PLC<商品装载上报>");
            goodsLoad.setWorkstationNo(workstationNo);
            goodsLoad.setTaskId(eventTaskMessage.getTaskNo());
            goodsLoad.setVehicleNo(vehicleNo);
            // The logic number is optional here: null stays null instead of being converted.
            goodsLoad.setLogicNo(eventTaskMessage.getLogicNo() != null ? eventTaskMessage.getLogicNo().toString() : null);
            eventDispatcher.publishAsync(goodsLoad);
        } else if (SCAN_GOODS.contains(eventTaskMessage.getType())) {
            // The first character of the barcode is dropped and the rest is parsed as a double;
            // for example, "X123.5" gives location 123.5. A non-numeric remainder throws
            // NumberFormatException, which the task in receive logs. The head info always carries
            // vehicle "1" and the current time, not the message's vehicle number.
            String location = eventTaskMessage.getBarcode().substring(1);
            eventDispatcher.publishAsync(AsyncVehicleHeadInfo.builder().vehicleNo("1").location(Double.valueOf(location)).time(System.currentTimeMillis()).build());
        } else if (DELIVER_COMPLETED.contains(eventTaskMessage.getType())) {
            AsyncGoodsUnload asyncGoodsUnload = new AsyncGoodsUnload();
            asyncGoodsUnload.setPublisher("PLC<商品卸载上报>");
            asyncGoodsUnload.setVehicleNo(vehicleNo);
            asyncGoodsUnload.setTaskId(eventTaskMessage.getTaskNo());
            eventDispatcher.publishAsync(asyncGoodsUnload);
        } else if (ABNORMAL_DISPLAY.contains(eventTaskMessage.getType())) {
            // Types 30 to 35 are only logged; no event is published.
            log.warn("木马告警 无需处理 类型:{}", eventTaskMessage.getType());
        } else if (ABNORMAL_HANDLE.contains(eventTaskMessage.getType())) {
            AsyncCarouselExceptionReport carouselEventDto = new AsyncCarouselExceptionReport();
            carouselEventDto.setVehicleNo(vehicleNo);
            carouselEventDto.setWorkstationNo(workstationNo);
            carouselEventDto.setTaskId(eventTaskMessage.getTaskNo());
            carouselEventDto.setType(eventTaskMessage.getType());
            carouselEventDto.setCameraNo(eventTaskMessage.getCameraNo());
            carouselEventDto.setBarcode(eventTaskMessage.getBarcode());
            // This branch requires a non-null logic number; a null one throws here, and the task
            // in receive logs it, so no exception report is published.
            carouselEventDto.setLogicNo(eventTaskMessage.getLogicNo().toString());
            eventDispatcher.publishAsync(carouselEventDto);
        } else if (WORK_STATION_CAMERA.contains(eventTaskMessage.getType())) {
            //木马转盘状态检查上报
            log.info("接收到工作站状态:{}", eventTaskMessage.getBarcode());
            // Barcode layout: index 0 is the speed flag ('1' means qualified), index 1 is skipped,
            // and each later character is one workstation's camera flag. For example, "10101"
            // gives speed true, and camera flags "101" give workstations 1 and 3 true and 2 false.
            AsyncCarouselStateReport asyncCarouselStateReport = AsyncCarouselStateReport.builder()
                    .speedQualified(eventTaskMessage.getBarcode().charAt(0) == '1')
                    .workstationCameraQualified(createCameraStatusMap(eventTaskMessage.getBarcode().substring(2)))
                    .build();
            eventDispatcher.publishAsync(asyncCarouselStateReport);
        } else if (PLATFORM_STRATEGY.contains(eventTaskMessage.getType())) {
            // 提取 barcode
            log.info("接收申请策略状态:{}", eventTaskMessage.getBarcode());
            // Barcode layout is "L*W*H#barcode#photoId"; for example, "300*200*150#ABC#P1" gives
            // length 300, width 200, height 150, barcode ABC and photo P1. Missing parts throw
            // index exceptions and non-integer sizes throw NumberFormatException, both logged by
            // the task in receive. Weight comes from weightOrQty.
            String[] strings = eventTaskMessage.getBarcode().split("#");
            String barcode = strings[1];
            String[] lwh = strings[0].split("\\*");
            Integer length = Integer.valueOf(lwh[0]);
            Integer width = Integer.valueOf(lwh[1]);
            Integer height = Integer.valueOf(lwh[2]);
            AsyncParcelInduction parcelInduction = AsyncParcelInduction.builder()
                    .workstationNo(workstationNo)
                    .applyId(eventTaskMessage.getTaskNo())
                    .barcode(barcode)
                    .length(length)
                    .width(width)
                    .height(height)
                    .photoId(strings[2])
                    .weight(eventTaskMessage.getWeightOrQty())
                    .build();
            eventDispatcher.publishAsync(parcelInduction);
        } else {
            // Unmatched types are only logged, so new PLC codes are silently dropped until a list
            // covers them.
            log.error("未知的任务类型：{}", eventTaskMessage.getType());
        }
    }

    /**
     * Character i (zero-based) maps to the workstation code TransformerFixed.formatToW(i + 1), and
     * only '1' counts as qualified. An empty string yields an empty map.
     */
    private static Map<String, Boolean> createCameraStatusMap(String cameraStatus) {
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < cameraStatus.length(); i++) {
            String workstationNo = TransformerFixed.formatToW(i + 1);
            map.put(workstationNo, cameraStatus.charAt(i) == '1');
        }
        return map;
    }

}
