/*
 * Uploads workstation photos to a configured HTTP endpoint some time after each AsyncPhotoUpload
 * event. The handler builds the local file path from the cached photo_path and schedules a task
 * ten seconds later. That task watermarks the image, posts it as a multipart form under a
 * generated name, and deletes the local file whether or not the upload worked. The generated names
 * draw on one counter shared by every call.
 */
package com.velreto.rcs.domain.dispatch.listener;

import cn.hutool.core.util.StrUtil;

import com.velreto.rcs.domain.event.async.AsyncPhotoUpload;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 照相上传 处理消息
 * </p>
 */
@Component
public class AsyncPhotoUploadListener {

    private static final Logger log = LoggerFactory.getLogger(AsyncPhotoUploadListener.class);

    /**
     * The counter is static, so the class shares one sequence. It is updated atomically, so
     * concurrent uploads get distinct values until the count wraps.
     */
    private final static AtomicInteger counter = new AtomicInteger(0);
    @Autowired
    private TaskScheduler taskScheduler;

    @Resource
    private SystemCacheService systemCacheService;

    /**
     * @param asyncPhotoUpload 照片上传
     */
    @EventListener
    @Async
    public void photoUpload(AsyncPhotoUpload asyncPhotoUpload) {
        // The cached directory and the photo id are joined with no separator added, so photo_path
        // must already end with one. For example, "/data/photo/" and id 7 give
        // "/data/photo/7.png".
        String filePath = systemCacheService.getString("photo_path");
        String fullPath = filePath + asyncPhotoUpload.getPhotoId() + ".png";
        // The upload is delayed ten seconds, and the server URL is read when the task runs, not
        // when the event arrives.
        taskScheduler.schedule(() -> {
            try {
                String serverUrl = systemCacheService.getString("photo_upload_url");
                String response = uploadImageToServer(fullPath, serverUrl, asyncPhotoUpload);
                log.info("上传响应: {}", response);
            } catch (Exception e) {
                log.error("上传图片异常", e);
            } finally {
                // The local file is deleted after every attempt, success or failure, so a failed
                // upload leaves no copy on disk.
                SystemUtils.deleteFile(fullPath);
            }
        }, Instant.now().plusSeconds(10));
    }

    private String generateFileName(String stationId, String barcode) {
        // 递增计数器，循环范围为 1 到 99999999
        int count = counter.updateAndGet(i -> (i >= 99999999) ? 1 : i + 1);
        String countStr = String.format("%08d", count); // 格式化为 8 位数字

        // 处理 barcode 为空的情况
        if (StrUtil.isBlank(barcode)) {
            barcode = "noread";
        }

        // 生成当前时间戳
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());

        // 拼接文件名
        return stationId + barcode + timestamp + countStr + ".png";
    }

    private String uploadImageToServer(String filePath, String serverUrl, AsyncPhotoUpload asyncPhotoUpload) throws IOException {
        // A new OkHttpClient is built for each upload.
        OkHttpClient client = new OkHttpClient();

        File file = new File(filePath);
        try {
            // If watermarking throws, the error is logged and the file without a watermark is
            // sent.
            file = SystemUtils.addTextWatermark(asyncPhotoUpload.getBarcode(), asyncPhotoUpload.getWeight(), asyncPhotoUpload.getLength(),
                    asyncPhotoUpload.getWidth(), asyncPhotoUpload.getHeight(), file);
        } catch (Exception e) {
            log.error("图片添加水印异常", e);
        }

        // 构建请求体
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("image/*"));
        // The name is built from the raw barcode, so a blank barcode appears as noread in the file
        // name. The barcode form field below is sent empty only when the barcode is null.
        String newFileName = generateFileName(asyncPhotoUpload.getWorkstationNo(), asyncPhotoUpload.getBarcode());
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uploadFile", newFileName, fileBody)
                .addFormDataPart("barcode", asyncPhotoUpload.getBarcode() != null ? asyncPhotoUpload.getBarcode() : "")
                .addFormDataPart("mainDev", asyncPhotoUpload.getWorkstationNo())
                .addFormDataPart("subDev", asyncPhotoUpload.getWorkstationNo())
                .addFormDataPart("generateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .addFormDataPart("taskId", "3d-" + asyncPhotoUpload.getTaskId().toString())
                .addFormDataPart("projectId", "597")
                .build();

        // 构建请求
        Request request = new Request.Builder()
                .url(serverUrl)
                .post(requestBody)
                .build();

        // 发送请求
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status becomes an IOException, which the scheduled task catches and logs.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            // The try-with-resources closes the response; a missing body yields an empty string.
            return response.body() != null ? response.body().string() : "";
        }
    }
}
