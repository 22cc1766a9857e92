package com.velreto.rcs.domain.dispatch;

import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.framework.cache.SystemCacheService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared steps of the sorting-flow tests (issue 5): REST calls, DB reads, the PLC stand-in's commands.
 */
public abstract class SortingTestSupport extends RcsTestBase {

    protected static final String SIM = "/rcs/api/v1/simulator/";

    @Autowired
    protected SystemCacheService cache;
    @Autowired
    protected DeliverTaskService deliverTaskService;

    /** The chutes of the seeded postcodes start unlocked, whatever earlier tests left. */
    @BeforeEach
    void unlockChutes() {
        jdbc.update("UPDATE CHUTE SET locked = 0 WHERE no IN ('001', '002', '003')");
    }

    /** A fresh id for an apply or a task. */
    protected static long newId() {
        return ThreadLocalRandom.current().nextLong(1_000_000L, 16_000_000L);
    }

    protected void induct(long applyId, String ws, String barcode, Integer weight, int length, int width, int height) {
        post(SIM + "parcel_induction", String.format("{\"applyId\":%d,\"workstationNo\":\"%s\",\"barcode\":\"%s\",\"photoId\":\"P%d\","
                + "\"weight\":%s,\"length\":%d,\"width\":%d,\"height\":%d}", applyId, ws, barcode, applyId, weight, length, width, height));
    }

    /** A task row as it stands before loading, with the given postal code. */
    protected DeliverTaskEntity newTask(String ws, String postalCode) {
        DeliverTaskEntity task = new DeliverTaskEntity();
        task.setState(10);
        task.setWorkstationNo(ws);
        task.setBarcode("B" + newId());
        task.setPostalCode(postalCode);
        task.setApplyId(newId());
        task.setWeight(1000);
        deliverTaskService.save(task);
        return task;
    }

    protected Map<String, Object> task(long id) {
        return jdbc.queryForMap("SELECT * FROM DELIVER_TASK WHERE id = ?", id);
    }

    protected List<Map<String, Object>> tasksOfApply(long applyId) {
        return jdbc.queryForList("SELECT * FROM DELIVER_TASK WHERE apply_id = ?", applyId);
    }

    /** Waits until the task has the state (it moves on asynchronously), then returns it. */
    protected Map<String, Object> taskInState(long id, int state) {
        await("task " + id + " in state " + state, () -> ((Number) task(id).get("state")).intValue() == state);
        return task(id);
    }

    /** Waits for a command to the PLC stand-in that holds every part, e.g. "type=70", "task=12". */
    protected void command(String... parts) {
        await("a carousel command with " + Arrays.toString(parts), () -> PLC.commands().stream()
                .anyMatch(c -> Arrays.stream(parts).allMatch(p -> (" " + c + " ").contains(" " + p + " "))));
    }
}
