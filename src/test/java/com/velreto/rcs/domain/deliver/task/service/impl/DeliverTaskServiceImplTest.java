/*
 * Runs parcel induction and chute choice against the running program through the SIM endpoints,
 * then checks DELIVER_TASK rows, cache entries, WebSocket messages and the commands PLC received.
 * The work mode is switched by rewriting sort_config in the cache and set back to Tracked in
 * finally. inductWithPhoto writes a PNG with the given text after the image data, inducts the
 * parcel and waits for its task. load saves a task and reports it loaded on a vehicle.
 */
package com.velreto.rcs.domain.deliver.task.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.dispatch.SortingTestSupport;
import com.velreto.rcs.domain.system.config.dto.SortConfigDto;
import com.velreto.rcs.framework.websocket.WsTestClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * J08 untracked and mixed modes (OCR of the parcel photo, manual input when it fails, the photo upload of a
 * released parcel) and J09's choice of chute, through the simulator endpoints, the upstream stand-in
 * (postcode -> chutes, OCR, photo upload) and the PLC stand-in.
 */
class DeliverTaskServiceImplTest extends SortingTestSupport {

    @Test
    void untrackedAndMixedInductionReadTheAddressFromThePhoto() throws Exception {
        // Connects with id "6", the workstation inductWithPhoto uses, so MANUAL_INPUT and PASS
        // messages for that workstation arrive here.
        WsTestClient ws = WsTestClient.connect(port, "6");
        try {
            mode("Untracked");
            long read = inductWithPhoto("TN0001");
            // The command is matched by the apply id, not the task row id.
            command("type=91", "task=" + read);
            Map<String, Object> task = tasksOfApply(read).get(0);
            assertEquals("10001", task.get("postal_code"));
            assertEquals("Orchard Road", task.get("street_name"));

            // Text with no address is expected to bring a MANUAL_INPUT message naming the mode, a
            // PASS with msg 1, and workstation_inputting_6 pointing at the new task.
            long unread = inductWithPhoto("no address");
            assertEquals("Untracked", ws.next("MANUAL_INPUT").at("/payload/workMode").asText());
            assertEquals("1", ws.next("PASS").get("msg").asText());
            // Both ids are compared as text, because the cached map holds the number in whatever
            // type JSON parsing gave it.
            assertEquals("" + tasksOfApply(unread).get(0).get("id"), cache.get("workstation_inputting_6", Map.class).get("taskId").toString());

            mode("Mixed");
            long mixed = inductWithPhoto("TN0002");
            command("type=91", "task=" + mixed);
            // In Mixed mode the OCR fields are polled for instead of being read once.
            await("the OCR fields of " + mixed, () -> "8".equals(tasksOfApply(mixed).get(0).get("building_no")));

            long mixedUnread = inductWithPhoto("no tracking number");
            assertEquals("Mixed", ws.next("MANUAL_INPUT").at("/payload/workMode").asText());
            assertEquals("1", ws.next("PASS").get("msg").asText());
            assertEquals("" + tasksOfApply(mixedUnread).get(0).get("id"), cache.get("workstation_inputting_6", Map.class).get("taskId").toString());
            // The barcode OC plus the apply id picks out the upload of the Mixed parcel among the
            // other requests.
            await("the photo upload of " + mixed, () -> UPSTREAM.received().stream()
                    .anyMatch(r -> r.startsWith("POST /photo/upload ") && r.contains("OC" + mixed)));
        } finally {
            // Runs even when an assertion fails, so the next test does not inherit Mixed mode.
            mode("Tracked");
            ws.close();
        }
    }

    @Test
    void goodsLoadedTakesTheFirstUnlockedPlannedChute() {
        try {
            // Locking 001 leaves 002 as the first unlocked chute planned for postcode 10001.
            jdbc.update("UPDATE CHUTE SET locked = 1 WHERE no = '001'");
            Map<String, Object> second = load("10001", 24, 21);
            // All planned chutes are kept comma-separated, in order.
            assertEquals("001,002", second.get("plan_chute_no"));
            assertEquals("002", second.get("actual_chute_no"));

            jdbc.update("UPDATE CHUTE SET locked = 1 WHERE no = '002'");
            // With both planned chutes locked the task ends in state 99 rather than 21, while
            // actual_chute_no is still the first planned chute.
            Map<String, Object> suspended = load("10001", 26, 99);
            assertEquals("001", suspended.get("actual_chute_no"));
            command("type=71", "vehicle=26", "task=" + suspended.get("id"));

            // Postcode 99999 has no plan, so plan_chute_no is empty and chute 601 is taken.
            Map<String, Object> unplanned = load("99999", 28, 21);
            assertEquals("", unplanned.get("plan_chute_no"));
            assertEquals("601", unplanned.get("actual_chute_no"));
        } finally {
            // Unlocks the chutes even on failure, as @BeforeEach also does before each test.
            jdbc.update("UPDATE CHUTE SET locked = 0 WHERE no IN ('001', '002')");
        }
    }

    @Test
    void aSuspendedTaskOnChute601IsResentWithTheVehicleOffset() {
        // Puts a task straight into state 99 on chute 601, the case taskRecovery resends.
        DeliverTaskEntity task = newTask("3", "10001");
        task.setState(99);
        task.setActualChuteNo("601");
        task.setVehicleNo("V0013");
        deliverTaskService.updateById(task);
        // chute 601 lies at X 7, Y 1; an odd vehicle number moves the target by -100 / -350, as on assignment
        deliverTaskService.taskRecovery(chute("601"));
        // -93.0 is 7 - 100 and -349.0 is 1 - 350, and the vehicle is 13, the number in V0013.
        command("type=70", "vehicle=13", "task=" + task.getId(), "x=-93.0", "y=-349.0");
    }

    private Map<String, Object> load(String postalCode, int vehicle, int state) {
        long id = newTask("3", postalCode).getId();
        // The vehicle is V00 plus the number, so 24 becomes V0024.
        post(SIM + "goods_loaded", "{\"workstationNo\":\"3\",\"taskId\":" + id + ",\"vehicleNo\":\"V00" + vehicle + "\",\"logicNo\":\"1\"}");
        // Waits for the state because the load is handled asynchronously.
        return taskInState(id, state);
    }

    private void mode(String workMode) {
        // The whole configuration is read and written back, so only the mode changes.
        SortConfigDto config = cache.get("sort_config", SortConfigDto.class);
        config.setWorkMode(workMode);
        cache.set("sort_config", config);
    }

    /** Induction at workstation 6 of a parcel whose photo "barcode#photoId.png" carries the given text. */
    private long inductWithPhoto(String text) throws Exception {
        // Random ids keep parcels from different runs apart.
        long applyId = newId();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 black PNG comes first and the text is appended after its data.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        png.write(text.getBytes(StandardCharsets.US_ASCII));
        // The directory named by photo_path is created if it is missing.
        Path dir = Files.createDirectories(Paths.get(cache.getString("photo_path")));
        // The name is barcode#photoId.png with barcode OC plus the apply id and photo id P plus
        // the apply id, matching what induct sends.
        Files.write(dir.resolve("OC" + applyId + "#P" + applyId + ".png"), png.toByteArray());
        // Weight 1500, then length 300, width 200 and height 150.
        induct(applyId, "6", "OC" + applyId, 1500, 300, 200, 150);
        // Returns the apply id, not the task id, once a task row for it exists.
        await("the task of " + applyId, () -> !tasksOfApply(applyId).isEmpty());
        return applyId;
    }
}
