/*
 * Names the two task directions: upward as code 0 and downward as code 1.
 */
package com.velreto.rcs.domain.communication.enums;

/**
 * 任务类型
 */
public enum TaskTypeEnum {
    // 上行任务
    UPWARD(0),
    // 下行任务
    DOWNWARD(1);


    private final Integer code;

    TaskTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
