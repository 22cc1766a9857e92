/*
 * Two chute lock states, each pairing a numeric code with the text flag that upstream chute state
 * sync uses, so both the stored code and the upstream string resolve to one constant.
 */
package com.velreto.rcs.domain.chute.enums;

/**
 * 格口锁定状态枚举，upstreamFlag为上游格口状态同步中的状态值
 */
public enum ChuteLockStateEnum {

    /**
     * The flags "unlock" and "lock" are the exact strings to compare against upstream status
     * values.
     */
    UNLOCKED(0, "unlock", "未锁"),
    LOCKED(1, "lock", "锁定");

    private final int code;
    private final String upstreamFlag;
    private final String description;

    ChuteLockStateEnum(int code, String upstreamFlag, String description) {
        this.code = code;
        this.upstreamFlag = upstreamFlag;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getUpstreamFlag() {
        return upstreamFlag;
    }

    public String getDescription() {
        return description;
    }
}
