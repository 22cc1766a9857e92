/*
 * Runs Spring-scheduled background jobs that delete log files and PNG photos from fixed
 * directories, move delivery tasks into a history table, purge old communication and history rows,
 * poll S7 data for emergency-stop buttons, cameras and scales, and probe an HTTP heartbeat. The S7
 * jobs turn readings into websocket pushes and synchronous chute-group events. Their last seen
 * values are kept in instance fields, so a change is detected by comparing with the previous run.
 * The heartbeat job counts consecutive results across runs and writes the link state into the
 * system cache under "wcs_state".
 */
package com.velreto.rcs.domain.system.scheduled;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;
import com.velreto.rcs.domain.chute.mapper.ChuteGroupMapper;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;
import com.velreto.rcs.domain.deliver.task.enums.DeliverTaskStateEnum;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskHistoryService;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.domain.event.async.SyncChuteGroupStateChange;
import com.velreto.rcs.domain.scada.s7.entity.Camera;
import com.velreto.rcs.domain.scada.s7.entity.EmergencyStateInfo;
import com.velreto.rcs.domain.scada.s7.entity.ScaleInfo;
import com.velreto.rcs.domain.workstation.dto.WorkstationStatePush;
import com.velreto.rcs.equipment.s7.S7Engine;
import com.velreto.rcs.framework.cache.SystemCacheService;
import com.velreto.rcs.framework.entity.AbstractEntity;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 系统任务
 *
 */
@Component
public class SystemTask {

    private static final Logger log = LoggerFactory.getLogger(SystemTask.class);

    @Resource
    private SystemCacheService systemCacheService;

    @Resource
    private DeliverTaskService deliverTaskService;

    @Resource
    private DeliverTaskHistoryService deliverTaskHistoryService;

    @Resource
    private CommunicationTaskService communicationTaskService;

    @Resource
    private S7Engine s7Engine;

    @Resource
    private EventDispatcher eventDispatcher;

    /**
     * Result of the previous emergency poll. emergencyStopLoop compares against it so chute-group
     * events are published only on a transition, not on every 2-second poll.
     */
    private Boolean emergencyStop = false; // 是否急停标记

    @Resource
    private ChuteGroupMapper chuteGroupMapper;

    /**
     * Loaded lazily from the cache key "heartbeat_url". Once non-blank it is never reloaded, so a
     * later change to the cached value is not picked up.
     */
    private String heartbeatUrl;

    /**
     * Consecutive-result counters: each failure resets successCount and each success resets
     * failCount.
     */
    private int failCount = 0;
    private int successCount = 0;
    /**
     * Starts true, so "wcs_state" is first written only after three consecutive failures; nothing
     * is written at startup.
     */
    private boolean connected = true;

    /**
     * Last state per button number. A button's first reading is only recorded; pushes happen on
     * later changes.
     */
    private Map<String, Integer> emergencyStopStateMap = new HashMap<>();

    /**
     * Runs daily at 01:00 (second, minute, hour fields). Every regular file in the directory is
     * deleted regardless of age; subdirectories and their contents are left alone.
     */
    @Scheduled(cron = "0 0 1 * * ?")
    public void elTagLogClean() {

        String EL_TAG_LOG_PATH = "/apps/rcs/log";
        File dir = new File(EL_TAG_LOG_PATH);
        if (!dir.exists() || !dir.isDirectory()) {
            log.warn("目标目录不存在或不是目录: {}", EL_TAG_LOG_PATH);
            return;
        }

        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read, which is distinct from an
        // empty array.
        if (files == null) {
            log.warn("无法读取目录内容: {}", EL_TAG_LOG_PATH);
            return;
        }

        int deleted = 0;
        for (File file : files) {
            // 只处理普通文件（跳过子目录）
            if (file.isFile()) {
                if (file.delete()) {
                    deleted++;
                } else {
                    log.warn("无法删除文件: {}", file.getAbsolutePath());
                }
            }
        }
        log.info("清理完成，共删除 {} 个文件", deleted);
    
    }

    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap.
     */
    @Scheduled(fixedDelay = 10 * 60 * 1000L) // 每10分钟执行一次
    public void cleanOldPngFiles() {
        File folder = new File("/export/photo/");
        if (!folder.exists() || !folder.isDirectory()) {
            log.warn("目录不存在或不是文件夹: {}", folder.getAbsolutePath());
            return;
        }

        Instant now = Instant.now();
        int deletedCount = 0;

        // 仅过滤 .png 文件
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null) return;

