package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 上行接口 - 设备状态上报 - 请求 DTO
 */
@Data
public class EquipmentStateReportDto {

    /** 请求 id */
    private String requestId;

    /** 设备状态 */
    private Integer status;
}
