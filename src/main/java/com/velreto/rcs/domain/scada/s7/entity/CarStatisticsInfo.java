/*
 * Three vehicle counts read through s7connector, each an S7 WORD of 2 bytes, packed back to back
 * at byte offsets 0, 2 and 4.
 */
package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

@Data
public class CarStatisticsInfo {
    // 总车数
    @S7Variable(type = S7Type.WORD, byteOffset = 0, size = 2, arraySize = 0)
    public Integer totalCount;

    // 有任务车数
    @S7Variable(type = S7Type.WORD, byteOffset = 2, size = 2, arraySize = 0)
    public Integer hasTaskCount;

    // 禁用车数
    @S7Variable(type = S7Type.WORD, byteOffset = 4, size = 2, arraySize = 0)
    public Integer disabledCount;
}
