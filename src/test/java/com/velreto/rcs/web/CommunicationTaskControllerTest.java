package com.velreto.rcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.upstream.dto.req.SortReportReqDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J27: the communication-task log, its filters, and the manual resend of a stored retryable report.
 */
class CommunicationTaskControllerTest extends RcsTestBase {

    private static final String API = "/rcs/api/v1/communication_task/";

    @Autowired
    private RequestUpstreamService requestUpstreamService;
    @Autowired
    private CommunicationTaskService communicationTaskService;

    @Test
    void pageFiltersFindTheReportAndRetryResendsIt() {
        String barcode = "CT" + System.nanoTime();
        SortReportReqDto report = new SortReportReqDto();
        report.setBarcode(barcode);
        report.setSortResult("0");
        report.setTaskId("3d-1");
        assertTrue(requestUpstreamService.sortReport(report).getData());

        JsonNode page = page("type=0&businessType=3&state=80&retryAble=1&dataSearchParam=" + barcode);
        assertEquals(1, page.get("total").asInt());
        long id = page.at("/records/0/id").asLong();
        assertEquals(1, page("id=" + id).get("total").asInt());
        assertEquals(0, page("businessType=4&dataSearchParam=" + barcode).get("total").asInt());
        assertEquals(0, page("dataSearchParam=" + barcode + "X").get("total").asInt());

        assertEquals(1, communicationTaskService.getById(id).getAutoRetryTimes());
        JsonNode retried = rest.exchange(API + "retry/" + id, HttpMethod.PATCH, null, JsonNode.class).getBody();
        assertTrue(retried.get("result").asBoolean());
        CommunicationTaskEntity after = communicationTaskService.getById(id);
        assertEquals(2, after.getAutoRetryTimes());
        assertEquals(80, after.getState());
    }

    private JsonNode page(String filters) {
        return rest.getForObject(API + "page?" + filters, JsonNode.class).get("data");
    }
}
