/*
 * Header plus a list of event tasks; equality covers the header fields too.
 */
package com.velreto.rcs.equipment.carousel.queue.data;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlcEventMessages extends HeadMessage {
    List<EventTaskMessage> eventTaskMessages;
}
