package com.velreto.rcs.domain.scada.dto;

import lombok.Data;

/**
 * 装货对接信息结构
 */
@Data
public class ScadaGoodsLoadDto {
    /**
     * 工作站No
     */
    private String workstationNo;

    /**
     * 车辆No
     */
    private String vehicleNo;

    /**
     * 滑道No
     */
    private String chuteNo;
}
