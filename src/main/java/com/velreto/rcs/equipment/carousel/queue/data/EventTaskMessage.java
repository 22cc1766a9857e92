/*
 * Holds one task event's fields; Lombok generates accessors, equality, toString, a builder and
 * both constructors.
 */
package com.velreto.rcs.equipment.carousel.queue.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EventTaskMessage {
    /**
     * Boxed types mean unset fields stay null, not zero.
     */
    private Integer vehicleNo;
    private Integer workstationNo;
    private Integer type;
    private Long taskNo;
    private Long logicNo;
    private String barcode;
    private Integer cameraNo;
    private Integer weightOrQty;
}
