/*
 * Checks electronic-tag and tower-lamp handling end to end. Codes sent with TAGS.send reach the
 * program, which updates CHUTE, CHUTE_GROUP and DELIVER_TASK rows and logs upstream calls in
 * COMMUNICATION_TASK. The program answers with lamp command lines that the tests read from
 * TAGS.received(). Each test notes the received count with mark() first and matches only later
 * lines, and it resets the chutes it touches, because the database and the line log are shared
 * across the suite. Two tests call components directly to reach cases a button press cannot.
 */
package com.velreto.rcs.equipment.electronic.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.chute.ChuteComponentInitializer;
import com.velreto.rcs.domain.chute.holder.ChuteLockHolder;
import com.velreto.rcs.domain.dispatch.listener.AsyncCarouselEventListener;
import com.velreto.rcs.domain.event.async.AsyncChuteLockUnlock;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

/**
 * Issue 6: tag events from the controller stand-in (J05, J15-J19) and the simulator, through the RYB SDK
 * replacement and the program's wiring. Seed: controller "1" on 127.0.0.1:19100, chute c has A tag 2c-1 and
 * B tag 2c, tower lamps 9001 (group 1: chutes 1-3) and 9002 (group 2: chutes 4-6); colours in el_tag_color.
 */
class ElTagJobsTest extends RcsTestBase {

    @Autowired
    private EventDispatcher eventDispatcher;
    @Autowired
    private ChuteComponentInitializer chuteInitializer;
    @Autowired
    private AsyncCarouselEventListener carouselListener;

    /** The chute initializer, as run at start-up, lights every chute tag and tower lamp. */
    @Test
    void startUpLightsEveryChuteAndTowerLamp() {
        // Notes the line count before the initializer runs, so lines from start-up or other tests
        // cannot satisfy the waits.
        int from = mark();
        assertTrue(chuteInitializer.initialization());
        for (int c = 1; c <= 6; c++) {
            // For chute c, the two tags are 2c-1 and 2c, so chute 1 lights 0001 and 0002. Only the
            // leading "1" after the tag is fixed.
            awaitLamp(from, "DspDigit5 " + tag(2 * c - 1) + " 1 .*");
            awaitLamp(from, "DspDigit5 " + tag(2 * c) + " 1 .*");
        }
        // Any of the lamp codes 5, 6 or 7 with 1 or 2 is accepted, since the group state at that
        // moment decides which one is lit.
        awaitLamp(from, "AisleLamp 9001 [567] [12]");
        awaitLamp(from, "AisleLamp 9002 [567] [12]");
    }

    @Test
    void lockButtonTogglesTheLockMovesTasksReportsAndLights() {
        // Chutes 3 and 4 and earlier TAG-TEST tasks are cleared so the counts and moves below
        // start from a known state.
        resetChute(3);
        resetChute(4);
        jdbc.update("DELETE FROM DELIVER_TASK WHERE barcode='TAG-TEST'");
        // A state-20 task at chute 003 with plan "003,004" should move on lock. A state-99 task
        // planned only for 003 should be resent on unlock.
        long moving = task(20, "003", "003,004");
        long waiting = task(99, "003", "003");
        // Upstream calls are counted only above this id.
        long comm = lastCommunicationId();

        int from = mark();
        // Tag 0005 is chute 3's A tag (2 × 3 - 1). Code "12" is the button press, and a second
        // press toggles the lock back.
        TAGS.send("0005", "12");
        await("chute 3 locked", () -> chute(3, "locked") == 1);
        // A locked chute shows "1 0 1" on its A tag.
        awaitLamp(from, "DspDigit5 0005 1 0 1");
        // Lock and unlock are logged under business type 5 with "003" in the data.
        await("lock reported upstream", () -> upstreamCalls(comm, 5, "003") == 1);
        // The moving task goes from chute 003 to the next chute in its plan, 004.
        await("task moved to the next planned chute",
                () -> "004".equals(jdbc.queryForObject("SELECT actual_chute_no FROM DELIVER_TASK WHERE id=?", String.class, moving)));

        from = mark();
        TAGS.send("0005", "12");
        await("chute 3 unlocked", () -> chute(3, "locked") == 0);
        // On unlock, the A tag shows "1 0 2" and the B tag 0006 shows "1 0 4".
        awaitLamp(from, "DspDigit5 0005 1 0 2");
        awaitLamp(from, "DspDigit5 0006 1 0 4");
        // The resent task may already have advanced from 20 to 21 by the time it is read, so
        // either state passes.
        await("suspended task resent", () -> taskState(waiting) == 20 || taskState(waiting) == 21);
        // The count runs from the same mark, so the unlock makes it 2.
        await("unlock reported upstream", () -> upstreamCalls(comm, 5, "003") == 2);
    }

