package com.velreto.rcs.domain.scada.dto.upstream;

import lombok.Data;

/**
 * 系统信息
 */
@Data
public class SystemInfoDto {
    /**
     * 目标速度
     */
    private String targetSpeed;

    /**
     * 最小速度
     */
    private String minSpeed;

    /**
     * 最大速度
     */
    private String maxSpeed;

    /**
     * 当前速度
     */
    private String currentSpeed;

    /**
     * 主循环周期
     */
    private Long mainLoopCycle;

    /**
     * 系统模式
     */
    private Integer systemMode;

    /**
     * 系统状态
     */
    private int systemStatus;

    /**
     * 版本
     */
    private String version;

    /**
     * 程序循环次数
     */
    private Long loopCount;

    /**
     * 启动时间
     */
    private Long startTime;

    /**
     * 停止时间
     */
    private Long stopTime;

    /**
     * 项目名称
     */
    private String projectName;

    /**
     * 急停时间
     */
    private String emergencyStoppedTime;

    /**
     * 持续时间
     */
    private String durationTime;

    /**
     * 运行时间
     */
    private Long runTime;

    /**
     * 速度稳定阈值
     */
    private String speedSteadyThreshold;
}
