package com.velreto.rcs.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * J50: the S7 demo reads MotorData and raw bytes from the S7 PLC stand-in (DB1 of s7-data.txt).
 */
class S7DemoControllerTest extends RcsTestBase {

    @Test
    void demoReadsMotorDataAndRawBytes() {
        JsonNode motor = rest.getForObject("/s7/demo/10.0.0.1/0/1/1/0/34", JsonNode.class);
        assertTrue(motor.get("result").asBoolean());
        assertEquals(42, motor.at("/data/test1").asInt());
        assertEquals("motor-1", motor.at("/data/test2").asText());
        assertTrue(motor.at("/data/test3").isNumber() || motor.at("/data/test3").isTextual(), motor.toString());

        JsonNode raw = rest.getForObject("/s7/demo1/10.0.0.1/0/1/1/0/4", JsonNode.class);
        assertTrue(raw.get("result").asBoolean());
        assertArrayEquals(new byte[] {0, 42, 20, 7}, Base64.getDecoder().decode(raw.get("data").asText()));
    }
}
