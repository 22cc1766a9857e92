package com.velreto.rcs.domain.scada.dto;

import lombok.Data;

/**
 * 滑槽状态变化信息结构
 */
@Data
public class ScadaChuteStateChange {
    /**
     * 滑道No
     */
    private String chuteNo;

    /**
     * 集包状态
     */
    private Integer packed;

    /**
     * 锁定状态
     */
    private Integer state;
}
