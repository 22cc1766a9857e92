package com.velreto.rcs.domain.scada.dto.upstream;

/**
 * SCADA 设备编码枚举
 * <p>编码规则：英文前缀 + 层号 + 设备号</p>
 */
public enum DeviceCodeEnum {

    /** 供包台 */
    INDUCTION("供包台", "Induction"),

    /** 小车 */
    CAR("小车", "Car"),

    /** 格口/滑槽 */
    CHUTE("格口/滑槽", "Chute"),

    /** 急停按钮 */
    E_STOP("急停按钮", "E-Stop"),

    /** 变频器 */
    VFD("变频器", "VFD"),

    /** 直线电机 */
    MOTOR("直线电机", "Motor"),

    /** 灰度相机/成像仪 */
    GRAYSCALE("灰度相机/成像仪", "Grayscale"),

    /** 48V电源 */
    POWER("48V电源", "Power"),

    /** 单独分拣器 */
    SINGULATION("单独分拣器", "Singulation"),

    /** 输送线 */
    CONVEYOR("输送线", "Conveyor"),

    /** 变频柜 */
    VFDCAB("变频柜", "VFDCab"),

    /** 主控 */
    SYSTEM("主控", "System");

    private final String nameCn;
    /**
     * The prefix starts every device code and may hold a hyphen, as in E-Stop.
     */
    private final String prefix;

    DeviceCodeEnum(String nameCn, String prefix) {
        this.nameCn = nameCn;
        this.prefix = prefix;
    }

    public String getNameCn() {
        return nameCn;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * 构建设备编码
     * <p>示例: INDUCTION.buildCode("1", 1) -> "Induction11"</p>
     *
     * @param layer 层号
     * @param index 设备号
     * @return 完整编码，如 Induction11
     */
    public String buildCode(String layer, int index) {
        // Plain concatenation with no separator: buildCode("1", 11) and buildCode("11", 1) both
        // give "Induction111", so codes stay distinct only while layer and index widths are fixed.
        return prefix + layer + index;
    }
}
