package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

/**
 * 从站信息（DB115 偏移 292 起，每个 18 字节，共 15 个）
 */
@Data
public class SlaveInfoDto {
    // ip地址
    @S7Variable(type = S7Type.STRING, byteOffset = 0, size = 17, arraySize = 0)
    public String ip;

    // 在线状态
    @S7Variable(type = S7Type.BOOL, byteOffset = 17, bitOffset = 0, size = 1, arraySize = 0)
    public Boolean state;
}
