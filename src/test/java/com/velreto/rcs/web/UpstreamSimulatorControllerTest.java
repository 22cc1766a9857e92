package com.velreto.rcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.system.config.dto.UpstreamUrlDto;
import com.velreto.rcs.domain.upstream.dto.res.ChuteStateDto;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * J49: the built-in upstream simulator answers the program's own startup calls (GET, no body).
 */
class UpstreamSimulatorControllerTest extends RcsTestBase {

    @LocalServerPort
    private int port;
    @Autowired
    private RequestUpstreamService requestUpstreamService;

    @Test
    void simulatorAnswersTheProgramsSyncConfigAndChuteSyncCalls() {
        Object configured = ReflectionTestUtils.getField(requestUpstreamService, "upstreamUrlDto");
        UpstreamUrlDto self = new UpstreamUrlDto();
        self.setSyncConfig("http://127.0.0.1:" + port + "/sort/sync_config");
        self.setChuteStateSync("http://127.0.0.1:" + port + "/sort/chute_sync");
        ReflectionTestUtils.setField(requestUpstreamService, "upstreamUrlDto", self);
        try {
            UpstreamResDto<SortConfigResDto> config = requestUpstreamService.getSortConfig();
            assertTrue(config.getSuccess());
            assertEquals("Tracked", config.getData().getWorkMode());
            assertEquals(10, config.getData().getMaxCycle());

            UpstreamResDto<List<ChuteStateDto>> chutes = requestUpstreamService.chuteStateSync();
            assertEquals(200, chutes.getCode());
            assertEquals(600, chutes.getData().size());
            assertEquals("unlock", chutes.getData().get(0).getStatus());
        } finally {
            ReflectionTestUtils.setField(requestUpstreamService, "upstreamUrlDto", configured);
        }
    }
}
