/*
 * Runs SystemTask's jobs by calling them directly: heartbeat, taskArchive, taskClean,
 * cleanOldPngFiles, forceCleanAllPng and elTagLogClean. It then checks cache keys, DELIVER_TASK
 * and history rows, communication tasks and files on disk. The heartbeat test uses its own
 * SystemTask, with the cache injected by reflection, against a local HttpServer whose answer code
 * wcsStatus sets. Rows are marked by barcode, or by data "issue8", and removed in finally.
 */
package com.velreto.rcs.domain.system.scheduled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.sun.net.httpserver.HttpServer;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;
import com.velreto.rcs.domain.deliver.task.enums.DeliverTaskStateEnum;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskHistoryService;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.framework.cache.SystemCacheService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * J40-J44: the scheduled house-keeping jobs, run through the SystemTask bean.
 */
class SystemTaskTest extends RcsTestBase {

    /**
     * Bound to the loopback address on port 0, so the system picks a free port; every request gets
     * the current wcsStatus and no body.
     */
    private static HttpServer wcs;
    /**
     * volatile, since the server's handler thread reads the value the test thread writes.
     */
    private static volatile int wcsStatus = 200;

    @Resource
    private SystemTask systemTask;
    @Resource
    private SystemCacheService systemCacheService;
    @Resource
    private DeliverTaskService deliverTaskService;
    @Resource
    private DeliverTaskHistoryService deliverTaskHistoryService;
    @Resource
    private CommunicationTaskService communicationTaskService;

    @BeforeAll
    static void startWcs() throws Exception {
        wcs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        wcs.createContext("/", ex -> {
            // A response length of -1 tells HttpExchange that no body follows.
            ex.sendResponseHeaders(wcsStatus, -1);
            ex.close();
        });
        wcs.start();
    }

    @AfterAll
    static void stopWcs() {
        wcs.stop(0);
    }

    private String wcsUrl() {
        return "http://127.0.0.1:" + wcs.getAddress().getPort() + "/heartbeat";
    }

    /**
     * One heartbeat per status, in the order given, each seeing the status set just before it.
     */
    private void beat(SystemTask task, int... statuses) {
        for (int status : statuses) {
            wcsStatus = status;
            task.heartbeat();
        }
    }

    @Test
    void onlyThreeInARowChangeWcsState() {
        // J40 on a SystemTask of its own (the program's cache and heartbeat_url key, a real HTTP probe),
        // so the bean's scheduled runs cannot interleave
        SystemTask probe = new SystemTask();
        ReflectionTestUtils.setField(probe, "systemCacheService", systemCacheService);
        String url = systemCacheService.getString("heartbeat_url");
        systemCacheService.setString("heartbeat_url", wcsUrl());
        systemCacheService.setString("wcs_state", "1");
        try {
            // Starting from "1": two 500s, a 200 that breaks the run, then two more 500s leave the
            // state at "1"; one more 500 makes three in a row and turns it to "0". The same holds
            // in reverse for the 200s.
            beat(probe, 500, 500, 200, 500, 500);
            assertEquals("1", systemCacheService.getString("wcs_state"));
            beat(probe, 500);
            assertEquals("0", systemCacheService.getString("wcs_state"));
            beat(probe, 200, 200, 500, 200, 200);
            assertEquals("0", systemCacheService.getString("wcs_state"));
            beat(probe, 200);
            assertEquals("1", systemCacheService.getString("wcs_state"));
        } finally {
            systemCacheService.setString("heartbeat_url", url);
            // wcs_state is restored to "1" whatever it held before the test.
            systemCacheService.setString("wcs_state", "1");
        }
    }

    @Test
    void archiveMovesFinishedAndStaleTasksOnly() {
        task("ARC-DONE", DeliverTaskStateEnum.PROCESS_COMPLETE.getCode(), null);
        // ARC-STALE is still in SCAN but 30 minutes old, measured in UTC; ARC-LIVE in TASK_ASSIGN
        // with no create time set must stay put.
        task("ARC-STALE", DeliverTaskStateEnum.SCAN.getCode(),
                LocalDateTime.now(ZoneOffset.UTC).minusMinutes(30));
        task("ARC-LIVE", DeliverTaskStateEnum.TASK_ASSIGN.getCode(), null);
        try {
            systemTask.taskArchive();
            assertEquals(0, deliverTaskService.count(barcodes("ARC-DONE", "ARC-STALE")));
            assertEquals(2, deliverTaskHistoryService.count(barcodes("ARC-DONE", "ARC-STALE")));
            assertEquals(1, deliverTaskService.count(barcodes("ARC-LIVE")));
            assertEquals(0, deliverTaskHistoryService.count(barcodes("ARC-LIVE")));
            // The archived row keeps its planned chute, 003.
            assertEquals("003", deliverTaskHistoryService.getOne(barcodes("ARC-DONE")).getPlanChuteNo());
        } finally {
            deliverTaskService.remove(barcodes("ARC-DONE", "ARC-STALE", "ARC-LIVE"));
            deliverTaskHistoryService.remove(barcodes("ARC-DONE", "ARC-STALE", "ARC-LIVE"));
        }
    }

