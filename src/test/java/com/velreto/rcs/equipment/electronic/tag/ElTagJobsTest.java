package com.velreto.rcs.equipment.electronic.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Issue 6: tag events from the controller stand-in (J05, J15-J19) and the simulator, through the RYB SDK
 * replacement and the program's wiring. Seed: controller "1" on 127.0.0.1:19100, chute c has A tag 2c-1 and
 * B tag 2c, tower lamps 9001 (group 1: chutes 1-3) and 9002 (group 2: chutes 4-6); colours in el_tag_color.
 */
class ElTagJobsTest extends RcsTestBase {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private EventDispatcher eventDispatcher;

    @Test
    void startUpConnectsAndLightsEveryChuteAndTowerLamp() {
        for (int c = 1; c <= 6; c++) {
            awaitLamp(0, "DspDigit5 " + tag(2 * c - 1) + " 1 .*");
            awaitLamp(0, "DspDigit5 " + tag(2 * c) + " 1 .*");
        }
        awaitLamp(0, "AisleLamp 9001 [567] [12]");
        awaitLamp(0, "AisleLamp 9002 [567] [12]");
    }

    @Test
    void lockButtonTogglesTheLockMovesTasksReportsAndLights() {
        resetChute(3);
        resetChute(4);
        jdbc.update("DELETE FROM DELIVER_TASK WHERE barcode='TAG-TEST'");
        long moving = task(20, "003", "003,004");
        long waiting = task(99, "003", "003");
        long comm = lastCommunicationId();

        int from = mark();
        TAGS.send("0005", "12");
        await(() -> chute(3, "locked") == 1, "chute 3 locked");
        awaitLamp(from, "DspDigit5 0005 1 0 1");
        await(() -> upstreamCalls(comm, 5, "003") == 1, "lock reported upstream");
        await(() -> "004".equals(jdbc.queryForObject("SELECT actual_chute_no FROM DELIVER_TASK WHERE id=?", String.class, moving)),
                "task moved to the next planned chute");

        from = mark();
        TAGS.send("0005", "12");
        await(() -> chute(3, "locked") == 0, "chute 3 unlocked");
        awaitLamp(from, "DspDigit5 0005 1 0 2");
        awaitLamp(from, "DspDigit5 0006 1 0 4");
        await(() -> taskState(waiting) == 20 || taskState(waiting) == 21, "suspended task resent");
        await(() -> upstreamCalls(comm, 5, "003") == 2, "unlock reported upstream");
    }

    @Test
    void packageButtonAsksUpstreamAndTogglesPacked() {
        resetChute(4);
        long comm = lastCommunicationId();
        int from = mark();
        TAGS.send("0008", "12");
        await(() -> chute(4, "packed") == 1, "chute 4 packed");
        await(() -> upstreamCalls(comm, 6, "004") == 1, "parcel set asked upstream");
        awaitLamp(from, "DspDigit5 0008 1 1 3");

        from = mark();
        TAGS.send("0008", "12");
        await(() -> chute(4, "packed") == 0, "chute 4 bound again");
        awaitLamp(from, "DspDigit5 0008 1 0 4");
    }

    @Test
    void longPressOnTagOneRelightsAllTags() {
        int from = mark();
        TAGS.send("0001", "fa");
        for (int c = 1; c <= 6; c++) {
            awaitLamp(from, "DspDigit5 " + tag(2 * c - 1) + " 1 .*");
        }
        awaitLamp(from, "AisleLamp 9001 [567] [12]");
        awaitLamp(from, "AisleLamp 9002 [567] [12]");
    }

    /** J18: the even (B) tag 0004 is chute 2's slide sensor; unlock is refused while the chute is full. */
    @Test
    void slideSensorLocksChuteAndAlarmsGroupUntilCleared() {
        resetChute(2);
        long comm = lastCommunicationId();
        int from = mark();
        TAGS.send("0004", "a1");
        await(() -> chute(2, "chute_full") == 1 && chute(2, "locked") == 1, "chute 2 full and locked");
        await(() -> groupAlarm("1") == 1, "group 1 alarmed");
        awaitLamp(from, "AisleLamp 9001 6 1");
        awaitLamp(from, "DspDigit5 0003 1 0 1");
        await(() -> upstreamCalls(comm, 5, "002") == 1, "lock reported upstream");

        from = mark();
        TAGS.send("0003", "12");
        awaitLamp(from, "DspDigit5 0003 .*");
        assertEquals(1, chute(2, "locked"), "unlock refused while the chute is full");

        from = mark();
        TAGS.send("0004", "a2");
        await(() -> chute(2, "chute_full") == 0 && groupAlarm("1") == 0, "chute 2 cleared, group 1 normal");
        awaitLamp(from, "AisleLamp 9001 7 1");
        assertEquals(1, chute(2, "locked"), "the chute stays locked after the sensor clears");
    }

