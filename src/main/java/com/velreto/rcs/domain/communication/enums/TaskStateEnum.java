/*
 * Maps numeric task state codes to named states with descriptions; fromCode finds a state by a
 * linear scan over values(), and codes in the 90s mark error states.
 */
package com.velreto.rcs.domain.communication.enums;

/**
 * 任务状态  9X 为错误状态
 */
public enum TaskStateEnum {

    EXECUTING(10, "执行中"),
    COMPLETED(80, "完成"),
    NETWORK_ERROR(91, "网络异常"),
    UPSTREAM_ERROR(92, "上游反馈错误"),
    OTHER_ERROR(93, "其他错误"),
    PROCESS_FAILURE(94, "处理失败");

    private final int code;
    private final String description;

    // 构造函数
    TaskStateEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    // 根据code获取枚举实例的方法
    public static TaskStateEnum fromCode(int code) {
        for (TaskStateEnum status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        // An unknown code such as 0 or 95 throws here instead of returning null.
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    // Getter方法
    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
