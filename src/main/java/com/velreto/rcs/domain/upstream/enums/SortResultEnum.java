/*
 * Sort outcome codes held as the strings "0" and "1", not as numbers. Only getCode is public, so
 * the description cannot be read from outside.
 */
package com.velreto.rcs.domain.upstream.enums;

/**
 * 分拣结果 0-成功, 1-失败
 */
public enum SortResultEnum {

    SUCCESS("0", "成功"),
    FAILED("1", "失败"),
    ;

    private final String code;
    private final String description;

    SortResultEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }
}
