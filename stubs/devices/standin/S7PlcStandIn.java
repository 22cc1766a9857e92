// Stands for the carousel's Siemens S7 PLC (S7comm over ISO-on-TCP), the one equipment/s7/S7Engine reads through
// s7connector: iot-communication's S7PLCServer answering read-var and write-var on 127.0.0.1:<port> (default 102),
// with the data blocks the program reads (DB64, 70, 80, 94, 114, 115, 118, plus the server's own DB1).
// Values go in as lines "DB<n>.<byte>[.<bit>] <TYPE> <value>", TYPE one of BOOL, WORD, DWORD, REAL, BYTES (hex) and
// STRING<max> (written with its S7 header [max, length]); '#' starts a comment. At start it loads
// stubs/devices/standin/s7-data.txt (or the file given), and each line typed on stdin is applied the same way.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.S7PlcStandIn [-Dexec.args="102 stubs/devices/standin/s7-data.txt"]
package standin;

import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class S7PlcStandIn extends S7PLCServer {

    public static final Path DEFAULT_DATA = Paths.get("stubs/devices/standin/s7-data.txt");

    private static S7PlcStandIn shared;

    public S7PlcStandIn() {
        addDBArea(64, 70, 80, 94, 114, 115, 118);
    }

    /** One stand-in per JVM on the given port, loaded with the default data file. */
    public static synchronized S7PlcStandIn shared(int port) {
        if (shared == null) {
            try {
                shared = new S7PlcStandIn().load(DEFAULT_DATA);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            shared.start(port);
        }
        return shared;
    }

    /** Like S7PLCServer.start, but bound to 127.0.0.1 and with a thread for every client. */
    @Override
    public void start(int port) {
        stop();
        this.port = port;
        executorService = Executors.newCachedThreadPool();
        try {
            setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::waitForClients, "s7-plc-stand-in");
        t.setDaemon(true);
        t.start();
        System.out.println("S7 PLC stand-in on 127.0.0.1:" + port + ", areas " + getAvailableAreas());
    }

    public S7PlcStandIn load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            put(line);
        }
        return this;
    }

    /** Applies one value line, e.g. "DB80.22 WORD 1", "DB80.0 STRING20 E-Stop11", "DB115.309.0 BOOL true". */
    public void put(String line) {
        int hash = line.indexOf('#');
        String[] parts = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+", 3);
        if (parts[0].isEmpty()) {
            return;
        }
        String[] addr = parts[0].split("\\.");
        byte[] area = dataMap.get(addr[0].toUpperCase());
        if (area == null || parts.length < 2) {
            throw new IllegalArgumentException("bad line or unknown area: " + line);
        }
        int offset = Integer.parseInt(addr[1]);
        String type = parts[1].toUpperCase();
        String value = parts.length > 2 ? parts[2] : "";
        byte[] bytes;
        if (type.equals("BOOL")) {
            int bit = addr.length > 2 ? Integer.parseInt(addr[2]) : 0;
            area[offset] = (byte) (Boolean.parseBoolean(value) || value.equals("1")
                    ? area[offset] | (1 << bit) : area[offset] & ~(1 << bit));
            return;
        } else if (type.equals("WORD")) {
            bytes = ByteBuffer.allocate(2).putShort((short) Integer.parseInt(value)).array();
        } else if (type.equals("DWORD")) {
            bytes = ByteBuffer.allocate(4).putInt((int) Long.parseLong(value)).array();
        } else if (type.equals("REAL")) {
            bytes = ByteBuffer.allocate(4).putFloat(Float.parseFloat(value)).array();
        } else if (type.equals("BYTES")) {
            bytes = new byte[value.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
            }
        } else if (type.startsWith("STRING")) {
            int max = Integer.parseInt(type.substring(6));
            byte[] text = value.getBytes(StandardCharsets.US_ASCII);
            if (text.length > max) {
                throw new IllegalArgumentException("string longer than " + max + ": " + line);
            }
            bytes = new byte[max + 2];
            bytes[0] = (byte) max;
            bytes[1] = (byte) text.length;
            System.arraycopy(text, 0, bytes, 2, text.length);
        } else {
            throw new IllegalArgumentException("unknown type: " + line);
        }
        System.arraycopy(bytes, 0, area, offset, bytes.length);
    }

    public static void main(String[] args) throws Exception {
        S7PlcStandIn standIn = new S7PlcStandIn().load(args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA);
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 102);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            try {
                standIn.put(line);
            } catch (RuntimeException e) {
                System.out.println(e.getMessage() + "   e.g. DB80.22 WORD 1 | DB80.24 STRING20 20261217093000");
            }
        }
        Thread.currentThread().join();
    }
}
