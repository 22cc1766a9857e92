package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

/**
 * 报警信息（DB94，每条 62 字节，共 50 条）
 */
@Data
public class AlarmInfo {
    // 报警等级，0 表示无报警
    @S7Variable(type = S7Type.WORD, byteOffset = 0, size = 2, arraySize = 0)
    public Integer level;

    // 报警类型
    @S7Variable(type = S7Type.WORD, byteOffset = 2, size = 2, arraySize = 0)
    public Integer type;

    // 错误码
    @S7Variable(type = S7Type.STRING, byteOffset = 4, size = 10, arraySize = 0)
    public String errorCode;

    // 报警来源
    @S7Variable(type = S7Type.STRING, byteOffset = 14, size = 10, arraySize = 0)
    public String sourceName;

    // 开始时间 yyyyMMddHHmmss
    @S7Variable(type = S7Type.STRING, byteOffset = 24, size = 16, arraySize = 0)
    public String startTime;

    // 报警描述
    @S7Variable(type = S7Type.STRING, byteOffset = 40, size = 22, arraySize = 0)
    public String description;
}
