/*
 * Records the user, workstation and client IP of a connection, and when it was made; Lombok adds
 * accessors and a builder.
 */
package com.velreto.rcs.framework.websocket;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class WebsocketConnectionHistoryDto {

    private Date connectTime;
    private String workstationNo;
    private String clientIp;
    private String userName;
}
