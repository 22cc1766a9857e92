/*
 * Chute command kinds sent with Integer codes. Only getCode is public, so the description is kept
 * inside the enum and cannot be read from outside.
 */
package com.velreto.rcs.domain.upstream.enums;

/**
 * 格口命令类型 0-锁定 1-取消锁定
 */
public enum ChuteCommandTypeEnum {

    LOCK(0, "锁定"),
    UNLOCK(1, "取消锁定"),
    ;

    private final Integer code;
    private final String description;

    ChuteCommandTypeEnum(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    public Integer getCode() {
        return code;
    }
}
