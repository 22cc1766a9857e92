/*
 * Holds an electronic-tag colour setting made of a colour index and blink speed.
 */
package com.velreto.rcs.domain.system.config.dto;

import lombok.Data;

@Data
public class ElTagColorConfigDto {

    /**
     * 颜色索引
     */
    private Integer colorIndex;

    /**
     * 闪动速度
     */
    private Integer blinkSpeed;

}
