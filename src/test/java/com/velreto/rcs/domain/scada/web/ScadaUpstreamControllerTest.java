/*
 * Reads each /carousel snapshot through ok(), which requires success true with a given code and
 * returns the payload, and compares it with the values held by S7, the database and the cache.
 * Tests that change S7 words or add tasks undo the change in finally, so later tests see the
 * seeded values again. A malformed stored time is also shown to fail the whole system snapshot.
 */
package com.velreto.rcs.domain.scada.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.framework.util.SystemUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J36: the SCADA snapshot endpoints /carousel/* answer with what the S7 PLC stand-in holds
 * (stubs/devices/standin/s7-data.txt), the database and the cache.
 */
class ScadaUpstreamControllerTest extends RcsTestBase {

    @Autowired
    private DeliverTaskService deliverTaskService;

    @Test
    void snapshotsAnswerWithThePlcValues() {
        JsonNode alarms = ok("/carousel/alarm", 200);
        // Three alarms are seeded and the level-0 one is dropped, leaving two, with the level-2
        // alarm E1001 first.
        assertEquals(2, alarms.size(), "the level-0 alarm is left out");
        assertEquals("2", alarms.at("/0/level").asText());
        assertEquals(1, alarms.at("/0/type").asInt());
        assertEquals("E1001", alarms.at("/0/errorCode").asText());
        assertEquals("Motor11", alarms.at("/0/sourceName").asText());
        // Alarm times stay as 14-character strings, whereas the system times below come back as
        // timestamps and are compared through SystemUtils.convertToTimestamp.
        assertEquals("20261217081500", alarms.at("/0/startTime").asText());
        assertEquals("Motor overheat", alarms.at("/0/description").asText());
        assertEquals("E2001", alarms.at("/1/errorCode").asText());

        JsonNode system = ok("/carousel/system", 200);
        assertEquals("2.5", system.get("targetSpeed").asText());
        assertEquals("2.4", system.get("currentSpeed").asText());
        assertEquals(10, system.get("mainLoopCycle").asInt());
        assertEquals(1234, system.get("loopCount").asInt());
        assertEquals(SystemUtils.convertToTimestamp("20261217080000"), system.get("startTime").asLong());
        assertEquals(SystemUtils.convertToTimestamp("20261216200000"), system.get("stopTime").asLong());
        assertEquals(3600, system.get("runTime").asLong());
        assertEquals("0.1", system.get("speedSteadyThreshold").asText());

        // The chute snapshot answers with code 0 where the others use 200, and lists every chute
        // in the database.
        JsonNode chutes = ok("/carousel/chute", 0);
        assertEquals(chuteService.count(), chutes.get("chuteList").size());

        JsonNode workstations = ok("/carousel/workstation", 200).get("packageList");
        // Six workstations; the third one shows the failed case, with status 1, mode 0 and error
        // W301.
        assertEquals(6, workstations.size());
        assertEquals("1", workstations.at("/0/packageNo").asText());
        assertEquals("192.168.1.101", workstations.at("/0/ip").asText());
        assertEquals(1, workstations.at("/0/packageMode").asInt());
        assertEquals(1, workstations.at("/2/packageStatus").asInt());
        assertEquals(0, workstations.at("/2/packageMode").asInt());
        assertEquals("W301", workstations.at("/2/errorCode").asText());

        JsonNode slaves = ok("/carousel/slave", 200).get("slaveList");
        // Fifteen slaves, with the port given as text.
        assertEquals(15, slaves.size());
        assertEquals("1", slaves.at("/0/slaveNo").asText());
        assertEquals("192.168.0.11", slaves.at("/0/ip").asText());
        assertEquals(1, slaves.at("/0/slaveMode").asInt());
        assertEquals("3301", slaves.at("/0/port").asText());
        assertEquals(0, slaves.at("/1/slaveMode").asInt());

        JsonNode buttons = ok("/carousel/emergencyStop", 200).get("buttonList");
        assertEquals(20, buttons.size());
        assertEquals("E-Stop11", buttons.at("/0/buttonNo").asText());
        assertEquals(0, buttons.at("/0/buttonMode").asInt());

        JsonNode cameras = ok("/carousel/camera", 200).get("bcrList");
        assertEquals(16, cameras.size());
        assertEquals("1", cameras.at("/0/bcrNo").asText());
        assertEquals(2, cameras.at("/1/type").asInt());
        assertEquals("192.168.2.12", cameras.at("/1/ip").asText());
        assertEquals("89", cameras.at("/1/port").asText());
        // The camera duration is compared with the time elapsed since the seeded start, allowing
        // 60 s because the server and the test read the clock at different moments.
        long sinceStart = System.currentTimeMillis() - SystemUtils.convertToTimestamp("20261217080000");
        assertTrue(Math.abs(cameras.at("/0/duration").asLong() - sinceStart) < 60_000);
        // The third camera has no start time, so a missing key and a JSON null are both accepted.
        assertTrue(cameras.at("/2/duration").isMissingNode() || cameras.at("/2/duration").isNull(),
                "no duration without a start time");

        // POST stop is expected to answer success with code 0 instead of the 200 the GET snapshots
        // use.
        JsonNode control = post("/carousel/system", "{\"operationType\":\"stop\"}");
        assertTrue(control.get("success").asBoolean());
        assertEquals(0, control.get("code").asInt());
    }

