package com.velreto.rcs.equipment.electronic.tag;

/**
 * 电子标签控制器状态枚举
 *
 * <p>The states are ordered: ElTagEngine.connect() dials while the state is at or below RUNNING,
 * and skips dialing once it is CONNECTED.
 */
public enum ElTagEngineStateEnum {

    /**
     * 未启动
     */
    NOT_START(0),
    /**
     * 运行中（未连接）
     */
    RUNNING(1),
    /**
     * 已连接
     */
    CONNECTED(2);

    private final Integer state;

    ElTagEngineStateEnum(Integer state) {
        this.state = state;
    }

    public Integer getState() {
        return state;
    }
}
