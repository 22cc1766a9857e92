/*
 * Settings for registration, acknowledgement and heartbeat. All three share the Item shape, and
 * each uses only some of its fields.
 */
package com.velreto.rcs.equipment.carousel.tcp.data;

import lombok.Data;

/**
 * 木马通信 通讯方式配置：注册、确认、心跳
 */
@Data
public class CommunicationInfo {
    /**
     * 注册（second：心跳检测间隔，单位秒）
     */
    private Item reg;
    /**
     * 确认（key：ACK命令码，uniqueEncodePath：消息ID字段）
     */
    private Item ack;
    /**
     * 心跳（key：心跳命令码）
     */
    private Item het;

    @Data
    public static class Item {
        private String key;
        private Integer second;
        private String uniqueEncodePath;
    }
}