    /** J19: the odd (A) tag 0009 is chute 5's container-full sensor. */
    @Test
    void containerSensorLocksChuteAndAlarmsGroupUntilCleared() {
        resetChute(5);
        int from = mark();
        TAGS.send("0009", "a1");
        await(() -> chute(5, "container_full") == 1 && chute(5, "locked") == 1, "chute 5 container full and locked");
        await(() -> groupAlarm("2") == 1, "group 2 alarmed");
        awaitLamp(from, "AisleLamp 9002 6 1");
        awaitLamp(from, "DspDigit5 0009 1 0 1");
        assertEquals(0, chute(5, "chute_full"), "an odd tag is not the slide sensor");

        from = mark();
        TAGS.send("0009", "a2");
        await(() -> chute(5, "container_full") == 0 && groupAlarm("2") == 0, "chute 5 cleared, group 2 normal");
        awaitLamp(from, "AisleLamp 9002 7 1");
    }

    @Test
    void simulatorPublishesTheSameTagEvents() {
        resetChute(6);
        simulate(6, 2);
        await(() -> chute(6, "container_full") == 1 && chute(6, "locked") == 1, "type 2: container full");
        simulate(6, 3);
        await(() -> chute(6, "container_full") == 0, "type 3: container cleared");
        simulate(6, 1);
        await(() -> chute(6, "locked") == 0, "type 1: lock toggled");
        simulate(6, 4);
        await(() -> chute(6, "packed") == 1, "type 4: packed toggled");
        simulate(6, 7);
    }

    /** Tower lamp: emergency stop before alarm before a full chute before normal; the other lamps go off first. */
    @Test
    void towerLampColourOrder() {
        for (int c = 4; c <= 6; c++) {
            resetChute(c);
        }
        int from = mark();
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(true).alarm(true).build());
        awaitLamp(from, "AisleLamp 9002 5 2");
        int start = from;
        assertEquals(List.of("AisleLamp 9002 5 0", "AisleLamp 9002 6 0", "AisleLamp 9002 7 0", "AisleLamp 9002 5 2"),
                TAGS.received().subList(start, mark()).stream().filter(l -> l.startsWith("AisleLamp 9002")).limit(4).collect(Collectors.toList()));

        from = mark();
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(false).alarm(true).build());
        awaitLamp(from, "AisleLamp 9002 6 1");

        jdbc.update("UPDATE CHUTE SET chute_full=1 WHERE id=4");
        from = mark();
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(false).alarm(false).build());
        awaitLamp(from, "AisleLamp 9002 6 1");
        assertEquals(1, groupAlarm("2"));

        resetChute(4);
        from = mark();
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(false).alarm(false).build());
        awaitLamp(from, "AisleLamp 9002 7 1");
        assertEquals(0, groupAlarm("2"));
    }

    private void simulate(long chuteId, int type) {
        assertTrue(rest.getForEntity("/rcs/api/v1/simulator/eltag_simulate/" + chuteId + "/" + type + "/0", String.class)
                .getStatusCode().is2xxSuccessful(), "simulator type " + type);
    }

    private static String tag(int n) {
        return String.format("%04d", n);
    }

    private static int mark() {
        return TAGS.received().size();
    }

    /** Waits for a lamp command line matching the pattern among those received since from. */
    private static void awaitLamp(int from, String pattern) {
        await(() -> TAGS.received().subList(from, mark()).stream().anyMatch(l -> l.matches(pattern)), "lamp command " + pattern);
    }

    private static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void resetChute(long id) {
        jdbc.update("UPDATE CHUTE SET locked=0, packed=0, chute_full=0, container_full=0 WHERE id=?", id);
    }

    private int chute(long id, String column) {
        return jdbc.queryForObject("SELECT " + column + " FROM CHUTE WHERE id=?", Integer.class, id);
    }

    private int groupAlarm(String no) {
        return jdbc.queryForObject("SELECT alarm FROM CHUTE_GROUP WHERE no=?", Integer.class, no);
    }

    private int taskState(long id) {
        return jdbc.queryForObject("SELECT state FROM DELIVER_TASK WHERE id=?", Integer.class, id);
    }

    private long task(int state, String actualChute, String planChutes) {
        jdbc.update("INSERT INTO DELIVER_TASK (state, actual_chute_no, plan_chute_no, workstation_no, vehicle_no, barcode) "
                + "VALUES (?, ?, ?, '1', 'V0007', 'TAG-TEST')", state, actualChute, planChutes);
        return jdbc.queryForObject("SELECT MAX(id) FROM DELIVER_TASK", Long.class);
    }

    private long lastCommunicationId() {
        Long id = jdbc.queryForObject("SELECT MAX(id) FROM COMMUNICATION_TASK", Long.class);
        return id == null ? 0 : id;
    }

    private int upstreamCalls(long after, int businessType, String chuteNo) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM COMMUNICATION_TASK WHERE id>? AND business_type=? AND data LIKE ?",
                Integer.class, after, businessType, "%\"" + chuteNo + "\"%");
    }
}
