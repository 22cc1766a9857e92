/*
 * Holds one action entry of a PLC frame. BusQueue packs up to 40 of these per frame and counts 20
 * toward the message length for each one. It reports each entry's taskNo back in feedback unless
 * the number is 0.
 */
package com.velreto.rcs.equipment.carousel.queue.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 动作消息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ActionTaskMessage {

    private Integer vehicleNo;
    /**
     * 工位号
     */
    private Integer workstationNo;

    private Integer type;

    private Long taskNo;

    /**
     * 位置X
     */
    private Float statusTaskCarPosX;
    /**
     * 位置Y
     */
    private Float statusTaskCarPosY;

    /**
     * 策略
     */
    private Integer strategy;

    /**
     * 数量
     */
    private Integer qty;

    /**
     * 权限
     */
    private Integer permission;
}
