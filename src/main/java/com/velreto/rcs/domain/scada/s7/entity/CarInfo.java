package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

/**
 * 小车信息（DB114 偏移 6 起，每车 24 字节，共 296 车；6-23 字节本程序不读取）
 */
@Data
public class CarInfo {
    // 小车编号
    @S7Variable(type = S7Type.WORD, byteOffset = 0, size = 2, arraySize = 0)
    public Integer carNo;

    // 小车当前状态
    @S7Variable(type = S7Type.WORD, byteOffset = 2, size = 2, arraySize = 0)
    public Integer carStatus;

    // 循环圈数
    @S7Variable(type = S7Type.WORD, byteOffset = 4, size = 2, arraySize = 0)
    public Integer circleCount;
}
