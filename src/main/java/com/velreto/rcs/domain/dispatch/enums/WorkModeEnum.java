/*
 * Sorting work modes whose string codes are exactly the upstream sort configuration's workMode
 * values. The codes keep the capitalisation Tracked, Untracked and Mixed, so they must be written
 * that way.
 */
package com.velreto.rcs.domain.dispatch.enums;

/**
 * 分拣工作模式枚举，code与上游分拣配置 workMode 一致
 */
public enum WorkModeEnum {

    TRACKED("Tracked", "有单号模式"),
    UNTRACKED("Untracked", "无单号模式（OCR）"),
    MIXED("Mixed", "混合模式");

    private final String code;
    private final String description;

    WorkModeEnum(String code, String description) {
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
