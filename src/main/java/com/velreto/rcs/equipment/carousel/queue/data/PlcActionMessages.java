/*
 * Header plus a list of action tasks; equality also compares the inherited header fields.
 */
package com.velreto.rcs.equipment.carousel.queue.data;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlcActionMessages extends HeadMessage {

    private List<ActionTaskMessage> actionTaskMessages;
}
