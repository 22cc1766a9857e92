/*
 * Drives parcel-sorting events against the running application and reads back what they produce.
 * Input goes in through PLC.send, command, posts to the SIM endpoints and a direct
 * processBusService.receive call. Results are read from WebSocket clients opened per workstation,
 * from DELIVER_TASK, COMMUNICATION_TASK and WARNING rows via jdbc, and from PLC.commands(). Apply
 * ids, task ids and logic numbers come from newId() or newTask, so each test finds its own rows in
 * the shared database. Where an input is repeated, the test sleeps a second before counting, so
 * that a second effect would have had time to appear before the count of one is checked.
 */
package com.velreto.rcs.domain.dispatch.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.dispatch.SortingTestSupport;
import com.velreto.rcs.equipment.carousel.queue.DefaultProcessBusService;
import com.velreto.rcs.equipment.carousel.queue.data.FeedbackMessage;
import com.velreto.rcs.framework.websocket.WsTestClient;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J08-J11, J14: parcel induction (tracked), its limit and duplicate checks, goods loaded / unloaded, carousel
 * exceptions and the transport confirmation, through the simulator endpoints and the PLC stand-in.
 */
class CarouselEventServiceImplTest extends SortingTestSupport {

    /**
     * Called directly in the transport confirmation test, bypassing the simulator endpoints, so a
     * FeedbackMessage can be fed in for a given key.
     */
    @Autowired
    private DefaultProcessBusService processBusService;

    @Test
    void trackedInductionCreatesTaskAndReleasesParcel() throws Exception {
        // Connects as workstation "3", the same ws value the PLC message carries, so this parcel's
        // GOODS_INFO and PASS pushes are expected on this socket.
        WsTestClient ws = WsTestClient.connect(port, "3");
        try {
            long applyId = newId();
            // The message is sent only after await on PLC::registered has returned, so it cannot
            // go out before the link exists.
            await("the PLC link", PLC::registered);
            // The barcode field carries 300*200*150, the same dimensions the later induct call
            // passes, then the barcode and a P-prefixed code, with '#' between the parts; only the
            // barcode part is expected back in GOODS_INFO.
            PLC.send("90 ws=3 task=" + applyId + " weight=1500 barcode=300*200*150#BC" + applyId + "#P" + applyId);
            assertEquals("BC" + applyId, ws.next("GOODS_INFO").at("/payload/barcode").asText());
            // A PASS with payload true and msg "0" is the accepted case; the limit test below
            // expects false, with error codes in msg.
            JsonNode pass = ws.next("PASS");
            assertTrue(pass.get("payload").asBoolean());
            assertEquals("0", pass.get("msg").asText());
            // Type 91 with permission 0 for the same apply id; after it, the first task of that
            // apply is expected in state 10.
            command("type=91", "ws=3", "task=" + applyId, "permission=0");
            assertEquals(10, tasksOfApply(applyId).get(0).get("state"));

            // A second induction with the same apply id still pushes GOODS_INFO, which is read off
            // the socket here so it does not linger for later reads.
            induct(applyId, "3", "BC" + applyId, 1500, 300, 200, 150);
            ws.next("GOODS_INFO");
            // The sleep gives a duplicate task time to be written before the count of one is
            // checked.
            Thread.sleep(1000);
            assertEquals(1, tasksOfApply(applyId).size(), "a repeated apply id makes no second task");
        } finally {
            ws.close();
        }
    }

