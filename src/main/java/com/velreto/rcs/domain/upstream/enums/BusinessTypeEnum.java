/*
 * Lists business types, each pairing a numeric code with a Chinese description, and maps a code
 * back to its constant.
 */
package com.velreto.rcs.domain.upstream.enums;

public enum BusinessTypeEnum {

    SORT_CONFIG_GET(1, "分拣配置获取"),
    DEST_REQUEST(2, "目的地请求"),
    SORT_REPORT(3, "分拣结果回传"),
    CHUTE_STATE_SYNC(4,"格口状态同步"),
    CHUTE_STATUS(5, "格口状态回传"),
    PARCEL_SET(6,"请求集包"),
    CHUTE_LOCK(7, "格口锁定解锁"),
    OCR(8,"OCR识别"),
    PRINT(9,"打印"),
    EQUIPMENT_STATE_REPORT(10,"设备状态上报"),
    LOGIN(11, "登录"),
    LOGOUT(12, "登出"),
    MENU(13, "菜单"),
    ;

    private final int code;
    private final String description;

    BusinessTypeEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Scans values() in order and returns null both for a null code and for an unmatched code,
     * such as 0 or 14.
     */
    public static BusinessTypeEnum fromCode(Integer code) {
        if (code == null) {
            return null;
        }
        for (BusinessTypeEnum value : values()) {
            // The Integer is auto-unboxed for this comparison, and the earlier null check keeps
            // that from throwing.
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
