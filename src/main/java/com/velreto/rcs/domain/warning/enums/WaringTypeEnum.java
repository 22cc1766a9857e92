/*
 * Lists the warning types, each pairing a numeric code from 40 to 44 with a Chinese description.
 */
package com.velreto.rcs.domain.warning.enums;

public enum WaringTypeEnum {

	/**
	 * 超圈
	 */
	OVERLAP(40,"超圈"),

	/**
	 * 相机超时
	 */
	CAMERA_TIMED_OUT(41,"相机超时"),

	/**
	 * 相机未识别
	 */
	CAMERA_NOT_RECOGNIZED(42,"相机未识别"),

	/**
	 * 前置无货
	 */
	FRONT_CAMERA_NO_CARGO_DETECTED(43,"前置无货"),

	/**
	 * 前置有货
	 */
	FRONT_CAMERA_HAVE_CARGO_DETECTED(44, "前置有货");

	;
	private final int code;

	private final String description;

	WaringTypeEnum(int code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * Scans every constant in declaration order, so from(42) returns CAMERA_NOT_RECOGNIZED, while
	 * an unlisted code such as 45 returns null and callers must check for it.
	 */
	public static WaringTypeEnum from(int code){
		for (WaringTypeEnum value : WaringTypeEnum.values()) {
			if(value.code == code){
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
