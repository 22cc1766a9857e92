/*
 * Chute kinds by int code. Code 0 is a normal chute, and codes 1 and 2 are the physical and
 * business exception chutes, each with a display label.
 */
package com.velreto.rcs.domain.chute.enums;

/**
 * 格口类型枚举
 */
public enum ChuteTypeEnum {

    NORMAL(0, "常规"),
    PHYSICAL_EXCEPTION(1, "物理异常口"),
    BUSINESS_EXCEPTION(2, "业务异常口");

    private final int code;
    private final String description;

    ChuteTypeEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
