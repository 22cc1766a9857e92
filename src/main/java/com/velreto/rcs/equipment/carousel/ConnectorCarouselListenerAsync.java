/*
 * Turns two kinds of Spring events into ActionTaskMessage objects and hands them to
 * SendProcessService for the carousel device. Transport-task events get an action code chosen from
 * their type and go out under "S01"; pass-through events get the fixed code 91 and go out under
 * "S01#" plus the workstation number. Both listeners run asynchronously and catch every exception,
 * logging it, so a failed send never reaches the publisher.
 */
package com.velreto.rcs.equipment.carousel;

import com.velreto.rcs.domain.event.async.AsyncPassThrough;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssign;
import com.velreto.rcs.equipment.carousel.queue.SendProcessService;
import com.velreto.rcs.equipment.carousel.queue.data.ActionTaskMessage;
import com.velreto.rcs.equipment.carousel.tcp.util.PlcFieldDecoder;
import com.velreto.rcs.equipment.carousel.tcp.util.TransformerFixed;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 转盘设备异步事件监听，将任务下发给设备
 */
@Component
public class ConnectorCarouselListenerAsync {

    private static final Logger log = LoggerFactory.getLogger(ConnectorCarouselListenerAsync.class);

    @Resource
    private SendProcessService defaultProcessBusService;


    @Async
    @EventListener
    public void send(AsyncTransportTaskAssign transportTask) {
        // A type other than 1, 2 or 3 leaves state at 0, and the message is still sent.
        int state = 0;
        if(transportTask.getType()==1){
            log.info("收到投递任务准备发送，任务号：{} 状态：{}",transportTask.getTaskId(),transportTask.getState());
            // A task state of 0 gives 70; any other state gives 71.
            state = transportTask.getState() == 0?70:71;
        }else if(transportTask.getType()==2){
            log.info("收到修改超圈数任务准备发送，任务号：{}",transportTask.getTaskId());
            state = 72;
        }else if(transportTask.getType()==3){
            log.info("收到设备启停任务准备发送，任务号：{}",transportTask.getTaskId());
            state = 73;
        }
        // The workstation number is passed twice; the message's workstation field is filled from
        // the third argument.
        send("S01",
            transportTask.getWorkstationNo(),
            transportTask.getWorkstationNo(),
            transportTask.getVehicleNo(),
            transportTask.getTaskId(),
            transportTask.getAxisX(),
            transportTask.getAxisY(),
            state);
    }



    /**
     * 车辆投递
     *
     * @param stereotypeNo 目前传的值就是S01
     * @param vehicleNo  小车编号
     * @param taskId    任务号
     * @param x     小车位置X
     * @param y     小车位置Y
     * @param state     类型 1 下发任务 71/70；2 是超圈指令  72；3启停   73
     */

    private void send(String stereotypeNo, String workstationNo, String targetWorkstationNo, String vehicleNo, Long taskId, Float x, Float y, Integer state) {
        try {
            ActionTaskMessage actionTaskMessage = new ActionTaskMessage();
            actionTaskMessage.setStatusTaskCarPosX(x);
            actionTaskMessage.setStatusTaskCarPosY(y);
            // A blank target workstation is sent as workstation 100 instead of a number extracted
            // from the string.
            if(StringUtils.isBlank(targetWorkstationNo)){
                actionTaskMessage.setWorkstationNo(100);
            }else{
                Integer wsNo = TransformerFixed.extractNumber(targetWorkstationNo);
                actionTaskMessage.setWorkstationNo(wsNo);
            }
            // A blank vehicle number is sent as null rather than a parsed number.
            Integer vehicle = StringUtils.isBlank(vehicleNo) ? null : TransformerFixed.extractNumber(vehicleNo);
            actionTaskMessage.setVehicleNo(vehicle);
            actionTaskMessage.setType(state);
            actionTaskMessage.setTaskNo(taskId);
            defaultProcessBusService.send(stereotypeNo, actionTaskMessage);
        } catch (Exception e) {
            log.error("木马通信 任务发送失败!", e);
            log.error("系统错误！ ", e);
        }
    }

    @Async
    @EventListener
    public void send(AsyncPassThrough asyncPassThrough) {
        try {
            ActionTaskMessage actionTaskMessage = new ActionTaskMessage();
            // The number extracted from the workstation string fills both the vehicle and the
            // workstation fields.
            Integer workstationPlcNo = TransformerFixed.extractNumber(asyncPassThrough.getWorkstationNo());
            actionTaskMessage.setVehicleNo(workstationPlcNo);
            actionTaskMessage.setType(91);
            actionTaskMessage.setStrategy(0);
            actionTaskMessage.setQty(1);
            actionTaskMessage.setPermission(asyncPassThrough.getPass());
            // The task id travels in the X position field as a float; a float holds whole numbers
            // exactly only up to 16,777,216, so larger ids can round.
            actionTaskMessage.setStatusTaskCarPosX((float)asyncPassThrough.getTaskId());
            actionTaskMessage.setStatusTaskCarPosY(0f);
            actionTaskMessage.setWorkstationNo(workstationPlcNo);
            // The task number field carries the apply id, not the task id.
            actionTaskMessage.setTaskNo(asyncPassThrough.getApplyId());
            defaultProcessBusService.send("S01#"+ asyncPassThrough.getWorkstationNo(), actionTaskMessage);
        } catch (Exception e) {
            log.error("木马通信 任务完成发送失败! {}",e.getMessage());
            log.error("系统错误！消息: {} ", e.getMessage());
        }
    }




    /**
     * Parses the string form of 1.1f, truncates it to the int 1, writes that as a four-byte DInt
     * at offset 0 and prints the array.
     */
    public static void main(String[] args) {
        Float floats = 1.1f;
        String value = String.valueOf(floats);
        byte[] bytes = new byte[4];
        PlcFieldDecoder.setDIntAt(bytes,0,(int)(value.contains(".") ? Float.parseFloat(value):Integer.parseInt(value)));
        System.out.print(bytes);
    }

}