    @Test
    void packageButtonAsksUpstreamAndTogglesPacked() {
        resetChute(4);
        long comm = lastCommunicationId();
        int from = mark();
        // Tag 0008 is chute 4's B tag. A press packs the chute and logs a business-type-6 call
        // with "004".
        TAGS.send("0008", "12");
        await("chute 4 packed", () -> chute(4, "packed") == 1);
        await("parcel set asked upstream", () -> upstreamCalls(comm, 6, "004") == 1);
        // A packed chute shows "1 1 3", and after the second press "1 0 4".
        awaitLamp(from, "DspDigit5 0008 1 1 3");

        from = mark();
        TAGS.send("0008", "12");
        await("chute 4 bound again", () -> chute(4, "packed") == 0);
        awaitLamp(from, "DspDigit5 0008 1 0 4");
    }

    @Test
    void longPressOnTagOneRelightsAllTags() {
        int from = mark();
        // Code "fa" on tag 0001 relights every A tag and both tower lamps, the same lines as at
        // start-up.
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
        // Code "a1" sets the sensor and "a2" clears it.
        TAGS.send("0004", "a1");
        await("chute 2 full and locked", () -> chute(2, "chute_full") == 1 && chute(2, "locked") == 1);
        await("group 1 alarmed", () -> groupAlarm("1") == 1);
        // The group alarm shows as lamp code 6 with 1 on tower lamp 9001.
        awaitLamp(from, "AisleLamp 9001 6 1");
        awaitLamp(from, "DspDigit5 0003 1 0 1");
        await("lock reported upstream", () -> upstreamCalls(comm, 5, "002") == 1);

        from = mark();
        TAGS.send("0003", "12");
        // Any new line for tag 0003 shows the press was handled before the lock flag is checked.
        awaitLamp(from, "DspDigit5 0003 .*");
        assertEquals(1, chute(2, "locked"), "unlock refused while the chute is full");

        from = mark();
        TAGS.send("0004", "a2");
        await("chute 2 cleared, group 1 normal", () -> chute(2, "chute_full") == 0 && groupAlarm("1") == 0);
        awaitLamp(from, "AisleLamp 9001 7 1");
        // Clearing the sensor ends the alarm, and lamp 9001 returns to 7 1, but it does not unlock
        // the chute.
        assertEquals(1, chute(2, "locked"), "the chute stays locked after the sensor clears");
    }

    /** J19: the odd (A) tag 0009 is chute 5's container-full sensor. */
    @Test
    void containerSensorLocksChuteAndAlarmsGroupUntilCleared() {
        resetChute(5);
        int from = mark();
        TAGS.send("0009", "a1");
        await("chute 5 container full and locked", () -> chute(5, "container_full") == 1 && chute(5, "locked") == 1);
        await("group 2 alarmed", () -> groupAlarm("2") == 1);
        awaitLamp(from, "AisleLamp 9002 6 1");
        awaitLamp(from, "DspDigit5 0009 1 0 1");
        // An odd (A) tag sets container_full only, never chute_full.
        assertEquals(0, chute(5, "chute_full"), "an odd tag is not the slide sensor");

        from = mark();
        TAGS.send("0009", "a2");
        await("chute 5 cleared, group 2 normal", () -> chute(5, "container_full") == 0 && groupAlarm("2") == 0);
        awaitLamp(from, "AisleLamp 9002 7 1");
    }

    @Test
    void simulatorPublishesTheTagEvent() {
        resetChute(6);
        // The path asks for chute 6 and tag event type 2, which locks it as container full.
        assertTrue(rest.getForEntity("/rcs/api/v1/simulator/eltag_simulate/6/2/0", String.class).getStatusCode().is2xxSuccessful());
        await("type 2: container full", () -> chute(6, "container_full") == 1 && chute(6, "locked") == 1);
        // Resets chute 6 again so later tests find it unlocked.
        resetChute(6);
    }

