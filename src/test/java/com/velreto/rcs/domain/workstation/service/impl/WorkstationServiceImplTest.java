/*
 * Runs a workstation's manual-input flow end to end. A parcel inducted at workstation 4 with a
 * "noread" barcode produces MANUAL_INPUT and PASS messages on that workstation's WebSocket. The
 * operator's commit stores the manual barcode and address on the task and leads to a type-91
 * command. Cancel clears the workstation_inputting_4 cache key. A second test checks login, the
 * sorting-mode message and the weight limit. Each WebSocket client is connected before any request
 * and closed in finally.
 */
package com.velreto.rcs.domain.workstation.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.domain.dispatch.SortingTestSupport;
import com.velreto.rcs.framework.websocket.WsTestClient;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * J30-J34: manual input of an unreadable parcel, its cancel and re-send, and the workstation calls.
 */
class WorkstationServiceImplTest extends SortingTestSupport {

    private static final String WS = "/rcs/api/v1/workstation/";

    @Test
    void manualInputCompletesAnUnreadParcel() throws Exception {
        // Connected before the induction, so the messages pushed for workstation 4 reach this
        // client.
        WsTestClient ws = WsTestClient.connect(port, "4");
        try {
            long applyId = newId();
            induct(applyId, "4", "noread", 1500, 300, 200, 150);
            // The MANUAL_INPUT prompt carries the task id used for the commit and the current work
            // mode. It is followed by a PASS message whose msg is "1".
            JsonNode prompt = ws.next("MANUAL_INPUT");
            assertEquals("Tracked", prompt.at("/payload/workMode").asText());
            assertEquals("1", ws.next("PASS").get("msg").asText());
            long taskId = prompt.at("/payload/taskId").asLong();

            // Asking for the manual-input info again is answered over the socket with a new
            // MANUAL_INPUT for the same task, not in the HTTP body.
            rest.getForObject(WS + "get_manual_input_info/4", JsonNode.class);
            assertEquals(taskId, ws.next("MANUAL_INPUT").at("/payload/taskId").asLong());

            // The barcode "M" plus applyId is unique per run, so the stored manual_barcode can
            // only come from this commit.
            post(WS + "manual_input_commit", "{\"workstationNo\":\"4\",\"taskId\":" + taskId + ",\"barcode\":\"M" + applyId
                    + "\",\"postalCode\":\"10002\",\"country\":\"SG\",\"streetName\":\"Orchard Road\"}");
            assertTrue(ws.next("PASS").get("payload").asBoolean());
            // After the commit, a type-91 command for workstation 4 must carry the parcel's
            // applyId as its task.
            command("type=91", "ws=4", "task=" + applyId);
            Map<String, Object> task = task(taskId);
            assertEquals("M" + applyId, task.get("manual_barcode"));
            assertEquals("10002", task.get("manual_postcode"));
            assertEquals("SG", task.get("manual_country"));
            // A finished commit leaves no inputting flag for the workstation.
            assertNull(cache.getString("workstation_inputting_4"));

            // A second unread parcel sets the flag again, so cancelling it has something to clear.
            induct(newId(), "4", "noread", 1500, 300, 200, 150);
            ws.next("PASS");
            assertNotNull(cache.getString("workstation_inputting_4"));
            call(HttpMethod.PUT, WS + "manual_input_cancel/4", null);
            assertNull(cache.getString("workstation_inputting_4"));
        } finally {
            ws.close();
        }
    }

    @Test
    void workstationLogsInAndReadsModeAndLimits() throws Exception {
        WsTestClient ws = WsTestClient.connect(port, "4");
        try {
            // Login answers result true and leaves a login_4 key in the cache.
            assertTrue(post(WS + "login", "{\"workstationNo\":\"4\"}").get("result").asBoolean());
            assertNotNull(cache.getString("login_4"));
            // The sorting config is pushed over the WebSocket as SORTING_MODE; the HTTP answer is
            // not read.
            rest.getForObject(WS + "sorting_config", JsonNode.class);
            assertEquals("Tracked", ws.next("SORTING_MODE").at("/payload/workMode").asText());
            // The weight limit comes back as the text "30000".
            assertEquals("30000", rest.getForObject(WS + "get_max_threshold", JsonNode.class).at("/data/weight_max").asText());
        } finally {
            ws.close();
        }
    }
}
