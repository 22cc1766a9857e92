// Stands for an electronic-tag (pick-to-light) controller, as reached through the RYB SDK stand-in in
// stubs/sdk: it listens on 127.0.0.1:<port> (default 19100), prints each lamp command line the program
// sends ("DspDigit5 <tag> <number> <mode> <color>", "AisleLamp <tag> <color> <mode>"), and sends the
// button and sensor events it is told to send. Each stdin line "<label> <code>" is sent as
// "127.0.0.1-<label>:1-<code>" (codes: 10..77 short press, fa long press, a1/a2 sensor blocked/cleared,
// 85..88 controller and tag states); a line holding ':' is sent as typed.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.TagControllerStandIn [-Dexec.args="19100"]
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagControllerStandIn {

    private static TagControllerStandIn shared;

    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** The one stand-in of this JVM on that port, started on first use (for test bases and tests alike). */
    public static synchronized TagControllerStandIn shared(int port) throws IOException {
        if (shared == null) {
            shared = new TagControllerStandIn().start(port);
        }
        return shared;
    }

    public TagControllerStandIn start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "tag-controller-stand-in");
        t.setDaemon(true);
        t.start();
        System.out.println("tag controller stand-in on 127.0.0.1:" + port);
        return this;
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    /** Every lamp command line received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    /** Sends one tag event, e.g. send("0001", "12") for a short press on tag 0001. */
    public void send(String label, String code) {
        sendLine("127.0.0.1-" + label + ":1-" + code);
    }

    /** Sends one raw event line to every connected program. */
    public void sendLine(String line) {
        System.out.println("event > " + line);
        for (Socket s : clients) {
            try {
                OutputStream out = s.getOutputStream();
                synchronized (s) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                clients.remove(s);
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                System.out.println("program connected from " + s.getRemoteSocketAddress());
                Thread r = new Thread(() -> readLoop(s), "tag-controller-stand-in-client");
                r.setDaemon(true);
                r.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("lamp < " + line);
                received.add(line);
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            clients.remove(s);
        }
    }

    public static void main(String[] args) throws Exception {
        TagControllerStandIn standIn = new TagControllerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 19100);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            line = line.trim();
            String[] parts = line.split("\\s+");
            if (line.contains(":")) {
                standIn.sendLine(line);
            } else if (parts.length == 2) {
                standIn.send(parts[0], parts[1]);
            } else if (!line.isEmpty()) {
                System.out.println("type: <label> <code>   e.g. 0001 12 | 0002 12 | 0001 fa | 0004 a1 | 0003 a2");
            }
        }
        Thread.currentThread().join();
    }
}
