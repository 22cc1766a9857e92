package com.velreto.rcs.framework.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J37: the workstation / SCADA WebSocket channel.
 */
class WorkstationWebSocketEndpointTest extends RcsTestBase {

    @Test
    void pingUnicastBroadcastAndReplacement() throws Exception {
        WsTestClient ws1 = WsTestClient.connect(port, "WS_T1");
        WsTestClient ws2 = WsTestClient.connect(port, "WS_T2");
        try {
            // only PING is answered; a message without requestId or not JSON is dropped and the channel stays up
            ws1.send("{\"type\":\"HELLO\",\"requestId\":\"r-0\"}");
            ws1.send("{\"type\":\"PING\"}");
            ws1.send("not json");
            ws1.send("{\"type\":\"PING\",\"requestId\":\"r-1\"}");
            JsonNode pong = ws1.messages.poll(5, TimeUnit.SECONDS);
            assertEquals("PONG", pong.get("type").asText());
            assertEquals("r-1", pong.get("responseId").asText());
            assertEquals("WS_T1", pong.get("workstationNo").asText());

            WsManager.send(WebsocketMessage.builder().workstationNo("WS_T2").type("T_UNICAST").payload(7L).build());
            JsonNode unicast = ws2.next("T_UNICAST");
            assertEquals("7", unicast.get("payload").asText()); // Long values travel as strings
            assertNull(ws1.next("T_UNICAST", 500));

            WsManager.send(WebsocketMessage.builder().type("T_BROADCAST").build());
            assertNotNull(ws1.next("T_BROADCAST"));
            assertNotNull(ws2.next("T_BROADCAST"));

            // a second connection for the same number replaces the first
            WsTestClient ws1b = WsTestClient.connect(port, "WS_T1");
            try {
                ws1.closed.get(5, TimeUnit.SECONDS);
                Thread.sleep(300); // the old session's close must not take the new one with it
                WsManager.send(WebsocketMessage.builder().workstationNo("WS_T1").type("T_AGAIN").build());
                assertNotNull(ws1b.next("T_AGAIN"));
            } finally {
                ws1b.close();
            }
        } finally {
            ws1.close();
            ws2.close();
        }
    }
}
