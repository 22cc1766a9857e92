/*
 * Ranks warning severity from INFO (0) to FATAL (3), each level with a Chinese description.
 */
package com.velreto.rcs.domain.warning.enums;

public enum  WarningLevelEnum {

	INFO(0, "信息"),
	WARN(1, "警告"),
	ERROR(2, "错误"),
	FATAL(3, "致命"),

	;

	private final int level;

	private final String description;

	WarningLevelEnum(int level, String description) {
		this.level = level;
		this.description = description;
	}

	/**
	 * Runs a linear scan: fromLevel(2) returns ERROR, and an unlisted value such as 4 returns
	 * null.
	 */
	public static WarningLevelEnum fromLevel(int level){
		for (WarningLevelEnum value : WarningLevelEnum.values()) {
			if(value.getLevel() == level){
				return value;
			}
		}
		return null;
	}

	public int getLevel() {
		return level;
	}

	public String getDescription() {
		return description;
	}
}
