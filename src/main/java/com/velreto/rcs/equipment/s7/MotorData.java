package com.velreto.rcs.equipment.s7;

import com.github.s7connector.api.annotation.S7Variable;
import com.github.s7connector.impl.utils.S7Type;

import java.util.Date;

import lombok.Data;

/**
 * @Desp 伺服数据
 **/
@Data
public class MotorData {

    /**
     * 写入数据 test1<br>
     * 使用 WORD 类型，对应 S7 中的 INT 类型<br>
     */
    @S7Variable(type = S7Type.WORD, byteOffset = 0, size = 2, arraySize = 0)
    public int test1;

    /**
     * 写入数据 test2<br>
     * 使用 STRING 类型，对应 S7 中的 STRING 类型<br>
     */
    @S7Variable(type = S7Type.STRING, byteOffset = 2, size = 22, arraySize = 0)
    public String test2;

    /**
     * 写入数据 test3<br>
     * 使用 DATE_AND_TIME 类型，对应 S7 中的 DATE_AND_TIME 类型<br>
     */
    @S7Variable(type = S7Type.DATE_AND_TIME, byteOffset = 24, size = 10, arraySize = 0)
    public Date test3;

}
