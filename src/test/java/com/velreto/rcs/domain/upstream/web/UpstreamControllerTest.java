/*
 * Drives the endpoints the upstream system calls over HTTP and checks their effects on chute rows,
 * on the communication-task log and on the commands seen by the PLC helper. On chute_lock,
 * commandType 0 locks and 1 unlocks. Chute 601 is refused, unlocking a full chute is refused, and
 * any other command type answers 500 and is logged in state 93. The tests change seeded chutes, so
 * each test that alters one puts it back, either by unlocking it or in a finally block.
 */
package com.velreto.rcs.domain.upstream.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J21 chute lock / unlock, J23 equipment start / stop, J24 heartbeats: the calls the upstream system makes.
 */
class UpstreamControllerTest extends RcsTestBase {

    @Autowired
    private CommunicationTaskService communicationTaskService;

    @Test
    void chuteLockLocksAndUnlocksAndLogsTheDownwardCall() {
        // A unique request id lets the later LIKE search on the logged data find only this call's
        // row.
        String requestId = "lock-" + System.nanoTime();
        JsonNode locked = lock(requestId, "003", 0);
        assertTrue(locked.get("success").asBoolean());
        assertEquals(1, chute("003").getLocked());
        // Type 1 with business type 7 selects logged chute-lock calls, and the request id inside
        // the data narrows the match to this one.
        CommunicationTaskEntity logged = communicationTaskService.getOne(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .eq(CommunicationTaskEntity::getType, 1)
                .eq(CommunicationTaskEntity::getBusinessType, 7)
                .like(CommunicationTaskEntity::getData, requestId));
        assertTrue(logged.getData().contains("\"chuteCode\":\"003\""));

        // The same request id is reused for the unlock. commandType 1 returns chute 003 to
        // unlocked so later tests see it as seeded.
        assertTrue(lock(requestId, "003", 1).get("success").asBoolean());
        assertEquals(0, chute("003").getLocked());
    }

    @Test
    void lockRefusedForExceptionChuteUnlockRefusedWhileFullUnknownCommandRejected() {
        // The lock flag is read first so the refusal can be shown to leave it unchanged, whatever
        // its value.
        Integer before = chute("601").getLocked();
        assertEquals(-1, lock("refuse-601", "601", 0).get("code").asInt());
        assertEquals(before, chute("601").getLocked());

        // Forces chute 005 full and locked so the unlock meets the refusal case. The finally block
        // clears both flags even if an assertion fails.
        chuteService.update(new UpdateWrapper<ChuteEntity>().lambda().set(ChuteEntity::getChuteFull, 1).set(ChuteEntity::getLocked, 1).eq(ChuteEntity::getNo, "005"));
        try {
            assertEquals(-1, lock("refuse-005", "005", 1).get("code").asInt());
            assertEquals(1, chute("005").getLocked());
        } finally {
            chuteService.update(new UpdateWrapper<ChuteEntity>().lambda().set(ChuteEntity::getChuteFull, 0).set(ChuteEntity::getLocked, 0).eq(ChuteEntity::getNo, "005"));
        }

        String requestId = "bad-" + System.nanoTime();
        // commandType 7 is neither 0 nor 1. The answer carries code 500, and the logged row for
        // this request ends in state 93.
        assertEquals(500, lock(requestId, "004", 7).get("code").asInt());
        assertEquals(93, communicationTaskService.getOne(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .like(CommunicationTaskEntity::getData, requestId)).getState());
    }

    @Test
    void equipmentStartAndStopReachTheCarouselAsAction73() {
        // Waits for the PLC to register, so the start and stop commands have a link to go out on.
        await("the PLC link", PLC::registered);
        // Records how many commands were seen before this test, so the check skips commands from
        // earlier tests.
        int before = PLC.commands().size();
        for (String operation : new String[]{"continuous", "stop"}) {
            JsonNode res = rest.postForObject("/sort/equipment_start", Map.of("requestId", "eq-" + operation, "operationType", operation), JsonNode.class);
            assertTrue(res.get("success").asBoolean());
        }
        // Start is expected as task=1 and stop as task=0, both type 73 on port 19001. Prefixes are
        // used because the lines go on past these fields.
        List<String> expected = List.of("port=19001 type=73 vehicle=0 ws=100 task=1 ", "port=19001 type=73 vehicle=0 ws=100 task=0 ");
        // Each expected prefix only has to appear somewhere after the mark, so the order in which
        // start and stop arrive does not matter.
        await("start and stop sent", () -> expected.stream().allMatch(p -> PLC.commands().stream().skip(before).anyMatch(c -> c.startsWith(p))));
    }

    @Test
    void heartbeatsAnswerSuccess() {
        // Both heartbeat paths must answer success with code 1, not the 200 used by other answers.
        for (String url : new String[]{"/heartbeat", "/sort/heartbeat"}) {
            JsonNode res = rest.getForObject(url, JsonNode.class);
            assertTrue(res.get("success").asBoolean(), url);
            assertEquals(1, res.get("code").asInt(), url);
        }
    }

    private JsonNode lock(String requestId, String chuteCode, int commandType) {
        return rest.postForObject("/sort/chute_lock", Map.of("requestId", requestId, "chuteCode", chuteCode, "commandType", commandType), JsonNode.class);
    }
}
