/*
 * Checks photo upload end to end: a local HttpServer records each request body, photo_upload_url
 * in the cache points at it, and a PNG is written under photo_path before an AsyncPhotoUpload
 * event is published. The test expects a multipart post within 20 seconds naming the barcode and
 * 3d- with the task id, not containing the original PNG bytes, and then waits for the file to be
 * deleted. The cached URL is put back and the server stopped in finally.
 */
package com.velreto.rcs.domain.dispatch.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velreto.rcs.domain.dispatch.SortingTestSupport;
import com.velreto.rcs.domain.event.async.AsyncPhotoUpload;
import com.velreto.rcs.framework.message.EventDispatcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J45: the parcel photo is watermarked and posted to photo_upload_url (a capturing server here), then deleted.
 */
class AsyncPhotoUploadListenerTest extends SortingTestSupport {

    @Autowired
    private EventDispatcher eventDispatcher;

    @Test
    void photoIsWatermarkedPostedAndDeleted() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // ISO-8859-1 maps each byte to one char, so binary multipart content can be searched
            // as a string, including for the original PNG bytes.
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // -1 sends an empty response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // The previous URL is kept so finally can restore it.
        String url = cache.getString("photo_upload_url");
        cache.setString("photo_upload_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        try {
            long id = newId();
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // The file name is the event's photoId plus .png.
            Path photo = Files.createDirectories(Paths.get(cache.getString("photo_path"))).resolve("PU" + id + "#P1.png");
            Files.write(photo, png.toByteArray());
            eventDispatcher.publishAsync(AsyncPhotoUpload.builder().photoId("PU" + id + "#P1").workstationNo("2").barcode("PU" + id)
                    .length(30).width(20).height(10).weight("1500").taskId(id).build());

            // Waits up to 20 s for the first post; null means none came.
            String body = posts.poll(20, TimeUnit.SECONDS);
            assertNotNull(body, "nothing was posted");
            assertTrue(body.contains("name=\"uploadFile\"") && body.contains("3d-" + id) && body.contains("PU" + id), body);
            // Finding the untouched PNG bytes in the body would mean no watermark was drawn.
            assertFalse(body.contains(png.toString(StandardCharsets.ISO_8859_1)), "the photo was posted without watermark");
            await("the photo to be deleted", () -> !Files.exists(photo));
        } finally {
            cache.setString("photo_upload_url", url);
            server.stop(0);
        }
    }
}
