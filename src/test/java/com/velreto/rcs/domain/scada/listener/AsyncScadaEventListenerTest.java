/*
 * Publishes one event of each of four async types through EventDispatcher and reads the matching
 * message from a WebSocket client connected as "SCADA", checking how the fields are mapped on the
 * way. Events go out one at a time, and each message is read before the next event is published.
 * Vehicle numbers arrive without their V prefix and leading zeros, as "108" for V0108 and "7" for
 * V0007.
 */
package com.velreto.rcs.domain.scada.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.event.async.AsyncChuteStateChange;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncScadaGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncVehicleHeadInfo;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.websocket.WsTestClient;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sorting-flow events reach the SCADA WebSocket client as CHUTE_STATE_CHANGE, GOODS_LOADED,
 * GOODS_UNLOADED and FIRST_VEHICLE_LOCATION.
 */
class AsyncScadaEventListenerTest extends RcsTestBase {

    @Autowired
    private EventDispatcher eventDispatcher;

    @Test
    void sortingEventsArePushedToScada() throws Exception {
        WsTestClient scada = WsTestClient.connect(port, "SCADA");
        try {
            // toLocked 1 is expected back as state 1; packed is never set, so the key must be
            // absent rather than null.
            eventDispatcher.publishAsync(AsyncChuteStateChange.builder().chuteNo("SCADA-9").toLocked(1).build());
            JsonNode chute = scada.next("CHUTE_STATE_CHANGE").get("payload");
            assertEquals("SCADA-9", chute.get("chuteNo").asText());
            assertEquals(1, chute.get("state").asInt());
            assertTrue(chute.path("packed").isMissingNode(), "an unset packed state is left out");

            // slotNo 15 is expected under chuteNo, and V0108 as "108".
            eventDispatcher.publishAsync(AsyncScadaGoodsLoad.builder().workstationNo("2").vehicleNo("V0108").slotNo("15").build());
            JsonNode loaded = scada.next("GOODS_LOADED").get("payload");
            assertEquals("2", loaded.get("workstationNo").asText());
            assertEquals("15", loaded.get("chuteNo").asText());
            assertEquals("108", loaded.get("vehicleNo").asText());

            // Built with setters, as this type is used without a builder; the negative task id is
            // expected back unchanged as "-7".
            AsyncGoodsUnload unload = new AsyncGoodsUnload();
            unload.setVehicleNo("V0007");
            unload.setTaskId(-7L);
            unload.setCirculationCount(2);
            eventDispatcher.publishAsync(unload);
            JsonNode unloaded = scada.next("GOODS_UNLOADED").get("payload");
            assertEquals("7", unloaded.get("vehicleNo").asText());
            assertEquals("-7", unloaded.get("taskId").asText());

            // The location keeps its fraction, 12.5; the time field is not checked.
            eventDispatcher.publishAsync(AsyncVehicleHeadInfo.builder().vehicleNo("1").location(12.5).time(5L).build());
            JsonNode head = scada.next("FIRST_VEHICLE_LOCATION").get("payload");
            assertEquals("1", head.get("vehicleNo").asText());
            assertEquals(12.5, head.get("location").asDouble());
        } finally {
            scada.close();
        }
    }
}
