/*
 * Header fields inherited by the PLC action and event messages.
 */
package com.velreto.rcs.equipment.carousel.queue.data;

import lombok.Data;

@Data
public class HeadMessage {
    private Integer msgLength;
    private Integer equipmentId;
    private Integer command;
    private String ackId;
}