        for (File file : files) {
            try {
                Path path = Paths.get(file.getAbsolutePath());
                BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                Instant fileTime = attrs.lastModifiedTime().toInstant();

                // MINUTES.between counts whole minutes only, so "> 10" means at least 11 full
                // minutes. A file modified 10 min 59 s ago yields 10 and is kept until a later
                // run.
                if (ChronoUnit.MINUTES.between(fileTime, now) > 10) {
                    Files.deleteIfExists(path);
                    deletedCount++;
                    log.info("已删除过期图片: {}（存在 {} 分钟）",
                            file.getName(), ChronoUnit.MINUTES.between(fileTime, now));
                }
            } catch (Exception e) {
                // A failure on one file is logged and the loop moves on to the rest.
                log.warn("删除失败: {}", file.getAbsolutePath(), e);
            }
        }

        log.info("旧图片清理完成，共删除 {} 个文件", deletedCount);
    }

    //任务归档(已完成或创建超过25分钟的任务移入历史表)
    @Scheduled(fixedRate = 20 * 60 * 1000L) // 20分钟
    @Transactional(rollbackFor = Exception.class)
    public void taskArchive() {
        log.info("任务归档开始");
        // The cutoff is the current UTC time minus 25 minutes. At 10:30 UTC, tasks created before
        // 10:05 qualify.
        LocalDateTime timeThreshold = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(25);
        // The filter is state = PROCESS_COMPLETE OR createTime < cutoff, so any task older than 25
        // minutes is archived whatever its state.
        List<DeliverTaskEntity> deliverTaskEntities = deliverTaskService.list(
                new LambdaQueryWrapper<DeliverTaskEntity>()
                        .nested(w -> w.eq(DeliverTaskEntity::getState, DeliverTaskStateEnum.PROCESS_COMPLETE.getCode()))
                        .or(w -> w.lt(AbstractEntity::getCreateTime, timeThreshold))
        );
        if (deliverTaskEntities.isEmpty()) {
            log.info("无可归档任务");
            return;
        }
        // Properties are copied by matching names. History rows are saved before the live rows are
        // removed, both inside the method's transaction, so an exception in either step rolls back
        // both.
        List<DeliverTaskHistoryEntity> deliverTaskHistoryEntities = BeanUtil.copyToList(deliverTaskEntities, DeliverTaskHistoryEntity.class);
        deliverTaskHistoryService.saveBatch(deliverTaskHistoryEntities);
        deliverTaskService.removeBatchByIds(deliverTaskEntities.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        log.info("任务归档完成，共归档 {} 条数据", deliverTaskEntities.size());
    }

    /**
     * Also runs daily at 01:00 and deletes every PNG regardless of age. The bash glob "*.png" is
     * case-sensitive, unlike the lowercased filter in cleanOldPngFiles, so a file named "A.PNG" is
     * removed only by the 10-minute job.
     */
    @Scheduled(cron = "0 0 1 * * ?")
    public void forceCleanAllPng() {
        String folderPath = "/export/photo/";
        try {
            Process process = new ProcessBuilder("bash", "-c", "rm -rf " + folderPath + "*.png")
                    .redirectErrorStream(true)
                    .start();

            // waitFor blocks until bash exits. With no matching file, rm -f receives the
            // unexpanded pattern, ignores it and still exits 0.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                log.info("兜底清理完成：已强制删除 {} 目录下所有 .png 文件", folderPath);
            } else {
                log.warn("兜底清理命令执行失败，退出码：{}", exitCode);
            }
        } catch (Exception e) {
            log.error("执行兜底图片清理任务异常", e);
        }
    }


    /**
     * 通信任务及历史任务清理（三个月前）
     */
    @Scheduled(cron = "0 0 1 * * ?")
    public void taskClean() {
        // Uses the default zone rather than UTC. minusMonths clamps to the last valid day when the
        // target month is shorter.
        LocalDateTime threshold = LocalDateTime.now().minusMonths(3);

        // The two deletes run without a shared transaction, so if the second fails, the first
        // stays applied.
        communicationTaskService.remove(
                new QueryWrapper<CommunicationTaskEntity>()
                        .lambda()
                        .lt(AbstractEntity::getCreateTime, threshold)
        );
        deliverTaskHistoryService.remove(
                new QueryWrapper<DeliverTaskHistoryEntity>()
                        .lambda()
                        .lt(AbstractEntity::getCreateTime, threshold)
        );
    }


    /**
     * 急停
     */
    @Scheduled(fixedRate = 2 * 1000L)
    public void emergencyStopLoop() {
        List<EmergencyStateInfo> emergencyStopInfoList = s7Engine.readList(EmergencyStateInfo.class, 80, 0, 46, 20);
        // All chute groups are loaded on every poll, because either transition below publishes one
        // event per group.
        List<ChuteGroupEntity> chuteGroupEntities = chuteGroupMapper.selectList(new QueryWrapper<ChuteGroupEntity>());
        boolean emergency = false;

        // 对比急停按钮状态变化并推送
        for (EmergencyStateInfo emergencyStateInfo : emergencyStopInfoList) {
            // Button numbers are compared as boxed Integers with equals. Only a differing state
            // triggers a "SCADA" push, and the map is then updated so the same change is not
            // pushed twice.
            Integer state = emergencyStopStateMap.get(emergencyStateInfo.getButtonNo());
            if (null == state) {
                emergencyStopStateMap.put(emergencyStateInfo.getButtonNo(), emergencyStateInfo.getState());
            } else {
                if (!state.equals(emergencyStateInfo.getState())) {
                    WsManager.send(
                            WebsocketMessage
                                    .builder()
                                    .type("EMERGENCY_STOP_STATE_CHANGE")
                                    .workstationNo("SCADA")
                                    .payload(emergencyStateInfo)
                                    .build()
                    );
                    emergencyStopStateMap.put(emergencyStateInfo.getButtonNo(), emergencyStateInfo.getState());
                }
            }
        }

        for (EmergencyStateInfo emergencyStateInfo : emergencyStopInfoList) {
            // A single button in state 1 puts the whole line into emergency; the first match ends
            // the scan.
            if (emergencyStateInfo.getState() == 1) {
                emergency = true;
                break;
            }
        }

        // Entering emergency publishes emergencyStop=true to every group. Leaving it publishes
        // false together with each group's stored alarm. For example, readings [0,1,0] after a
        // clear poll trigger the true events; a later all-zero poll triggers the false events.
        if (emergency) {
            if (!emergencyStop) {
                for (ChuteGroupEntity chuteGroupEntity : chuteGroupEntities) {
                    eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo(chuteGroupEntity.getNo())
                            .emergencyStop(true).build());
                }
            }
        } else {
            if (emergencyStop) {
                for (ChuteGroupEntity chuteGroupEntity : chuteGroupEntities) {
                    eventDispatcher.publishSync(SyncChuteGroupStateChange.builder().chuteGroupNo(chuteGroupEntity.getNo()).alarm(chuteGroupEntity.getAlarm()).emergencyStop(false).build());
                }
            }
        }
        // The flag is updated only after publishing. If a publish throws, the flag keeps its old
        // value and the same transition is retried on the next poll.
        emergencyStop = emergency;
    }

    /**
     * 相机及秤状态
     */
    @Scheduled(fixedRate = 5 * 1000L)
    public void cameraAndScaleStateLoop() {
        List<Camera> cameraInfoList = s7Engine.readList(Camera.class, 64, 0, 50, 16);
        List<ScaleInfo> scaleStateList = s7Engine.readList(ScaleInfo.class, 118, 0, 2, 6);

        List<WorkstationStatePush> workstationStatePushList = new ArrayList<>();
        // The loop assumes exactly six workstations, so the scale list must hold at least six
        // entries or get throws. Index i becomes workstation number i+1, giving "1" to "6".
        for (int i = 0; i < 6; i++) {
            ScaleInfo scaleInfo = scaleStateList.get(i);
            WorkstationStatePush workstationStatePush = new WorkstationStatePush();
            workstationStatePush.setWorkstationNo(String.valueOf(i + 1));
            workstationStatePush.setScale(scaleInfo.getState());
            workstationStatePushList.add(workstationStatePush);
        }
        // Type 1 sets the barcode camera state and type 2 sets the volume camera state; other
        // types are ignored. bcrNo is 1-based and must be 1 to 6. For example, type 2 with bcrNo 3
        // updates workstation "3".
        for (Camera camera : cameraInfoList) {
            if (camera.getType() == 1) {
                workstationStatePushList.get(camera.getBcrNo() - 1).setBarcodeCameraState(camera.getBcrMode());
            }
            if (camera.getType() == 2) {
                workstationStatePushList.get(camera.getBcrNo() - 1).setVolumeCameraState(camera.getBcrMode());
            }
        }
        // One message per workstation is sent every 5 seconds, whether or not anything changed.
        for (WorkstationStatePush workstationStatePush : workstationStatePushList) {
            WsManager.send(
                    WebsocketMessage
                            .builder()
                            .workstationNo(workstationStatePush.getWorkstationNo())
                            .type("WORKSTATION_STATE_PUSH")
                            .payload(workstationStatePush)
                            .result(true)
                            .build()
            );
        }
    }

    /**
     * 心跳检测
     */
    @Scheduled(fixedRate = 5 * 1000)
    public void heartbeat() {
        String url = getHeartbeatUrl();
        // A blank URL skips the check without counting a failure.
        if (StrUtil.isBlank(url)) {
            log.warn("心跳地址未配置，跳过检测");
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // A new client is built on each run, with 3-second connect and read timeouts that bound
        // how long one probe can block.
        OkHttpClient httpClient = getOkHttpClient();

        // Try-with-resources closes the response. A non-2xx status counts as a failure, just like
        // an IOException.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                handleSuccess();
            } else {
                handleFailure();
            }
        } catch (IOException e) {
            log.error("心跳检测失败: {}", e.getMessage());
            handleFailure();
        }
    }

    private OkHttpClient getOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(3, TimeUnit.SECONDS);
        builder.readTimeout(3, TimeUnit.SECONDS);

        return builder.build();
    }

    private void handleFailure() {
        failCount++;
        successCount = 0;

        log.warn("心跳失败 {} 次", failCount);
        // The connected flag makes the cache write happen once per outage. With connected true,
        // the third failure in a row writes "0"; later failures only log.
        if (failCount >= 3 && connected) {
            connected = false;
            systemCacheService.setString("wcs_state", "0");
            log.error("WCS断开连接");
        }
    }

    private void handleSuccess() {
        successCount++;
        failCount = 0;

        // Recovery needs three consecutive successes. A success, success, failure sequence resets
        // successCount to 0, so the next success starts again from 1.
        if (successCount >= 3 && !connected) {
            connected = true;
            systemCacheService.setString("wcs_state", "1");
        }
    }

    /**
     * The cache is queried on every run until it returns a non-blank value.
     */
    private String getHeartbeatUrl() {
        if (StrUtil.isBlank(heartbeatUrl)) {
            heartbeatUrl = systemCacheService.getString("heartbeat_url");
        }
        return heartbeatUrl;
    }

}