    /** A button on a chute whose row is gone since start-up still frees its write lock, so later presses are not blocked. */
    @Test
    void aButtonOnAChuteWithNoRowReleasesItsLock() throws Exception {
        // Registers a lock for an id with no CHUTE row.
        ChuteLockHolder.putChuteLock(99999L, new ReentrantReadWriteLock());
        // Calls the method on the target behind the Spring proxy, so it runs on this thread and
        // the lock can be checked right after it returns.
        AsyncCarouselEventListener listener = AopTestUtils.getTargetObject(carouselListener);
        try {
            listener.chuteLockUnLock(AsyncChuteLockUnlock.builder().chuteId(99999L).build());
        } catch (NullPointerException noRow) {
            // the state broadcast has no chute to show
        }
        // The write lock must be released even when the handler ends in an exception.
        assertFalse(ChuteLockHolder.getChuteLock(99999L).isWriteLocked());
    }

    /** A controller code for a label in no chute map is still handled: a disconnect drops the state for a redial. */
    @Test
    void aDisconnectForAnUnmappedLabelIsRecorded() {
        // Both chute maps are empty, so label 0099 maps to no chute.
        ElTagController controller = new ElTagController();
        controller.setIp("127.0.0.1");
        controller.setActionAChuteMap(Map.of());
        controller.setActionBChuteMap(Map.of());
        controller.setState(ElTagEngineStateEnum.CONNECTED.getState());
        // Code "85" for the unmapped label moves the controller from CONNECTED back to NOT_START.
        new ElTagEngine(controller, null, null, eventDispatcher).process("127.0.0.1", "0099", "85");
        assertEquals(ElTagEngineStateEnum.NOT_START.getState(), controller.getState());
    }

    /** Tower lamp: emergency stop before alarm before a full chute before normal; the other lamps go off first. */
    @Test
    void towerLampColourOrder() {
        // Chutes 4 to 6 form group 2 and are cleared, so no full chute affects the first states.
        for (int c = 4; c <= 6; c++) {
            resetChute(c);
        }
        int from = mark();
        // With emergency stop and alarm both set, the emergency lamp wins.
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(true).alarm(true).build());
        awaitLamp(from, "AisleLamp 9002 5 2");
        // A copy of from, because the lambda below needs an effectively final value.
        int start = from;
        // The first four group-2 lamp lines after the mark must switch codes 5, 6 and 7 off (0)
        // before 5 is lit with 2.
        assertEquals(List.of("AisleLamp 9002 5 0", "AisleLamp 9002 6 0", "AisleLamp 9002 7 0", "AisleLamp 9002 5 2"),
                TAGS.received().stream().skip(start).filter(l -> l.startsWith("AisleLamp 9002")).limit(4).collect(Collectors.toList()));

        from = mark();
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(false).alarm(true).build());
        // Without the emergency stop, the alarm shows as 6 1.
        awaitLamp(from, "AisleLamp 9002 6 1");

        // With chute 4 full and no alarm flag, the group still shows 6 1 and its alarm column
        // becomes 1.
        jdbc.update("UPDATE CHUTE SET chute_full=1 WHERE id=4");
        from = mark();
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(false).alarm(false).build());
        awaitLamp(from, "AisleLamp 9002 6 1");
        assertEquals(1, groupAlarm("2"));

        resetChute(4);
        from = mark();
        eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo("2").emergencyStop(false).alarm(false).build());
        // With nothing set, the lamp is normal (7 1) and the group alarm column returns to 0.
        awaitLamp(from, "AisleLamp 9002 7 1");
        assertEquals(0, groupAlarm("2"));
    }

    private static String tag(int n) {
        // Pads to four digits, for example 5 becomes "0005", matching the tag numbers in the lamp
        // lines.
        return String.format("%04d", n);
    }

    private static int mark() {
        return TAGS.received().size();
    }

    /** Waits for a lamp command line matching the pattern among those received since from. */
    private static void awaitLamp(int from, String pattern) {
        // Only lines received after from are searched.
        await("lamp command " + pattern, () -> TAGS.received().stream().skip(from).anyMatch(l -> l.matches(pattern)));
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
        // MAX(id) is null on an empty table, so 0 stands for "no rows yet".
        return id == null ? 0 : id;
    }

    private int upstreamCalls(long after, int businessType, String chuteNo) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM COMMUNICATION_TASK WHERE id>? AND business_type=? AND data LIKE ?",
                Integer.class, after, businessType, "%\"" + chuteNo + "\"%");
    }
}