    @Test
    void cleanPurgesCommunicationTasksAndHistoryOlderThanThreeMonths() {
        // Three months and a day back, just past the three-month limit.
        Timestamp old = Timestamp.valueOf(LocalDateTime.now().minusMonths(3).minusDays(1));
        CommunicationTaskEntity oldTask = communication(old);
        CommunicationTaskEntity newTask = communication(null);
        history("CLN-OLD", old);
        history("CLN-NEW", null);
        try {
            systemTask.taskClean();
            assertNull(communicationTaskService.getById(oldTask.getId()));
            assertNotNull(communicationTaskService.getById(newTask.getId()));
            assertEquals(0, deliverTaskHistoryService.count(barcodes("CLN-OLD")));
            assertEquals(1, deliverTaskHistoryService.count(barcodes("CLN-NEW")));
        } finally {
            communicationTaskService.removeByIds(List.of(oldTask.getId(), newTask.getId()));
            deliverTaskHistoryService.remove(barcodes("CLN-OLD", "CLN-NEW"));
        }
    }

    @Test
    void photoCleanUpAndLogWipe() throws Exception {
        // The fixed directories the file jobs are checked against here.
        Path photos = Files.createDirectories(Paths.get("/export/photo"));
        // The old png is 11 minutes old and the new one is fresh; the 11-minute-old txt shows that
        // only png files are touched.
        Path oldPng = touch(photos.resolve("issue8-old.png"), 11);
        Path newPng = touch(photos.resolve("issue8-new.png"), 0);
        Path oldTxt = touch(photos.resolve("issue8-old.txt"), 11);
        Path logs = Files.createDirectories(Paths.get("/apps/rcs/log"));
        Path logFile = touch(logs.resolve("issue8.log"), 0);
        Path logDir = Files.createDirectories(logs.resolve("issue8-dir"));
        try {
            systemTask.cleanOldPngFiles();
            assertFalse(Files.exists(oldPng));
            assertTrue(Files.exists(newPng));
            assertTrue(Files.exists(oldTxt));

            // The forced clean removes the fresh png as well, and still leaves the txt.
            systemTask.forceCleanAllPng();
            assertFalse(Files.exists(newPng));
            assertTrue(Files.exists(oldTxt));

            // The log wipe deletes files but leaves subdirectories in place.
            systemTask.elTagLogClean();
            assertFalse(Files.exists(logFile));
            assertTrue(Files.exists(logDir));
        } finally {
            // Only the files the jobs are expected to leave behind are removed here.
            Files.deleteIfExists(oldTxt);
            Files.deleteIfExists(logDir);
        }
    }

    private static Path touch(Path file, int minutesAgo) throws Exception {
        Files.writeString(file, "x");
        // The 60L makes the multiplication long before it is passed to minusSeconds.
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minusSeconds(minutesAgo * 60L)));
        return file;
    }

    private void task(String barcode, int state, LocalDateTime createTime) {
        DeliverTaskEntity task = new DeliverTaskEntity();
        task.setBarcode(barcode);
        task.setState(state);
        task.setPlanChuteNo("003");
        task.setWorkstationNo("2");
        // The create time is set only when given, so the other rows keep whatever the save
        // assigns.
        if (createTime != null) {
            task.setCreateTime(Timestamp.valueOf(createTime));
        }
        deliverTaskService.save(task);
    }

    private void history(String barcode, Timestamp createTime) {
        DeliverTaskHistoryEntity history = new DeliverTaskHistoryEntity();
        history.setBarcode(barcode);
        history.setCreateTime(createTime);
        deliverTaskHistoryService.save(history);
    }

    private CommunicationTaskEntity communication(Timestamp createTime) {
        CommunicationTaskEntity task = new CommunicationTaskEntity();
        task.setData("issue8");
        task.setCreateTime(createTime);
        communicationTaskService.save(task);
        return task;
    }

    private static <T> QueryWrapper<T> barcodes(String... barcodes) {
        // The cast passes the barcodes array itself as the list of IN values.
        return new QueryWrapper<T>().in("barcode", (Object[]) barcodes);
    }
}
