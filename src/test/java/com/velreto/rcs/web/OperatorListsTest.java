package com.velreto.rcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.dispatch.SortingTestSupport;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * J25, J26, J28, J35: the operator lists of chutes, chute groups, tasks, task history, warnings and
 * workstations, each paged and filtered.
 */
class OperatorListsTest extends SortingTestSupport {

    private static final String API = "/rcs/api/v1/";

    @Test
    void listsPageAndFilter() {
        JsonNode chutes = get("chute/page?current=1&size=2");
        assertEquals(2, chutes.at("/data/records").size());
        assertTrue(chutes.at("/data/total").asInt() >= 7);
        JsonNode exception = get("chute/page?type=1");
        assertEquals(1, exception.at("/data/total").asInt());
        assertEquals("601", exception.at("/data/records/0/no").asText());
        assertTrue(get("chute/chute_group_list").get("data").size() >= 2);

        DeliverTaskEntity task = newTask("2", null);
        newTask("2", null);
        JsonNode byBarcode = get("deliver_task/page?barcode=" + task.getBarcode());
        assertEquals(1, byBarcode.at("/data/total").asInt());
        assertEquals(task.getId().toString(), byBarcode.at("/data/records/0/id").asText());
        JsonNode paged = get("deliver_task/page?workstationNo=2&current=1&size=1");
        assertEquals(1, paged.at("/data/records").size());
        assertTrue(paged.at("/data/total").asInt() >= 2);

        deliverTaskService.archive(Collections.singletonList(task));
        assertEquals(0, get("deliver_task/page?barcode=" + task.getBarcode()).at("/data/total").asInt());
        assertEquals(1, get("deliver_task/deliver_task_page_history?barcode=" + task.getBarcode()).at("/data/total").asInt());
        assertEquals(task.getBarcode(), get("deliver_task/get_task_by_barcode?barcode=" + task.getBarcode()).at("/data/barcode").asText());

        jdbc.update("INSERT INTO WARNING (level, type, workstation_no, barcode) VALUES (1, 42, '2', ?), (1, 43, '2', ?)",
                task.getBarcode(), task.getBarcode());
        JsonNode warnings = get("warning/page?type=42&barcode=" + task.getBarcode());
        assertEquals(1, warnings.at("/data/total").asInt());
        assertEquals(42, warnings.at("/data/records/0/type").asInt());

        assertEquals("3", get("workstation/page?no=3").at("/data/records/0/no").asText());
        JsonNode workstations = get("workstation/page?current=2&size=4");
        assertEquals(6, workstations.at("/data/total").asInt());
        assertEquals(2, workstations.at("/data/records").size());
    }

    private JsonNode get(String path) {
        return rest.getForObject(API + path, JsonNode.class);
    }
}
