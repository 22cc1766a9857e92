package com.velreto.rcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.system.config.entity.SystemConfigEntity;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * J29: the settings list and edit; an edit takes effect in the running program.
 */
class SystemConfigControllerTest extends RcsTestBase {

    private static final String NO = "t_issue8";

    @Resource
    private SystemConfigService systemConfigService;

    @Test
    void pageInsertDuplicateAndUpdate() {
        JsonNode page = rest.getForObject("/rcs/api/v1/system_config/page?no=print_config", JsonNode.class);
        assertTrue(page.get("result").asBoolean(), page.toString());
        assertEquals(1, page.at("/data/total").asInt());
        assertEquals("print_config", page.at("/data/records/0/no").asText());

        try {
            assertTrue(commit("{\"no\":\"" + NO + "\",\"config\":\"{\\\"a\\\":\\\"1\\\"}\"}").get("result").asBoolean());
            assertEquals("{\"a\":\"1\"}", systemConfigService.getConfig(NO));

            JsonNode duplicate = commit("{\"no\":\"" + NO + "\",\"config\":\"{}\"}");
            assertFalse(duplicate.get("result").asBoolean());
            assertEquals(1, systemConfigService.count(byNo()));

            Long id = systemConfigService.getOne(byNo()).getId();
            assertTrue(commit("{\"id\":" + id + ",\"no\":\"" + NO + "\",\"config\":\"{\\\"a\\\":\\\"2\\\"}\"}")
                    .get("result").asBoolean());
            assertEquals("{\"a\":\"2\"}", systemConfigService.getConfig(NO));
            assertEquals("{\"a\":\"2\"}", systemConfigService.getById(id).getConfig());
        } finally {
            systemConfigService.remove(byNo());
        }
    }

    private QueryWrapper<SystemConfigEntity> byNo() {
        return new QueryWrapper<SystemConfigEntity>().eq("no", NO);
    }

    private JsonNode commit(String body) {
        return post("/rcs/api/v1/system_config/commit", body);
    }
}