    @Test
    void inductionOverALimitIsRefusedWithItsErrorCodes() throws Exception {
        // limits seeded: weight 30000, length 1000, width 800, height 800
        Object[][] cases = {{30001, 300, 200, 150, "3"}, {0, 300, 200, 150, "2"}, {null, 300, 200, 150, "2"},
                {1500, 1001, 200, 150, "4"}, {1500, 300, 801, 150, "4"}, {1500, 300, 200, 801, "4"},
                {1500, 300, -1, 150, "4"}, {-5, 300, 200, 900, "2,4"}, {30001, 1001, 200, 150, "3,4"}};
        // Each case is weight, length, width, height and the expected msg. Every failed check adds
        // its code, joined by commas: {-5, 300, 200, 900} fails the weight (2) and the height, 900
        // > 800 (4), giving "2,4". A zero or null weight gives "2" as a negative one does, and
        // 30001 > 30000 gives "3".
        WsTestClient ws = WsTestClient.connect(port, "5");
        try {
            for (Object[] c : cases) {
                long applyId = newId();
                // The weight is cast to Integer rather than int, so the null case reaches induct
                // as null instead of throwing on unboxing.
                induct(applyId, "5", "LIM" + applyId, (Integer) c[0], (int) c[1], (int) c[2], (int) c[3]);
                JsonNode pass = ws.next("PASS");
                // Arrays.toString(c) names the failing row in each assertion message; a refused
                // apply must leave no task behind.
                assertFalse(pass.get("payload").asBoolean(), Arrays.toString(c));
                assertEquals(c[4], pass.get("msg").asText(), Arrays.toString(c));
                assertTrue(tasksOfApply(applyId).isEmpty(), Arrays.toString(c));
            }
        } finally {
            ws.close();
        }
    }

    @Test
    void goodsLoadedSendsTheVehicleToItsChuteOnce() throws Exception {
        DeliverTaskEntity task = newTask("3", "10002");
        // The vehicle V0012 here matches vehicle=12 in the command that follows.
        String load = "{\"workstationNo\":\"3\",\"taskId\":" + task.getId() + ",\"vehicleNo\":\"V0012\",\"logicNo\":\"1\"}";
        post(SIM + "goods_loaded", load);
        // Type 70 for the same vehicle and task; the row is then expected in state 21 with 003 as
        // both plan and actual chute.
        command("type=70", "vehicle=12", "task=" + task.getId());
        Map<String, Object> row = taskInState(task.getId(), 21);
        assertEquals("003", row.get("plan_chute_no"));
        assertEquals("003", row.get("actual_chute_no"));

        // Repeats the same load; afterwards exactly one PLC command may mention the task.
        post(SIM + "goods_loaded", load);
        Thread.sleep(1000);
        // The id is padded with spaces on both sides, so for id 12 a command holding " task=123 "
        // is not counted.
        assertEquals(1, PLC.commands().stream().filter(c -> c.contains(" task=" + task.getId() + " ")).count());
    }

