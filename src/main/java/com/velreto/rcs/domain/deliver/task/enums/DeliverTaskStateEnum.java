/*
 * Defines the states of a delivery task, each with a fixed numeric code and a Chinese label; the
 * codes are sparse (10, 20, 21, 25, 40, 99) and differ from the ordinals.
 */
package com.velreto.rcs.domain.deliver.task.enums;

/**
 * 任务状态枚举
 */
public enum DeliverTaskStateEnum {

    SCAN(10, "已扫码"),
    TASK_ASSIGN(20, "任务已下发 在途未确认"),
    ON_WAY_CONFIRM(21, "在途已确认"),
    ASSIGN_FAILED(25, "下发失败"),
    PROCESS_COMPLETE(40, "处理完成"),
    SUSPEND(99, "挂起");

    private final Integer code;
    private final String description;

    DeliverTaskStateEnum(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    public Integer getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
