/*
 * Defines the string tags for workstation messages: a PING/PONG heartbeat pair plus names for
 * goods, chute, carousel, task, sorting-mode, alarm and emergency-stop events. Each value is
 * spelled exactly like its constant name.
 */
package com.velreto.rcs.domain.workstation.constants;

/**
 * Holds only public static final String fields and no methods, so callers read the constants
 * directly.
 */
public class WorkstationConstants {

    // 心跳请求包
    public static final String WS_HEARTBEAT = "PING";

    // 心跳响应包
    public static final String WS_HEARTBEAT_RESPONSE = "PONG";

    /**
     * Has no description; like PASS and the task and vehicle-location entries below, only its
     * string value is defined.
     */
    public static final String GOODS_LOADED = "GOODS_LOADED";

    // 格口到位指令
    public static final String GOODS_CHUTE = "GOODS_CHUTE";

    public static final String GOODS_UNLOADED = "GOODS_UNLOADED";

    // 扫码枪、重量、体积指令
    public static final String SCADA = "SCADA";

    // 转盘启停通知
    public static final String CAROUSEL_STATE_CHANGE = "CAROUSEL_STATE_CHANGE";

    // 手动输入订单号
    public static final String MANUAL_INPUT = "MANUAL_INPUT";

    // 物品数据信息推送
    public static final String GOODS_INFO = "GOODS_INFO";

    // 工作台切换状态推送
    public static final String SORTING_MODE = "SORTING_MODE";

    public static final String PASS = "PASS";

    // 报警信息上报
    public static final String WORKSTATION_ERROR = "WORKSTATION_ERROR";

    // 工作台格口状态变化通知
    public static final String CHUTE_STATE_CHANGE = "CHUTE_STATE_CHANGE";

    public static final String CHUTE_GROUP_STATE_CHANGE = "CHUTE_GROUP_STATE_CHANGE";

    public static final String FIRST_VEHICLE_LOCATION = "FIRST_VEHICLE_LOCATION";

    public static final String TASK_CREATE = "TASK_CREATE";

    public static final String TASK_STATE_CHANGE = "TASK_STATE_CHANGE";

    public static final String WORKSTATION_STATE_PUSH = "WORKSTATION_STATE_PUSH";

    /**
     * 急停状态变化
     */
    public static final String EMERGENCY_STOP_STATE_CHANGE = "EMERGENCY_STOP_STATE_CHANGE";

    /**
     * 工作台分拣效率
     */
    public static final String WORKSTATION_EFFICIENCY = "WORKSTATION_EFFICIENCY";

}
