/*
 * Maps a 290-byte area of S7 data onto Java fields through s7connector annotations. Four REAL
 * speeds fill bytes 0 to 15. Two DWORD counters fill bytes 16 to 23. After them, fixed 52-byte
 * STRING slots alternate with a DWORD, and a final WORD covers bytes 288 to 289. Each byteOffset
 * equals the previous offset plus the previous size, so resizing one field means shifting every
 * later offset.
 */
package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

@Data
public class SystemInfo {
    // 目标速度
    @S7Variable(type = S7Type.REAL, byteOffset = 0, size = 4, arraySize = 0)
    public Float targetSpeed;

    // 最小速度
    @S7Variable(type = S7Type.REAL, byteOffset = 4, size = 4, arraySize = 0)
    public Float minSpeed;

    // 最大速度
    @S7Variable(type = S7Type.REAL, byteOffset = 8, size = 4, arraySize = 0)
    public Float maxSpeed;

    // 当前速度
    @S7Variable(type = S7Type.REAL, byteOffset = 12, size = 4, arraySize = 0)
    public Float currentSpeed;

    // 主循环周期
    @S7Variable(type = S7Type.DWORD, byteOffset = 16, size = 4, arraySize = 0)
    public Long mainLoopCycle;

    // 主循环计数
    @S7Variable(type = S7Type.DWORD, byteOffset = 20, size = 4, arraySize = 0)
    public Long loopCount;

    // 启动时间
    @S7Variable(type = S7Type.STRING, byteOffset = 24, size = 52, arraySize = 0)
    public String startTime;

    // 关闭时间
    @S7Variable(type = S7Type.STRING, byteOffset = 76, size = 52, arraySize = 0)
    public String stopTime;

    // 过程处理结束之后的处理时间
    @S7Variable(type = S7Type.STRING, byteOffset = 128, size = 52, arraySize = 0)
    public String durationTime;

    // 紧急停止按钮按下的时间
    @S7Variable(type = S7Type.STRING, byteOffset = 180, size = 52, arraySize = 0)
    public String emergencyStoppedTime;

    // 运行时间
    @S7Variable(type = S7Type.DWORD, byteOffset = 232, size = 4, arraySize = 0)
    public Long runTime;

    // 最小波动阈值
    @S7Variable(type = S7Type.STRING, byteOffset = 236, size = 52, arraySize = 0)
    public String speedSteadyThreshold;

    // 过程状态启动/停止
    @S7Variable(type = S7Type.WORD, byteOffset = 288, size = 2, arraySize = 0)
    public Integer startState;

}
