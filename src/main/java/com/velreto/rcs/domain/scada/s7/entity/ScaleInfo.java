package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

/**
 * 秤状态（DB118，每台 2 字节，共 6 台，按工作站顺序）
 */
@Data
public class ScaleInfo {
    // 秤状态
    @S7Variable(type = S7Type.WORD, byteOffset = 0, size = 2, arraySize = 0)
    public Integer state;
}
