/*
 * Websocket payload pairing a workstation number with the carousel speed and camera qualification
 * flags.
 */
package com.velreto.rcs.domain.workstation.dto;

import lombok.Data;

@Data
public class CarouselStatePush {

    private Boolean speedQualified;
    private Boolean workstationCameraQualified;
    private String workstationNo;

}
