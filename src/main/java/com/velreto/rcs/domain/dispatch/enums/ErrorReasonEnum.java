/*
 * Reasons attached to a failed sort report, keyed by string codes. "1" marks a chute that stayed
 * locked past its allowed rounds, and "99" covers everything else.
 */
package com.velreto.rcs.domain.dispatch.enums;

/**
 * 分拣回传报错原因枚举
 */
public enum ErrorReasonEnum {

    CHUTE_LOCK_OVERSIZE("1", "格口锁定超圈"),
    OTHER_ERROR("99", "其他异常");

    private final String code;
    private final String description;

    ErrorReasonEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
