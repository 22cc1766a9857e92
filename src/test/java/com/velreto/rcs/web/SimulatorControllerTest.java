package com.velreto.rcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.deliver.task.enums.DeliverTaskStateEnum;
import com.velreto.rcs.framework.websocket.WsTestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * J48: the simulator's pushes reach the workstation and SCADA WebSocket clients.
 */
class SimulatorControllerTest extends RcsTestBase {

    private static final String SIM = "/rcs/api/v1/simulator/";

    @Test
    void pushesReachTheNamedClients() throws Exception {
        WsTestClient ws1 = WsTestClient.connect(port, "1");
        WsTestClient ws7 = WsTestClient.connect(port, "7");
        WsTestClient scada = WsTestClient.connect(port, "SCADA");
        try {
            assertTrue(post(SIM + "goods_info_push", "{\"workstationNo\":\"1\",\"barcode\":\"B-1\",\"weight\":5}").get("result").asBoolean());
            JsonNode goods = ws1.next("GOODS_INFO");
            assertEquals("B-1", goods.at("/payload/barcode").asText());

            assertTrue(post(SIM + "sorting_mode_push", "{\"workMode\":\"TRACKED\",\"maxCycle\":3}").get("result").asBoolean());
            assertEquals("TRACKED", ws7.next("SORTING_MODE").at("/payload/workMode").asText());
            assertNotNull(scada.next("SORTING_MODE"));

            assertTrue(post(SIM + "manual_input", "{\"workstationNo\":\"7\",\"barcode\":\"M-1\"}").get("result").asBoolean());
            assertEquals("M-1", ws7.next("MANUAL_INPUT").at("/payload/barcode").asText());

            assertTrue(post(SIM + "scada/FIRST_VEHICLE_LOCATION", "{\"x\":1}").get("result").asBoolean());
            assertEquals(1, scada.next("FIRST_VEHICLE_LOCATION").at("/payload/x").asInt());
            assertNotNull(ws1.next("FIRST_VEHICLE_LOCATION"));

            get("workstation_error/7/boom");
            JsonNode error = ws7.next("WORKSTATION_ERROR");
            assertFalse(error.get("result").asBoolean());
            assertEquals("boom", error.get("msg").asText());

            get("chute_group_state_change/1/0/7");
            assertTrue(scada.next("CHUTE_GROUP_STATE_CHANGE").at("/payload/alarm").asBoolean());
            get("chute_group_state_change/4/1/7");
            assertEquals(1, scada.next("EMERGENCY_STOP_STATE_CHANGE").at("/payload/state").asInt());
            get("chute_group_state_change/5/2/7");
            assertEquals(2, ws7.next("WORKSTATION_STATE_PUSH").at("/payload/scale").asInt());

            get("workstation_efficiency/7/100/95");
            JsonNode efficiency = ws7.next("WORKSTATION_EFFICIENCY");
            assertEquals(100, efficiency.at("/payload/total").asInt());
            assertEquals(95, efficiency.at("/payload/efficiency").asInt());

            get("eltag_simulate/1/5/0");
            assertEquals("1,2", ws1.next("GOODS_CHUTE").get("payload").asText());
            get("eltag_simulate/1/6/0");
            assertTrue(ws1.next("PASS").get("payload").asBoolean());
            get("eltag_simulate/1/8/42");
            JsonNode first = ws1.next("TASK_STATE_CHANGE");
            JsonNode second = ws1.next("TASK_STATE_CHANGE");
            assertEquals("42", first.at("/payload/id").asText());
            assertEquals(DeliverTaskStateEnum.ON_WAY_CONFIRM.getCode(), first.at("/payload/state").asInt());
            assertEquals(DeliverTaskStateEnum.PROCESS_COMPLETE.getCode(), second.at("/payload/state").asInt());
        } finally {
            ws1.close();
            ws7.close();
            scada.close();
        }
    }

    @Test
    void ocrRequestSendsThePhotoUpstream() throws Exception {
        Path photo = Paths.get("/export/photo/issue8-ocr.png");
        Files.createDirectories(photo.getParent());
        Files.writeString(photo, "\u0089PNG tEXt tracking TN0001"); // the OCR stand-in reads the tracking number from the image
        try {
            JsonNode res = rest.getForObject(SIM + "ocr_req/issue8-ocr.png", JsonNode.class);
            assertTrue(res.get("result").asBoolean(), res.toString());
            assertEquals("0", res.at("/data/code").asText(), res.toString());
            assertEquals("10001", res.at("/data/output/0/result/content/structuredInformation/postalCode").asText());
        } finally {
            Files.deleteIfExists(photo);
        }
    }

    private void get(String path) {
        JsonNode res = rest.getForObject(SIM + path, JsonNode.class);
        assertTrue(res.get("result").asBoolean(), path + " " + res);
    }
}
