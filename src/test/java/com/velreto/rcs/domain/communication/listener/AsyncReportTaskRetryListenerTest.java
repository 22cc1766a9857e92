package com.velreto.rcs.domain.communication.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velreto.rcs.RcsTestBase;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.upstream.dto.req.ChuteStateReqDto;
import com.velreto.rcs.domain.upstream.dto.req.SortReportReqDto;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.framework.exception.RcsException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J46: a sort report that fails on the network gets one retry chain, which delivers it once the upstream is back.
 */
class AsyncReportTaskRetryListenerTest extends RcsTestBase {

    @Autowired
    private RequestUpstreamService requestUpstreamService;
    @Autowired
    private CommunicationTaskService communicationTaskService;

    @Test
    void sortReportFailedDuringAnOutageIsDeliveredOnceWhenTheUpstreamIsBack() throws InterruptedException {
        String barcode = "RT" + System.nanoTime();
        SortReportReqDto report = new SortReportReqDto();
        report.setBarcode(barcode);
        report.setSortResult("0");
        report.setTaskId("3d-2");
        ChuteStateReqDto chuteState = new ChuteStateReqDto();
        chuteState.setRequestId("net-" + barcode);
        chuteState.setChuteCode("001");
        chuteState.setStatus(0);

        UPSTREAM.stop();
        try {
            assertThrows(RcsException.class, () -> requestUpstreamService.sortReport(report));
            assertThrows(RcsException.class, () -> requestUpstreamService.chuteStateReport(chuteState));
            // the retry 5 s after the report fails too (and so would the first of a second chain, 10 s after it)
            Thread.sleep(12_000);
        } finally {
            UPSTREAM.start();
        }
        CommunicationTaskEntity task = communicationTaskService.getOne(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .eq(CommunicationTaskEntity::getBusinessType, 3).like(CommunicationTaskEntity::getData, barcode));
        await("the report delivered", () -> communicationTaskService.getById(task.getId()).getState() == 80);
        // the retry 15 s after the report delivers it; a second chain would have sent it too, then or at 20 s
        Thread.sleep(6_000);
        assertEquals(1, UPSTREAM.received().stream().filter(r -> r.startsWith("POST /sort_report ") && r.contains(barcode)).count());
        assertEquals(3, communicationTaskService.getById(task.getId()).getAutoRetryTimes());

        CommunicationTaskEntity notRetryable = communicationTaskService.getOne(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .eq(CommunicationTaskEntity::getRequestId, chuteState.getRequestId()));
        assertEquals(91, notRetryable.getState());
        assertEquals(1, notRetryable.getAutoRetryTimes());
    }
}
