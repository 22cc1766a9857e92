/*
 * Lombok data class carrying a workstation number with its camera and scale states.
 */
package com.velreto.rcs.domain.workstation.dto;

import lombok.Data;

@Data
public class WorkstationStatePush {

    private String workstationNo;

    private Integer volumeCameraState;

    private Integer barcodeCameraState;

    private Integer scale;
}
