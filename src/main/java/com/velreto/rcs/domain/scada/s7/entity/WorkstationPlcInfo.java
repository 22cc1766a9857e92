package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

/**
 * 供包台信息（DB70，每个 52 字节，共 6 个）
 */
@Data
public class WorkstationPlcInfo {
    // 供包台编号
    @S7Variable(type = S7Type.WORD, byteOffset = 0, size = 2, arraySize = 0)
    public Integer packageNo;

    // 供包台状态 0正常
    @S7Variable(type = S7Type.WORD, byteOffset = 2, size = 2, arraySize = 0)
    public Integer packageStatus;

    // ip地址
    @S7Variable(type = S7Type.STRING, byteOffset = 4, size = 22, arraySize = 0)
    public String ip;

    // 错误码
    @S7Variable(type = S7Type.STRING, byteOffset = 26, size = 26, arraySize = 0)
    public String errorCode;
}
