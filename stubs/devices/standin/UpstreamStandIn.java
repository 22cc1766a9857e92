package standin;

/*
 * Stand-in for the upstream warehouse system (WCS) that the program calls over HTTP: every address of the
 * upstream_api row that the program calls (syncConfig, chuteStateSync, destRequest, sortReport, chuteStatus,
 * parcelSet, ocrMaster, ocrSlave, equipmentStatusReport) and the photo_upload_url and heartbeat_url of the
 * system_config row. Its answers come from the request and from upstream-data.json beside this file
 * (sort configuration, chutes with their lock state, postal code -> chute codes, addresses for OCR).
 * Every request is logged and kept (received()). Listens on 127.0.0.1 (port 18080 unless given).
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.UpstreamStandIn
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpstreamStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String DATA_FILE = "stubs/devices/standin/upstream-data.json";
    private static final Pattern UPLOAD_FILE = Pattern.compile("name=\"uploadFile\"; filename=\"([^\"]*)\"");
    /** One server per port in this JVM, so start() is safe to call again. */
    private static final Map<Integer, HttpServer> RUNNING = new ConcurrentHashMap<>();

    private final int port;
    private final JsonNode data;
    /** "METHOD uri body" of every request, in order */
    private final List<String> received = new CopyOnWriteArrayList<>();

    public UpstreamStandIn(int port) {
        this.port = port;
        try {
            this.data = JSON.readTree(new File(DATA_FILE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void start() {
        synchronized (RUNNING) {
            if (RUNNING.containsKey(port)) {
                return;
            }
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", this::handle);
                server.setExecutor(Executors.newFixedThreadPool(4));
                server.start();
                RUNNING.put(port, server);
                log("listening on 127.0.0.1:" + port);
            } catch (BindException e) {
                log("port " + port + " is taken: another upstream stand-in is assumed to serve it");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void stop() {
        synchronized (RUNNING) {
            HttpServer server = RUNNING.remove(port);
            if (server != null) {
                server.stop(0);
                ((ExecutorService) server.getExecutor()).shutdown();
                log("stopped on port " + port);
            }
        }
    }

    public List<String> received() {
        return received;
    }

    public static void main(String[] args) throws InterruptedException {
        new UpstreamStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
        received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + text);
        int status = 200;
        JsonNode answer;
        try {
            answer = switch (path) {
                case "/sync_config" -> syncConfig(query(ex, "requestId"));
                case "/chute_state_sync" -> chuteStateSync();
                case "/dest_request" -> destRequest(JSON.readTree(body));
                case "/sort_report" -> sortReport(JSON.readTree(body));
                case "/chute_status", "/parcel_set" -> knownChute(JSON.readTree(body).path("chuteCode").asText());
                case "/ocr/master", "/ocr/slave" -> ocr(JSON.readTree(body));
                case "/equipment_status_report" -> equipmentStatusReport(JSON.readTree(body));
                case "/heartbeat" -> reply(true, "", true);
                case "/photo/upload" -> photoUpload(new String(body, StandardCharsets.ISO_8859_1));
                default -> {
                    status = 404;
                    yield reply(false, "unknown address " + path, null);
                }
            };
        } catch (IOException | RuntimeException e) {
            status = 400;
            answer = reply(false, "bad request: " + e.getMessage(), null);
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonNode syncConfig(String requestId) {
        ObjectNode config = data.get("sortConfig").deepCopy();
        config.put("requestId", requestId);
        return reply(true, "", config);
    }

    /** Each chute of the data file with its consolidation and lock state. */
    private JsonNode chuteStateSync() {
        ArrayNode states = JSON.createArrayNode();
        for (JsonNode chute : data.get("chutes")) {
            states.addObject()
                    .put("chuteCode", chute.get("chuteCode").asText())
                    .put("hasConsolidation", chute.get("hasConsolidation").asBoolean())
                    .put("status", chute.get("locked").asBoolean() ? "lock" : "unlock");
        }
        return reply(true, "", states);
    }

    /** The chute codes the table gives for the parcel's postal code (the manual one first); none for an unknown code. */
    private JsonNode destRequest(JsonNode req) {
        String postcode = req.path("manualPostcode").asText("");
        if (postcode.isBlank()) {
            postcode = req.path("postcode").asText("");
        }
        JsonNode chuteCodes = data.get("postcodeChutes").path(postcode);
        ObjectNode res = JSON.createObjectNode().put("barcode", req.path("barcode").asText(null));
        res.set("chuteCodes", chuteCodes.isArray() ? chuteCodes : JSON.createArrayNode());
        return reply(true, "", res);
    }

    private JsonNode sortReport(JsonNode req) {
        boolean ok = !req.path("taskId").asText("").isBlank() && !req.path("sortResult").asText("").isBlank();
        return ok ? reply(true, "", true) : reply(false, "taskId and sortResult are required", false);
    }

    private JsonNode knownChute(String chuteCode) {
        for (JsonNode chute : data.get("chutes")) {
            if (chute.get("chuteCode").asText().equals(chuteCode)) {
                return reply(true, "", true);
            }
        }
        return reply(false, "unknown chute " + chuteCode, false);
    }

    /** Reads the address whose tracking number the photo carries (e.g. in a PNG text chunk); code "1" when none. */
    private JsonNode ocr(JsonNode req) {
        String image = new String(Base64.getDecoder().decode(req.path(0).path("image").path("encodeData").asText("")),
                StandardCharsets.ISO_8859_1);
        ObjectNode res = JSON.createObjectNode();
        ArrayNode output = res.put("code", "1").putArray("output");
        for (JsonNode address : data.get("addresses")) {
            if (image.contains(address.get("trackingNumber").asText())) {
                res.put("code", "0");
                output.addObject().putObject("result").putObject("content").set("structuredInformation", address);
                break;
            }
        }
        return res;
    }

    private JsonNode equipmentStatusReport(JsonNode req) {
        return req.path("status").isInt() ? reply(true, "", true) : reply(false, "status is required", false);
    }

    private JsonNode photoUpload(String multipart) {
        Matcher m = UPLOAD_FILE.matcher(multipart);
        return m.find() ? reply(true, "", m.group(1)) : reply(false, "uploadFile is required", null);
    }

    private static ObjectNode reply(boolean success, String errMsg, Object data) {
        ObjectNode res = JSON.createObjectNode().put("success", success).put("code", success ? 200 : 400).put("errMsg", errMsg);
        res.set("data", JSON.valueToTree(data));
        return res;
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void log(String line) {
        System.out.println(LocalTime.now() + " [upstream stand-in] " + line);
    }
}
