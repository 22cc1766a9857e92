package com.velreto.rcs.domain.scada.s7.entity;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;
import lombok.Data;

/**
 * 相机信息（DB64，每台 50 字节，共 16 台）
 */
@Data
public class Camera {
    // 相机编号（对应工作站号）
    @S7Variable(type = S7Type.WORD, byteOffset = 0, size = 2, arraySize = 0)
    public Integer bcrNo;

    // 相机类型 1条码相机 2体积相机
    @S7Variable(type = S7Type.WORD, byteOffset = 2, size = 2, arraySize = 0)
    public Integer type;

    // 相机状态
    @S7Variable(type = S7Type.WORD, byteOffset = 4, size = 2, arraySize = 0)
    public Integer bcrMode;

    // ip地址
    @S7Variable(type = S7Type.STRING, byteOffset = 6, size = 22, arraySize = 0)
    public String ip;

    // 状态开始时间 yyyyMMddHHmmss
    @S7Variable(type = S7Type.STRING, byteOffset = 28, size = 22, arraySize = 0)
    public String startTime;
}
