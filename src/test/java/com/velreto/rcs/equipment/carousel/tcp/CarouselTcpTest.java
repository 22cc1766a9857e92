/*
 * Tests the carousel PLC TCP link at the socket level. Raw sockets connect to port 19001 and
 * register with a command-1 frame. They then send command-3 frames and command-5 event batches,
 * and the server acknowledges each with a command-2 frame that echoes the frame's ack id. Decoded
 * events are published as application events, which a listener added once per JVM copies into
 * EVENTS for the tests to wait on. Commands sent out are observed as text lines through
 * PLC.commands() and confirmed through AsyncTransportTaskAssignConfirm events. Other tests cover
 * the silence timeout, split and joined frames, an oversize length field, and failures with no ack
 * or no registered client.
 */
package com.velreto.rcs.equipment.carousel.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.CarouselPlcStandIn.eventItem;
import static standin.CarouselPlcStandIn.frame;
import static standin.CarouselPlcStandIn.nextAckId;

import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.event.async.AsyncCarouselExceptionReport;
import com.velreto.rcs.domain.event.async.AsyncCarouselStateReport;
import com.velreto.rcs.domain.event.async.AsyncGoodsLoad;
import com.velreto.rcs.domain.event.async.AsyncGoodsUnload;
import com.velreto.rcs.domain.event.async.AsyncParcelInduction;
import com.velreto.rcs.domain.event.async.AsyncPassThrough;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssign;
import com.velreto.rcs.domain.event.async.AsyncTransportTaskAssignConfirm;
import com.velreto.rcs.domain.event.async.AsyncVehicleHeadInfo;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;

/**
 * The carousel PLC link through the TCP servers started from the seeded CAROUSEL_* rows (main server 19001,
 * feeder of workstation n on 19001+n): raw sockets play a PLC for the link and framing rules, the PLC stand-in
 * receives and acknowledges the commands.
 */
class CarouselTcpTest extends RcsTestBase {

    /**
     * Static so every test instance shares the events seen since the listener was added.
     * Copy-on-write because the event thread appends while tests stream over the list.
     */
    private static final List<Object> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * The application context outlives each test instance, so the listener must be added only
     * once. Without this flag, every event would be recorded once per test run so far.
     */
    private static boolean listening;

    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private EventDispatcher eventDispatcher;

    @BeforeEach
    void listen() {
        // Synchronised on EVENTS so the check and the registration happen as one step.
        synchronized (EVENTS) {
            if (!listening) {
                // Plain objects published as events arrive wrapped in PayloadApplicationEvent, so
                // only their payloads are kept.
                context.addApplicationListener((ApplicationListener<ApplicationEvent>) e -> {
                    if (e instanceof PayloadApplicationEvent) {
                        EVENTS.add(((PayloadApplicationEvent<?>) e).getPayload());
                    }
                });
                listening = true;
            }
        }
    }

    @Test
    void plcRegistersHeartbeatsAndIsDroppedWhenSilent() throws Exception {
        // Each test registers under its own equipment id, so their clients do not replace one
        // another in the server's map.
        try (Socket plc = registered(9)) {
            // Registration stores the client in server S01's map under the equipment id as a
            // string.
            assertTrue(TcpServerEngineManager.get("S01").clientMapGet().containsKey("9"));
            String beat = nextAckId();
            // A command-3 frame with an empty body is acknowledged with command 2 and the same ack
            // id.
            write(plc, frame(9, 3, beat, new byte[0]));
            assertEquals("9 2 " + beat, readHeader(plc));
            // Timed from the last acknowledged frame. The 4000 ms bound leaves one second of slack
            // against the 5 s named in the message.
            long silentSince = System.currentTimeMillis();
            assertClosed(plc);
            assertTrue(System.currentTimeMillis() - silentSince >= 4000, "dropped before reg.second (5 s) of silence");
        }
    }

