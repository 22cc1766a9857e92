/*
 * Lombok-built push payload pairing a total order count with an efficiency figure.
 */
package com.velreto.rcs.domain.workstation.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class WorkstationEfficiencyPushDto {

    /**
     * 总单量
     */
    private Integer total;

    /**
     * 效率
     */
    private Integer efficiency;
}
