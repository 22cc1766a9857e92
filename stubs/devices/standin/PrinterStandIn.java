// Stands for a ZPL label printer on its raw TCP port (9100): it listens on 127.0.0.1, reads what each
// connection sends and keeps every label (^XA ... ^XZ) it receives in a file of its own.
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.PrinterStandIn [-Dexec.args="9100 target/labels"]
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterStandIn {

    private final Path dir;
    private final AtomicInteger count = new AtomicInteger();
    private ServerSocket server;

    public PrinterStandIn(Path dir) {
        this.dir = dir;
    }

    /** Starts listening on 127.0.0.1:port; each label goes to dir/label-N.zpl. */
    public PrinterStandIn start(int port) throws IOException {
        Files.createDirectories(dir);
        try (var files = Files.list(dir)) {
            count.set((int) files.count()); // a restart adds to the labels already kept
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "printer-stand-in");
        t.setDaemon(true);
        t.start();
        System.out.println("printer stand-in on 127.0.0.1:" + port + ", labels in " + dir.toAbsolutePath());
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The folder the labels are written to. */
    public Path dir() {
        return dir;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                String data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                int from = data.indexOf("^XA");
                while (from >= 0) {
                    int end = data.indexOf("^XZ", from);
                    if (end < 0) {
                        break;
                    }
                    Path file = dir.resolve("label-" + count.incrementAndGet() + ".zpl");
                    Files.writeString(file, data.substring(from, end + 3));
                    System.out.println("label received: " + file);
                    from = data.indexOf("^XA", end);
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("printer stand-in: " + e.getMessage());
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Path dir = Paths.get(args.length > 1 ? args[1] : "target/labels");
        new PrinterStandIn(dir).start(port);
        Thread.currentThread().join();
    }
}
