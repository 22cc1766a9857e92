/*
 * Checks the upstream integration against the running application. It verifies that start-up left
 * logged fetches for business types 1 and 4 in state 80 and cached a sort config. It checks that a
 * chute-state report hands the upstream's acceptance or refusal back to the caller and logs it. It
 * also checks that a simulator endpoint triggers a business-type-10 report, and that the built-in
 * simulator serves config and chute data. The tests share the database and cache with the rest of
 * the suite, so each query is narrowed by create time, request id or id to rows this test caused.
 */
package com.velreto.rcs.domain.upstream.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.upstream.dto.req.ChuteStateReqDto;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.framework.cache.SystemCacheService;

import java.lang.management.ManagementFactory;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J04 / J06 startup fetches, the upstream's success and failure answers, J47 the equipment state report, and
 * J49 the built-in upstream simulator.
 */
class RequestUpstreamServiceImplTest extends RcsTestBase {

    @Autowired
    private RequestUpstreamService requestUpstreamService;
    @Autowired
    private CommunicationTaskService communicationTaskService;
    @Autowired
    private SystemCacheService systemCacheService;

    @Test
    void startupFetchedSortConfigAndChuteStatesFromUpstream() {
        // The JVM start time bounds the query to rows written during this run's start-up, so rows
        // left by earlier runs do not count. Subtracting one second still admits rows stamped just
        // before the reported start time.
        Timestamp jvmStart = new Timestamp(ManagementFactory.getRuntimeMXBean().getStartTime() - 1000);
        // Each business type gets its own assertion and message, so a missing fetch of either one
        // is reported by name.
        for (int businessType : new int[]{1, 4}) {
            assertTrue(communicationTaskService.count(new QueryWrapper<CommunicationTaskEntity>().lambda()
                    .eq(CommunicationTaskEntity::getBusinessType, businessType)
                    .eq(CommunicationTaskEntity::getState, 80)
                    .ge(CommunicationTaskEntity::getCreateTime, jvmStart)) > 0, "business type " + businessType);
        }
        // The work mode is the one the simulator's sync_config answers with, as the last test
        // asserts, which shows the fetched answer was stored in the cache.
        assertEquals("Tracked", systemCacheService.get("sort_config", SortConfigResDto.class).getWorkMode());
    }

    @Test
    void upstreamSuccessAndRefusalReachTheCallerAndAreLogged() {
        // Chute "001" is expected to be accepted with code 200. Chute "999" is expected to be
        // refused with an error message that names it.
        UpstreamResDto<Boolean> ok = requestUpstreamService.chuteStateReport(chuteState("001"));
        assertTrue(ok.getSuccess());
        assertEquals(200, ok.getCode());
        ChuteStateReqDto unknown = chuteState("999");
        // A refusal comes back as a normal response with success false, not as an exception.
        UpstreamResDto<Boolean> refused = requestUpstreamService.chuteStateReport(unknown);
        assertFalse(refused.getSuccess());
        assertTrue(refused.getErrMsg().contains("999"));
        // The request id is unique per call, so this finds only the row for the refused report;
        // getOne expects at most one match.
        CommunicationTaskEntity logged = communicationTaskService.getOne(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .eq(CommunicationTaskEntity::getRequestId, unknown.getRequestId()));
        // A refusal is still logged in state 80, the same state the start-up fetches are checked
        // for, under business type 5.
        assertEquals(80, logged.getState());
        assertEquals(5, logged.getBusinessType());
    }

    @Test
    void equipmentStateChangeIsReportedUpstream() {
        // Takes the highest existing id, or 0 on an empty table, so the later count sees only rows
        // written after the simulator call.
        long lastId = communicationTaskService.list().stream().mapToLong(CommunicationTaskEntity::getId).max().orElse(0);
        // The trailing 7 in the path is expected to come back as "status":7 in the reported data.
        assertTrue(rest.getForObject("/rcs/api/v1/simulator/equipment_state_change/7", JsonNode.class).get("result").asBoolean());
        // Polls until exactly one matching row newer than lastId exists; a second report for the
        // same change would fail the check.
        await("the state report", () -> communicationTaskService.count(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .gt(CommunicationTaskEntity::getId, lastId)
                .eq(CommunicationTaskEntity::getBusinessType, 10)
                .eq(CommunicationTaskEntity::getState, 80)
                .like(CommunicationTaskEntity::getData, "\"status\":7")) == 1);
    }

    /** The simulator's GETs carry no body, as the program's own start-up calls do. */
    @Test
    void builtInSimulatorAnswersSyncConfigAndChuteSync() {
        JsonNode config = rest.getForObject("/sort/sync_config", JsonNode.class);
        assertTrue(config.get("success").asBoolean());
        assertEquals("Tracked", config.at("/data/workMode").asText());
        assertEquals(10, config.at("/data/maxCycle").asInt());

        // The request id travels as a query parameter because the GET has no body.
        JsonNode chutes = rest.getForObject("/sort/chute_sync?requestId=x", JsonNode.class);
        assertEquals(200, chutes.get("code").asInt());
        // The simulator answers with 600 chutes; only the first is checked for the unlock status.
        assertEquals(600, chutes.get("data").size());
        assertEquals("unlock", chutes.at("/data/0/status").asText());
    }

    private static ChuteStateReqDto chuteState(String chuteCode) {
        ChuteStateReqDto dto = new ChuteStateReqDto();
        // System.nanoTime gives each call a distinct request id, which the log lookup by request
        // id depends on.
        dto.setRequestId("cs-" + System.nanoTime());
        dto.setChuteCode(chuteCode);
        dto.setStatus(1);
        dto.setChannel("PLC");
        return dto;
    }
}
