/*
 * Chute packing state as an int code plus label: code 0 means a container is bound and packing is
 * still running, and code 1 means packing has finished.
 */
package com.velreto.rcs.domain.chute.enums;

/**
 * 格口集包状态枚举
 */
public enum ChutePackedEnum {

    BIND_CONTAINER(0, "已绑箱（集包中）"),
    UN_BIND_CONTAINER(1, "未绑箱（集包完成）");

    private final int code;
    private final String description;

    ChutePackedEnum(int code, String description) {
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
