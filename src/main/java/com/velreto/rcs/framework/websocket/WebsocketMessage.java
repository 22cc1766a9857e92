/*
 * Envelope for workstation websocket messages: ids, type, payload and outcome.
 */
package com.velreto.rcs.framework.websocket;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class WebsocketMessage {

    private String workstationNo;

    private String type;

    private String requestId;

    private String responseId;

    private Object payload;

    /**
     * Without Builder.Default the builder would leave result false.
     */
    @Builder.Default
    private boolean result = true;

    private String msg;
}
