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
 * J46: a sort report that fails on the network is retried until it gets through, and not resent after that.
 */
class AsyncReportTaskRetryListenerTest extends RcsTestBase {

    @Autowired
    private RequestUpstreamService requestUpstreamService;
    @Autowired
    private CommunicationTaskService communicationTaskService;

    @Test
    void sortReportLostOnTheNetworkIsRetriedOnceItGetsThrough() throws InterruptedException {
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
        } finally {
            UPSTREAM.start();
        }
        CommunicationTaskEntity task = communicationTaskService.getOne(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .eq(CommunicationTaskEntity::getBusinessType, 3).like(CommunicationTaskEntity::getData, barcode));
        assertEquals(91, task.getState());

        // first retry after 5 s
        for (int i = 0; i < 100 && communicationTaskService.getById(task.getId()).getState() != 80; i++) {
            Thread.sleep(100);
        }
        assertEquals(80, communicationTaskService.getById(task.getId()).getState());
        assertEquals(2, communicationTaskService.getById(task.getId()).getAutoRetryTimes());
        // a second attempt would come 10 s after the first: none may follow the success
        Thread.sleep(11_000);
        assertEquals(2, communicationTaskService.getById(task.getId()).getAutoRetryTimes());

        CommunicationTaskEntity notRetryable = communicationTaskService.getOne(new QueryWrapper<CommunicationTaskEntity>().lambda()
                .eq(CommunicationTaskEntity::getRequestId, chuteState.getRequestId()));
        assertEquals(91, notRetryable.getState());
        assertEquals(1, notRetryable.getAutoRetryTimes());
    }
}
