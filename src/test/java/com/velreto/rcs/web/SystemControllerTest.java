package com.velreto.rcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.framework.cache.SystemCacheService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J20: upstream pushes a sort configuration to POST /sort/sync_config; the max cycle reaches the carousel PLC (action 72).
 */
class SystemControllerTest extends RcsTestBase {

    @Autowired
    private SystemCacheService systemCacheService;

    @Test
    void syncConfigIsStoredMarksExceptionChutesAndSendsMaxCycleToTheCarousel() {
        await("the PLC link", PLC::registered);
        int before = PLC.commands().size();
        try {
            // the first push (no configuration cached yet) still marks the listed chutes; an unknown one is skipped
            systemCacheService.delete("sort_config");
            JsonNode res = push(7, List.of(
                    Map.of("chute", "601", "errorCode", "", "exceptionType", "devicePhysicalException"),
                    Map.of("chute", "999", "errorCode", "E1", "exceptionType", "businessException"),
                    Map.of("chute", "006", "errorCode", "E1", "exceptionType", "businessException")));
            assertTrue(res.get("success").asBoolean());
            assertEquals(7, systemCacheService.get("sort_config", SortConfigResDto.class).getMaxCycle());
            assertEquals(2, chute("006").getType());
            assertEquals(1, chute("601").getType());
            await("max cycle 7 sent", () -> PLC.commands().stream().skip(before)
                    .anyMatch(c -> c.startsWith("port=19001 type=72 vehicle=0 ws=100 task=7 ")));
        } finally {
            // back to what the upstream stand-in serves at startup
            push(10, List.of(Map.of("chute", "601", "errorCode", "", "exceptionType", "devicePhysicalException")));
        }
        assertEquals(0, chute("006").getType());
    }

    private JsonNode push(int maxCycle, List<Map<String, String>> exceptionChutes) {
        return rest.postForObject("/sort/sync_config", Map.of("requestId", "cfg-" + maxCycle, "maxCycle", maxCycle,
                "sortMode", "Tracked", "workMode", "Tracked", "projectId", 597, "exceptionChutes", exceptionChutes), JsonNode.class);
    }
}
