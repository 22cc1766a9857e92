/*
 * Changes values through S7.put and waits for what SystemTask's watches push to WebSocket clients
 * and send as tower lamp commands, which TAGS records. The emergency stop test presses and
 * releases E-Stop12 and checks, for each step, the button push, the chute group state, the lamp
 * command and the REST snapshot. The second test changes the scale word and checks the
 * WORKSTATION_STATE_PUSH to workstations 1 and 2. The next() helper filters messages by type and
 * predicate within one 12-second deadline; the changed words are reset in finally.
 */
package com.velreto.rcs.domain.system.scheduled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.framework.util.SystemUtils;
import com.velreto.rcs.framework.websocket.WsTestClient;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * J38 and J39: SystemTask's watches over the S7 PLC stand-in push to the WebSocket clients.
 */
class S7WatchTest extends RcsTestBase {

    @Test
    void aPressedEmergencyStopIsPushedToScadaAndSetsTheTowerLamps() throws Exception {
        WsTestClient scada = WsTestClient.connect(port, "SCADA");
        try {
            Thread.sleep(2500); // one loop sees the buttons released
            // Lamp commands sent so far are counted and skipped in the later await, so only a
            // command sent after the press can match.
            int lampsBefore = TAGS.received().size();
            // The press time is written before the button word, so by the time a loop sees the
            // press, its time is already in place.
            S7.put("DB80.70 STRING20 20261217093000");
            S7.put("DB80.68 WORD 1"); // E-Stop12
            JsonNode pressed = scada.next("EMERGENCY_STOP_STATE_CHANGE");
            assertNotNull(pressed);
            assertEquals("E-Stop12", pressed.at("/payload/buttonNo").asText());
            assertEquals(1, pressed.at("/payload/state").asInt());
            // The predicate skips group pushes that do not report emergencyStop true.
            assertNotNull(next(scada, "CHUTE_GROUP_STATE_CHANGE", m -> m.at("/payload/emergencyStop").asBoolean()));
            await("tower lamp of group 1 set to emergency stop", () -> TAGS.received().stream().skip(lampsBefore).anyMatch("AisleLamp 9001 5 2"::equals));

            // Index 1 is E-Stop12, the second button; the snapshot must show it pressed, with the
            // time written above.
            JsonNode button = rest.getForObject("/carousel/emergencyStop", JsonNode.class).at("/payload/buttonList/1");
            assertEquals(1, button.get("buttonMode").asInt());
            assertEquals(SystemUtils.convertToTimestamp("20261217093000"), button.get("emergencyStoppedTime").asLong());

            // A new baseline, so the pressed-state lamp command cannot satisfy the release check.
            int lampsPressed = TAGS.received().size();
            S7.put("DB80.68 WORD 0");
            JsonNode released = scada.next("EMERGENCY_STOP_STATE_CHANGE");
            assertNotNull(released);
            assertEquals("E-Stop12", released.at("/payload/buttonNo").asText());
            assertEquals(0, released.at("/payload/state").asInt());
            assertNotNull(next(scada, "CHUTE_GROUP_STATE_CHANGE", m -> !m.at("/payload/emergencyStop").asBoolean()));
            await("tower lamp of group 1 back to normal", () -> TAGS.received().stream().skip(lampsPressed).anyMatch("AisleLamp 9001 7 1"::equals));
        } finally {
            // Released again even if the test failed while the button was still pressed.
            S7.put("DB80.68 WORD 0");
            scada.close();
        }
    }

    @Test
    void camerasAndScalesArePushedToTheirWorkstations() throws Exception {
        WsTestClient ws1 = WsTestClient.connect(port, "1");
        WsTestClient ws2 = WsTestClient.connect(port, "2");
        try {
            // Scale word 2; workstation 1 is expected to keep scale 1 while workstation 2 sees 2.
            S7.put("DB118.2 WORD 2");
            // Workstation 1 takes its first push as it comes.
            JsonNode one = next(ws1, "WORKSTATION_STATE_PUSH", m -> true);
            assertNotNull(one);
            assertEquals(1, one.at("/payload/scale").asInt());
            assertEquals(1, one.at("/payload/barcodeCameraState").asInt());
            assertEquals(1, one.at("/payload/volumeCameraState").asInt());
            // Workstation 2 skips pushes until one carries scale 2.
            JsonNode two = next(ws2, "WORKSTATION_STATE_PUSH", m -> m.at("/payload/scale").asInt() == 2);
            assertNotNull(two, "the changed scale is pushed");
            assertEquals(0, two.at("/payload/barcodeCameraState").asInt());
            assertTrue(two.at("/payload/volumeCameraState").isMissingNode());
        } finally {
            S7.put("DB118.2 WORD 1");
            ws1.close();
            ws2.close();
        }
    }

    /** The next message of the type that matches, waiting up to 12 s. */
    private static JsonNode next(WsTestClient client, String type, Predicate<JsonNode> match) throws InterruptedException {
        // A single deadline for the whole search: messages that do not match do not extend the
        // wait, and each read gets only the time that is left.
        long end = System.currentTimeMillis() + 12_000;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            JsonNode node = client.next(type, left);
            // A null read is skipped, and the loop goes on until the deadline has passed, after
            // which null is returned for assertNotNull to report.
            if (node != null && match.test(node)) {
                return node;
            }
        }
        return null;
    }
}
