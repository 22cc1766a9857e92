package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

/**
 * 急停按钮状态（DB80，每个 46 字节，共 20 个）
 */
@Data
public class EmergencyStateInfo {
    // 按钮编号，如 E-Stop11
    @S7Variable(type = S7Type.STRING, byteOffset = 0, size = 22, arraySize = 0)
    public String buttonNo;

    // 按钮状态 1急停
    @S7Variable(type = S7Type.WORD, byteOffset = 22, size = 2, arraySize = 0)
    public Integer state;

    // 急停开始时间 yyyyMMddHHmmss
    @S7Variable(type = S7Type.STRING, byteOffset = 24, size = 22, arraySize = 0)
    public String startTime;
}