    @Test
    void goodsUnloadedCompletesTaskAndReportsTheSortResult() throws Exception {
        // hit plans "001,002" and lands on "002"; miss lands on "01", which must not count as a
        // match even though it is a substring of "001".
        DeliverTaskEntity hit = withChutes(newTask("3", null), "001,002", "002");
        DeliverTaskEntity miss = withChutes(newTask("3", null), "001,002", "01");
        WsTestClient ws = WsTestClient.connect(port, "3");
        try {
            unload(hit);
            // Only hit is unloaded while the socket is open, so the TASK_STATE_CHANGE read here
            // belongs to it and reports state 40.
            JsonNode pushed = ws.next("TASK_STATE_CHANGE");
            assertEquals(hit.getId().toString(), pushed.at("/payload/id").asText());
            assertEquals(40, pushed.at("/payload/state").asInt());
        } finally {
            ws.close();
        }
        unload(miss);
        // The count of 2 comes from circulationCount in the unload body.
        assertEquals(2, task(hit.getId()).get("circulation_count"));
        assertEquals("\"sortResult\":\"0\"", sortReport(hit.getId()));
        assertEquals("\"sortResult\":\"1\"", sortReport(miss.getId()), "\"01\" is not one of the planned chutes");
        // A repeated unload of hit; the COMMUNICATION_TASK rows holding taskId "3d-<id>" must
        // still number one.
        unload(hit);
        Thread.sleep(1000);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM COMMUNICATION_TASK WHERE data LIKE ?", Integer.class,
                "%\"taskId\":\"3d-" + hit.getId() + "\"%"), "a repeated unload is reported once");
    }

    @Test
    void carouselExceptionSendsTheParcelToThePhysicalExceptionChute() throws Exception {
        DeliverTaskEntity task = withChutes(newTask("3", null), "004", "004");
        // Type 40 report whose barcode is 30*20*10#ABC; the exception task is expected to keep
        // only ABC, the part after '#'.
        String report = "{\"vehicleNo\":\"V0014\",\"taskId\":" + task.getId()
                + ",\"type\":40,\"barcode\":\"30*20*10#ABC\",\"cameraNo\":2,\"logicNo\":\"5\",\"workstationNo\":\"3\"}";
        post(SIM + "warn_test", report);
        taskInState(task.getId(), 40);
        // The exception task is a new row linked to the original through original_task_id; its
        // plan and actual chute are expected to be 601, with error_reason "1".
        await("the exception task", () -> !jdbc.queryForList("SELECT id FROM DELIVER_TASK WHERE original_task_id = ?", task.getId()).isEmpty());
        Map<String, Object> exception = jdbc.queryForMap("SELECT * FROM DELIVER_TASK WHERE original_task_id = ?", task.getId());
        assertEquals("601", exception.get("plan_chute_no"));
        assertEquals("601", exception.get("actual_chute_no"));
        assertEquals("ABC", exception.get("barcode"));
        assertEquals("1", exception.get("error_reason"));
        // Type 70 for vehicle 14 on the exception task, then the same report again; WARNING must
        // still hold a single type 40 row for the original task.
        command("type=70", "vehicle=14", "task=" + exception.get("id"));
        post(SIM + "warn_test", report);
        Thread.sleep(1000);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM WARNING WHERE task_id = ? AND type = 40", Integer.class, task.getId()));

        // A fresh logic number from newId means the error_reason '99' lookup can only match this
        // type 41 report, which carries no task id at all.
        long logicNo = newId();
        post(SIM + "warn_test", "{\"vehicleNo\":\"V0014\",\"type\":41,\"logicNo\":\"" + logicNo + "\",\"workstationNo\":\"3\"}");
        await("the exception task of a report without task", () -> !jdbc.queryForList(
                "SELECT id FROM DELIVER_TASK WHERE logic_no = ? AND error_reason = '99'", String.valueOf(logicNo)).isEmpty());
    }

    @Test
    void failedTransportConfirmationMarksOnlyAssignedTasks() {
        DeliverTaskEntity assigned = newTask("3", null);
        DeliverTaskEntity done = newTask("3", null);
        // States are set straight in the table: after a false FeedbackMessage, only the state-20
        // task must move to 25, while the state-40 one stays at 40.
        jdbc.update("UPDATE DELIVER_TASK SET state = 20 WHERE id = ?", assigned.getId());
        jdbc.update("UPDATE DELIVER_TASK SET state = 40 WHERE id = ?", done.getId());
        processBusService.receive("S01", new FeedbackMessage(false, Arrays.asList(assigned.getId(), done.getId())));
        taskInState(assigned.getId(), 25);
        assertEquals(40, task(done.getId()).get("state"));
    }

    /**
     * circulationCount is fixed at 2, which the circulation_count assertion relies on.
     */
    private void unload(DeliverTaskEntity task) {
        post(SIM + "goods_unloaded", "{\"taskId\":" + task.getId() + ",\"vehicleNo\":\"V0016\",\"circulationCount\":2}");
    }

    private DeliverTaskEntity withChutes(DeliverTaskEntity task, String plan, String actual) {
        // Sets state 21 along with the chutes, so these tasks start in the state the goods-loaded
        // test reaches.
        jdbc.update("UPDATE DELIVER_TASK SET plan_chute_no = ?, actual_chute_no = ?, state = 21 WHERE id = ?", plan, actual, task.getId());
        return task;
    }

    /** The sortResult of the task's sort report, once upstream has taken it. */
    private String sortReport(long taskId) {
        // The pattern includes the "3d-" prefix and the closing quote, so for id 5 a row for
        // "3d-50" does not match.
        String like = "%\"taskId\":\"3d-" + taskId + "\"%";
        // Only a row in state 80 ends the wait.
        await("the sort report of " + taskId, () -> jdbc.queryForObject(
                "SELECT COUNT(*) FROM COMMUNICATION_TASK WHERE data LIKE ? AND state = 80", Integer.class, like) > 0);
        // Spring's queryForObject throws if several rows match, so this also fails on a duplicate
        // report.
        String data = jdbc.queryForObject("SELECT data FROM COMMUNICATION_TASK WHERE data LIKE ?", String.class, like);
        // Keeps only the "sortResult":"…" pair; if the data has none, replaceAll returns it
        // unchanged, and the equality check then fails showing the whole data.
        return data.replaceAll(".*(\"sortResult\":\"[^\"]*\").*", "$1");
    }
}