    @Test
    void carsMapTheirStatusAndShowTheTaskOfTheirVehicleNumber() {
        // the sixth car slot (DB114 6 + 5 * 24): car 277 crossing with a task
        S7.put("DB114.126 WORD 277");
        // Writes status 70 to the word after car 277's number; the car is then expected to report
        // carStatus 2.
        S7.put("DB114.128 WORD 70");
        // Removes leftover tasks for V0277 first, so hasTaskCount counts exactly the one saved
        // here.
        deliverTaskService.remove(new QueryWrapper<DeliverTaskEntity>().eq("vehicle_no", "V0277"));
        DeliverTaskEntity task = new DeliverTaskEntity();
        task.setVehicleNo("V0277");
        task.setState(21);
        task.setBarcode("SCADA-277");
        task.setPlanChuteNo("12");
        task.setLength(300);
        task.setWidth(200);
        task.setHeight(150);
        deliverTaskService.save(task);
        try {
            JsonNode car = ok("/carousel/car", 200);
            // 296 car slots in all, with only car 277 holding a task.
            assertEquals(296, car.get("totalCount").asInt());
            assertEquals(1, car.get("hasTaskCount").asInt());
            assertEquals(296, car.get("carList").size());
            JsonNode cars = car.get("carList");
            assertEquals("1", cars.at("/0/carNo").asText());
            assertEquals(2, cars.at("/0/carStatus").asInt(), "status 8 is crossing with a task");
            assertEquals(12, cars.at("/0/circleCount").asInt());
            assertEquals(0, cars.at("/1/carStatus").asInt());
            assertEquals(0, cars.at("/1/carMode").asInt());
            assertEquals(3, cars.at("/2/carStatus").asInt(), "status 40 is disabled");
            assertEquals(5, cars.at("/3/carStatus").asInt());

            JsonNode withTask = cars.get(5);
            assertEquals("277", withTask.get("carNo").asText());
            assertEquals(2, withTask.get("carStatus").asInt());
            assertEquals("SCADA-277", withTask.get("barcode").asText());
            // targetChutes comes from planChuteNo, and vol joins length, width and height with
            // commas.
            assertEquals("12", withTask.get("targetChutes").asText());
            assertEquals("300,200,150", withTask.get("vol").asText());
        } finally {
            deliverTaskService.removeById(task.getId());
            // Zeroing both words clears car 277 from the sixth slot again.
            S7.put("DB114.126 WORD 0");
            S7.put("DB114.128 WORD 0");
        }
    }

    @Test
    void aTimeThatIsNotFourteenCharactersFailsTheSystemSnapshot() {
        // A 12-character value at DB115.76; the restore writes back the 14-character stopTime the
        // first test expects.
        S7.put("DB115.76 STRING50 202612162000");
        try {
            // Calls rest directly, since ok() would fail the test on success false.
            JsonNode system = rest.getForObject("/carousel/system", JsonNode.class);
            assertFalse(system.get("success").asBoolean());
            assertEquals(-1, system.get("code").asInt());
        } finally {
            S7.put("DB115.76 STRING50 20261216200000");
        }
    }

    private JsonNode ok(String path, int code) {
        JsonNode body = rest.getForObject(path, JsonNode.class);
        assertTrue(body.get("success").asBoolean(), path + " " + body);
        assertEquals(code, body.get("code").asInt(), path);
        return body.get("payload");
    }
}
