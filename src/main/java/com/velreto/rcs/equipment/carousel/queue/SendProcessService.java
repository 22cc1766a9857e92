package com.velreto.rcs.equipment.carousel.queue;

import com.velreto.rcs.equipment.carousel.queue.data.ActionTaskMessage;

/**
 * <p>
 * 木马消息服务，发送给木马的报文，请自行处理与木马的发送
 */
public interface SendProcessService {

    /**
     * 发送木马任务
     *
     * @param stereotypeNo      版型编号
     * @param actionTaskMessage 动作消息
     * @return 是否发送成功
     */
    Boolean send(String stereotypeNo, ActionTaskMessage actionTaskMessage);
}
