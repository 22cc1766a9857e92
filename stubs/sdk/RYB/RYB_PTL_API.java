/*
 * Stand-in for the tag controller vendor SDK (package RYB, pick-to-light API), written from the
 * program's calls (ElTagEngine, EltTagListener); it is not the vendor's code.
 * One TCP connection per controller IP. Each lamp call is written to it as one text line:
 *   "DspDigit5 <tag> <number> <mode> <color>"   and   "AisleLamp <tag> <color> <mode>".
 * Each line the controller sends ("<ip>-<label>:<x>-<code>") is handed to the added listeners as
 * a TagEvent.
 */
package RYB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class RYB_PTL_API {

    /** Added listeners; the same listener added again is held once. */
    private static final Set<TagListener> LISTENERS = new CopyOnWriteArraySet<>();

    /** Open connection per controller IP. */
    private static final Map<String, Socket> LINKS = new ConcurrentHashMap<>();

    public static void addTaglistListeners(TagListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Opens (or reopens) the connection to the controller at ip:port and starts reading its events.
     */
    public static boolean RYB_PTL_Connect(String ip, int port, int timeoutMs) {
        Socket old = LINKS.remove(ip);
        if (old != null) {
            close(old);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
        } catch (IOException e) {
            close(socket);
            return false;
        }
        LINKS.put(ip, socket);
        Thread reader = new Thread(() -> read(ip, socket), "RYB-PTL-" + ip + ":" + port);
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /** Shows a number on a tag's digit display in the given mode and colour. */
    public static boolean RYB_PTL_DspDigit5(String ip, String tagId, int number, int mode, int color) {
        return send(ip, "DspDigit5 " + tagId + " " + number + " " + mode + " " + color);
    }

    /** Sets one lamp (colour) of an aisle (tower) lamp tag; mode 0 switches it off. */
    public static boolean RYB_PTL_AisleLamp(String ip, String tagId, int color, int mode) {
        return send(ip, "AisleLamp " + tagId + " " + color + " " + mode);
    }

    private static boolean send(String ip, String line) {
        Socket socket = LINKS.get(ip);
        if (socket == null) {
            return false;
        }
        synchronized (socket) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                LINKS.remove(ip, socket);
                close(socket);
                return false;
            }
        }
    }

    private static void read(String ip, Socket socket) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                TagEvent event = new TagEvent(line.trim());
                for (TagListener listener : LISTENERS) {
                    listener.tagEvent(event);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            LINKS.remove(ip, socket);
            close(socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
