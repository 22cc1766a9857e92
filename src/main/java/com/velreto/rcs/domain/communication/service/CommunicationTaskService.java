/*
 * Declares a MyBatis-Plus service contract for report tasks kept as CommunicationTaskEntity
 * records, covering HTTP reporting, retrying a given task, saving and updating records, and paging
 * through them.
 */
package com.velreto.rcs.domain.communication.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.velreto.rcs.domain.communication.dto.CommunicationTaskResponseDto;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.framework.web.Query;

import java.util.function.Function;

import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * 上报任务 服务类
 *
 */
public interface CommunicationTaskService extends IService<CommunicationTaskEntity> {

    /**
     * Callers shape the OkHttp request through requestAppender and turn the raw response body into
     * a string through responseParser.
     */
    public CommunicationTaskResponseDto httpReport(Integer type, Integer businessType, String taskCaption, Boolean retryAble, String data, String uri, String requestId,
            Function<Request, Request> requestAppender, Function<ResponseBody, String> responseParser);

    /**
     * Takes a whole task entity rather than an id.
     */
    void httpRetry(CommunicationTaskEntity communicationTaskEntity);

    /**
     * The returned Long matches the type of the id that update accepts.
     */
    Long save(String uri, String data, Integer type, Integer businessType, Boolean retryAble);

    void update(Long id, Integer state, String message);

    IPage<CommunicationTaskEntity> findPage(Query<CommunicationTaskEntity> query);
}
