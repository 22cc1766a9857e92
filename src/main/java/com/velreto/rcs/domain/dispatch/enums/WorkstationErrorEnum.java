/*
 * Parcel faults reported to a workstation. No-read, abnormal weight, overweight and oversize use
 * codes 1 to 4, so none of them matches the release value carried in the same msg field.
 */
package com.velreto.rcs.domain.dispatch.enums;

/**
 * 工作站包裹异常枚举，code作为PASS消息msg推送工作站（0为放行）
 */
public enum WorkstationErrorEnum {

    NOREAD(1, "未识别条码"),
    ABNORMAL_WEIGHT(2, "重量异常"),
    OVERWEIGHT(3, "超重"),
    OVERSIZE(4, "超尺寸");

    private final Integer code;
    private final String description;

    WorkstationErrorEnum(Integer code, String description) {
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
