package com.velreto.rcs.equipment.carousel.queue;

import com.velreto.rcs.equipment.carousel.queue.data.FeedbackMessage;
import com.velreto.rcs.equipment.carousel.queue.data.PlcEventMessages;

/**
 * <p>
 *
 * 木马消息服务，接收木马发送的消息
 *
 *
 */
public interface ReceiveProcessMsgService {

    /**
     * 接收并处理任务
     *
     * @param stereotypeNo    版型编号
     * @param plcEventMessages 报文任务
     * @return 接收结果
     */
    Boolean receive(String stereotypeNo, PlcEventMessages plcEventMessages);

    /**
     * 接收并处理任务确认
     *
     * @param stereotypeNo    版型编号
     * @param feedbackMessage 报文任务
     * @return 接收结果
     */
    Boolean receive(String stereotypeNo, FeedbackMessage feedbackMessage);

}