    @Test
    void eachEventTypeReachesItsListenerWithTheDecodedFields() throws Exception {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        // Each line becomes one event item in a single batch frame. The leading number selects the
        // event, as the awaits below pair them: 90 induction, 20 load, 10 unload, 41 exception
        // report, 48 carousel state, 51 vehicle-head info.
        for (String line : new String[]{"90 ws=2 task=990777 weight=1500 barcode=300*200*150#ABC123#P1",
                "20 vehicle=912 ws=3 task=990123 logic=456", "10 vehicle=914 ws=3 task=990124",
                "41 vehicle=905 ws=1 task=990055 logic=66 camera=2 barcode=300*200*150#X41", "48 barcode=1,101", "51 barcode=X123.5"}) {
            items.write(eventItem(line));
        }
        try (Socket plc = registered(8)) {
            String id = nextAckId();
            write(plc, frame(8, 5, id, items.toByteArray()));
            assertEquals("8 2 " + id, readHeader(plc));
        }
        // EVENTS holds events from every test, so each lookup matches on a field unique to this
        // batch.
        AsyncParcelInduction induction = await(AsyncParcelInduction.class, e -> "ABC123".equals(e.getBarcode()));
        // The barcode field 300*200*150#ABC123#P1 is split into length 300, width 200, height 150,
        // barcode ABC123 and photo id P1. Weight 1500, workstation 2 and apply id 990777 come from
        // their own fields.
        assertEquals("2 990777 300 200 150 P1 1500", induction.getWorkstationNo() + " " + induction.getApplyId() + " " + induction.getLength()
                + " " + induction.getWidth() + " " + induction.getHeight() + " " + induction.getPhotoId() + " " + induction.getWeight());
        AsyncGoodsLoad load = await(AsyncGoodsLoad.class, e -> Long.valueOf(990123).equals(e.getTaskId()));
        // Vehicle 912 is decoded as "V0912".
        assertEquals("3 V0912 456", load.getWorkstationNo() + " " + load.getVehicleNo() + " " + load.getLogicNo());
        // the SCADA listener rewrites the vehicle number of this event in place (V0914 -> 914)
        assertTrue(await(AsyncGoodsUnload.class, e -> Long.valueOf(990124).equals(e.getTaskId())).getVehicleNo().matches("V0914|914"));
        AsyncCarouselExceptionReport error = await(AsyncCarouselExceptionReport.class, e -> Integer.valueOf(41).equals(e.getType()));
        assertEquals("V0905 1 990055 2 300*200*150#X41 66", error.getVehicleNo() + " " + error.getWorkstationNo() + " " + error.getTaskId()
                + " " + error.getCameraNo() + " " + error.getBarcode() + " " + error.getLogicNo());
        AsyncCarouselStateReport state = await(AsyncCarouselStateReport.class, e -> true);
        assertTrue(state.getSpeedQualified());
        // For "48 barcode=1,101", the 1 before the comma gives speed qualified true. The digits of
        // 101 give workstations 1, 2 and 3 true, false and true.
        assertEquals(Map.of("1", true, "2", false, "3", true), state.getWorkstationCameraQualified());
        // "51 barcode=X123.5" yields location 123.5 from the text after the leading X.
        assertEquals(123.5, await(AsyncVehicleHeadInfo.class, e -> true).getLocation());
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void anEventThatFailsInItsHandlingIsLogged(CapturedOutput output) throws Exception {
        try (Socket plc = registered(5)) {
            String id = nextAckId();
            // Text that is not a number after the X cannot become a location. The frame is still
            // acknowledged, and only the handling fails.
            write(plc, frame(5, 5, id, eventItem("51 barcode=Xnot-a-number")));
            assertEquals("5 2 " + id, readHeader(plc));
        }
        // Polls the captured console output until the handler's failure message appears.
        await("the failure in the log", () -> output.getOut().contains("木马通信 PLC消息处理失败"));
    }

    @Test
    void acknowledgedCommandsAreConfirmedAsDone() {
        await("the PLC link", PLC::registered);
        // A transport task for vehicle V0912 at workstation 3 with task 990070; its confirmation
        // lists that task id.
        eventDispatcher.publishAsync(AsyncTransportTaskAssign.builder().type(1).state(0).vehicleNo("V0912").workstationNo("3")
                .taskId(990070L).axisX(1.5f).axisY(2.5f).build());
        // The pass-through confirmation lists the applyId 99000091, not the taskId 990555.
        eventDispatcher.publishAsync(AsyncPassThrough.builder().workstationNo("1").taskId(990555L).applyId(99000091L).pass(0).build());
        // Joins the tasks of every successful confirmation and waits until both ids are among
        // them.
        await("the confirmations", () -> EVENTS.stream().filter(e -> e instanceof AsyncTransportTaskAssignConfirm)
                .map(e -> (AsyncTransportTaskAssignConfirm) e).filter(AsyncTransportTaskAssignConfirm::getResult)
                .flatMap(e -> e.getTasks().stream()).collect(Collectors.toSet())
                .containsAll(List.of(990070L, 99000091L)));
        // a DWord above 2^24 is sent exactly, not rounded through a float
        assertTrue(PLC.commands().stream().anyMatch(c -> c.startsWith("port=19002 type=91 vehicle=1 ws=1 task=99000091 ")));
    }

    @Test
    void aCommandNotAcknowledgedOrWithNoRegisteredPlcIsConfirmedAsFailed() {
        await("the PLC link", PLC::registered);
        // Turns acknowledgements off so the command is never answered. The finally block turns
        // them back on for the other tests.
        PLC.ack(false);
        try {
            eventDispatcher.publishAsync(AsyncPassThrough.builder().workstationNo("6").taskId(1L).applyId(990096L).pass(1).build());
            assertFalse(await(AsyncTransportTaskAssignConfirm.class, e -> e.getTasks().contains(990096L)).getResult());
            // Port 19007 is workstation 6's feeder (19001 + 6). By the time the failure is
            // confirmed, the command has gone out exactly six times.
            assertEquals(6, PLC.commands().stream().filter(c -> c.startsWith("port=19007 type=91 vehicle=6 ws=6 task=990096")).count());
        } finally {
            PLC.ack(true);
        }
        // S01#5 is the feeder server for workstation 5. Removing client "15" leaves it with no
        // registered PLC, and the client is put back in finally.
        Map<String, ClientEngine> clients = TcpServerEngineManager.get("S01#5").clientMapGet();
        ClientEngine feeder = clients.remove("15");
        try {
            eventDispatcher.publishAsync(AsyncPassThrough.builder().workstationNo("5").taskId(1L).applyId(990095L).pass(1).build());
            assertFalse(await(AsyncTransportTaskAssignConfirm.class, e -> e.getTasks().contains(990095L)).getResult());
        } finally {
            clients.put("15", feeder);
        }
    }

    @Test
    void aFrameSplitAcrossReadsAndTwoFramesInOneReadAreEachDecoded() throws Exception {
        try (Socket plc = registered(7)) {
            String split = nextAckId();
            byte[] beat = frame(7, 3, split, new byte[0]);
            // The first 10 bytes are sent alone, and the sleep makes the rest arrive in a later
            // read. The ack can only come once the whole frame is in.
            write(plc, Arrays.copyOf(beat, 10));
            Thread.sleep(300);
            write(plc, Arrays.copyOfRange(beat, 10, beat.length));
            assertEquals("7 2 " + split, readHeader(plc));

            String first = nextAckId();
            String second = nextAckId();
            ByteArrayOutputStream two = new ByteArrayOutputStream();
            two.write(frame(7, 3, first, new byte[0]));
            two.write(frame(7, 3, second, new byte[0]));
            write(plc, two.toByteArray());
            // Compared as a set because only both acks are required, not their order.
            assertEquals(Set.of("7 2 " + first, "7 2 " + second), Set.of(readHeader(plc), readHeader(plc)));
        }
    }

    @Test
    void aLengthOverTheFrameLimitDropsTheLinkAndThePlcRegistersAgain() throws Exception {
        try (Socket plc = registered(6)) {
            byte[] bad = frame(6, 3, nextAckId(), new byte[0]);
            // Bytes 2 and 3 follow the two delimiter bytes and form the length field. Setting both
            // to 0xFF gives 65535, which is over the frame limit.
            bad[2] = (byte) 0xFF;
            bad[3] = (byte) 0xFF;
            write(plc, bad);
            assertClosed(plc);
        }
        // After the drop, the same equipment id must be able to register again on a new socket.
        registered(6).close();
    }

    /** A raw PLC connection on the main server, registered under equipmentId plcNo. */
    private static Socket registered(int plcNo) throws IOException {
        // TCP_NODELAY sends each small frame at once. The 15 s read timeout turns a missing reply
        // into a failed read instead of a hang.
        Socket plc = new Socket(InetAddress.getLoopbackAddress(), 19001);
        plc.setTcpNoDelay(true);
        plc.setSoTimeout(15000);
        String id = nextAckId();
        write(plc, frame(plcNo, 1, id, new byte[0]));
        assertEquals(plcNo + " 2 " + id, readHeader(plc));
        return plc;
    }

    private static void write(Socket socket, byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    /** The next frame's header as "equipmentId command ackId". */
    private static String readHeader(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] delimiter = new byte[2];
        in.readFully(delimiter);
        assertEquals("@@", new String(delimiter, StandardCharsets.US_ASCII));
        // The length field is an unsigned big-endian short, which is how readUnsignedShort reads
        // it.
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        // body[0] is the equipment id, body[1] the command and body[3] the ack-id length, with the
        // ack id itself from index 4. An ack for PLC 9 reads as "9 2 " followed by the ack id.
        return body[0] + " " + body[1] + " " + new String(body, 4, body[3], StandardCharsets.US_ASCII);
    }

    private static void assertClosed(Socket socket) throws IOException {
        try {
            // read() returning -1 means the server closed the link in an orderly way.
            assertEquals(-1, socket.getInputStream().read());
        } catch (SocketException reset) {
            // closed with SO_LINGER 0
        }
    }

    private static <T> T await(Class<T> type, Predicate<T> match) {
        // Waits until a match exists, then returns the oldest match in arrival order.
        await("a " + type.getSimpleName(), () -> EVENTS.stream().anyMatch(e -> type.isInstance(e) && match.test(type.cast(e))));
        return EVENTS.stream().filter(e -> type.isInstance(e) && match.test(type.cast(e))).map(type::cast).findFirst().orElseThrow();
    }
}
