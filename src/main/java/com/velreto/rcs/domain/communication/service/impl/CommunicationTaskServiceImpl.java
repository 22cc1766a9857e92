/*
 * Records outbound HTTP report calls as database task rows and takes each call through sending, a
 * status update and, in some cases, a retry. httpReport checks the type and URI, inserts a task in
 * the executing state, and sends the request through the shared OkHttp client. It then writes the
 * resulting state and message back to the row. For retryable sort reports that hit a network
 * error, it also publishes an async retry event carrying the task id. httpRetry replays a stored
 * task through the same send path, with a parser that reads the body as a plain string. Every
 * state write after a send goes through updateReportTaskStatus, which also sets the auto retry
 * counter from the in-memory entity, so the counter written depends on the value the passed entity
 * holds.
 */
package com.velreto.rcs.domain.communication.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velreto.rcs.domain.communication.dto.CommunicationTaskResponseDto;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.enums.TaskStateEnum;
import com.velreto.rcs.domain.communication.mapper.CommunicationTaskMapper;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.event.async.AsyncReportTaskRetry;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.enums.BusinessTypeEnum;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.message.EventDispatcher;
import com.velreto.rcs.framework.system.Helper;
import com.velreto.rcs.framework.web.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Resource;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 上报任务业务服务实现
 */
@Service("communicationTaskService")
public class CommunicationTaskServiceImpl extends ServiceImpl<CommunicationTaskMapper, CommunicationTaskEntity>
        implements CommunicationTaskService {

    private static final Logger log = LoggerFactory.getLogger(CommunicationTaskServiceImpl.class);
    /**
     * A static instance, so its connection pool and the 10 second call limit set in createClient
     * are shared by all reports in the process.
     */
    public static final OkHttpClient CLIENT = createClient();
    /**
     * Used only to read upstream responses in handleSuccessfulResponse.
     */
    private final ObjectMapper mapper = Helper.getObjectMapper();
    /**
     * Used only to publish the async retry event from httpReport.
     */
    @Resource
    private EventDispatcher eventDispatcher;

    /**
     * Returns OTHER_ERROR with a null task id when validation or the insert fails, and otherwise
     * returns the saved task id with the state decided by the send. requestAppender may be null,
     * but responseParser is applied to every 2xx response, so it must be non-null.
     */
    @Override
    public CommunicationTaskResponseDto httpReport(
            Integer type,
            Integer businessType,
            String taskCaption,
            Boolean retryAble,
            String data,
            String uri,
            String requestId,
            Function<Request, Request> requestAppender,
            Function<ResponseBody, String> responseParser) {
        // 1. 验证参数
        String message = validateParams(type, uri);
        // Returns before any row is written, so no task id exists yet and the log shows reportId
        // as null.
        if (StringUtils.isNotBlank(message)) {
            logError(taskCaption, null, message);
            return buildErrorResponse(message);
        }
        // 2. 创建上报任务
        CommunicationTaskEntity communicationTaskEntity = createCommunicationTaskEntity(requestId, type, businessType, retryAble, data, message, uri);
        if (communicationTaskEntity == null) {
            return buildErrorResponse("保存上报任务失败。");
        }
        // 3. 发送 HTTP 请求并处理响应
        CommunicationTaskResponseDto responseDto = sendHttpRequestAndProcessResponse(communicationTaskEntity, taskCaption, data, uri, requestAppender, responseParser);
        Integer state4Update = responseDto.getStatus();
        // 可重试任务发生通信错误时发布异步重试事件（只在首次上报时，重试链的重发不再发布）
        List<Integer> retryAbleTaskBusinessType = new ArrayList<>();
        // Only the SORT_REPORT business type gets automatic retry events; adding codes to this
        // list extends automatic retry to other types.
        retryAbleTaskBusinessType.add(BusinessTypeEnum.SORT_REPORT.getCode());
        if (communicationTaskEntity.getRetryAble() && retryAbleTaskBusinessType.contains(communicationTaskEntity.getBusinessType())) {
            // Only NETWORK_ERROR triggers a retry. UPSTREAM_ERROR from unparsable JSON is left
            // alone, and httpRetry has no publish of its own, so a failed replay schedules nothing
            // further from this class.
            if (state4Update != null && state4Update == TaskStateEnum.NETWORK_ERROR.getCode()) {
                eventDispatcher.publishAsync(AsyncReportTaskRetry.builder().id(communicationTaskEntity.getId()).build());
            }
        }
        return responseDto;
    }


    /**
     * Rejects non-retryable tasks with RcsException. The caption comes from the stored business
     * type, so that code must resolve in BusinessTypeEnum.fromCode. The send result is discarded,
     * and the outcome lives only in the updated row.
     */
    @Override
    public void httpRetry(CommunicationTaskEntity reportTaskEntity) {
        try {
            if (!reportTaskEntity.getRetryAble()) {
                log.error("该通信任务不可重试！任务ID：{}", reportTaskEntity.getId());
                throw new RcsException("该通信任务不可重试！");
            }
            // 发送 HTTP 请求并处理响应
            sendHttpRequestAndProcessResponse(reportTaskEntity, BusinessTypeEnum.fromCode(reportTaskEntity.getBusinessType()).getDescription(), reportTaskEntity.getData(), reportTaskEntity.getUri(), null, responseBody -> {
                try {
                    return responseBody.string();
                } catch (IOException e) {
                    throw new RcsException("重试失败", e);
                }
            });
        } catch (Exception e) {
            log.error("任务重试系统异常", e);
            throw e;
        } finally {
            // Runs on every exit, including the non-retryable rejection where no row was updated.
            // After a send it brings the entity level with the row, for example entity 1, row
            // written as 2, entity now 2.
            reportTaskEntity.setAutoRetryTimes(reportTaskEntity.getAutoRetryTimes() + 1);
        }
    }

    /**
     * Inserts a bare task with no state, request id or counters, and returns the id that the
     * insert assigns to the entity.
     */
    @Override
    public Long save(String uri, String data, Integer type, Integer businessType, Boolean retryAble) {
        CommunicationTaskEntity communicationTaskEntity = new CommunicationTaskEntity();
        communicationTaskEntity.setData(data);
        communicationTaskEntity.setType(type);
        communicationTaskEntity.setRetryAble(retryAble);
        communicationTaskEntity.setBusinessType(businessType);
        communicationTaskEntity.setUri(uri);
        this.save(communicationTaskEntity);
        return communicationTaskEntity.getId();
    }

    /**
     * Updates by id using an entity that holds only id, state and message. Unlike
     * updateReportTaskStatus, it sets no retry counter.
     */
    @Override
    public void update(Long id, Integer state, String message) {
        CommunicationTaskEntity communicationTaskEntity = new CommunicationTaskEntity();
        communicationTaskEntity.setId(id);
        communicationTaskEntity.setState(state);
        communicationTaskEntity.setMessage(message);
        this.updateById(communicationTaskEntity);
    }

    @Override
    public IPage<CommunicationTaskEntity> findPage(Query<CommunicationTaskEntity> query) {
        // Each equality filter is added only when the query holds a non-null value for that key.
        // dataSearchParam is wrapped as %value% and bound through the {0} placeholder, so ABC
        // matches any task whose unquoted data contains ABC.
        return super.page(query.getPage(), new QueryWrapper<CommunicationTaskEntity>().lambda()
                .eq(query.notNull("id"), CommunicationTaskEntity::getId, query.get("id"))
                .eq(query.notNull("type"), CommunicationTaskEntity::getType, query.get("type"))
                .eq(query.notNull("businessType"), CommunicationTaskEntity::getBusinessType, query.get("businessType"))
                .eq(query.notNull("state"), CommunicationTaskEntity::getState, query.get("state"))
                .eq(query.notNull("retryAble"), CommunicationTaskEntity::getRetryAble, query.get("retryAble"))
                .apply(query.notNull("dataSearchParam"), "JSON_UNQUOTE(data) LIKE {0}", "%" + query.get("dataSearchParam") + "%")
        );
    }

    /**
     * 验证任务参数
     */
    private String validateParams(Integer type, String uri) {
        // Type is checked first, so when both are missing only the type message comes back. A null
        // return means valid, which httpReport tests with isNotBlank.
        if (type == null) {
            return "上报任务类型为空！";
        }
        if (StringUtils.isBlank(uri)) {
            return "上报任务URI为空！";
        }
        return null;
    }

    /**
     * 创建上报任务并保存
     */
    private CommunicationTaskEntity createCommunicationTaskEntity(String requestId, Integer type, Integer businessType, Boolean retryAble, String data, String message, String uri) {
        // New rows start in EXECUTING with both counters at 0. The message is null when called
        // from httpReport, because validation has already passed.
        CommunicationTaskEntity communicationTaskEntity = new CommunicationTaskEntity();
        communicationTaskEntity.setType(type);
        communicationTaskEntity.setRequestId(requestId);
        communicationTaskEntity.setBusinessType(businessType);
        communicationTaskEntity.setState(TaskStateEnum.EXECUTING.getCode());
        communicationTaskEntity.setRetryAble(retryAble);
        // OCR tasks keep no payload in the row, so a replay of such a row would build a request
        // with no body. businessType must be non-null here because equals is called on it.
        if (!businessType.equals(BusinessTypeEnum.OCR.getCode())) {
            communicationTaskEntity.setData(data);
        }
        communicationTaskEntity.setAutoRetryTimes(0);
        communicationTaskEntity.setManualRetryTimes(0);
        communicationTaskEntity.setUri(uri);
        communicationTaskEntity.setMessage(message);

        // A false save means the insert failed; the null return makes httpReport answer with an
        // error response.
        if (!this.save(communicationTaskEntity)) {
            return null;
        }
        return communicationTaskEntity;
    }

    /**
     * 构建错误响应
     */
    private CommunicationTaskResponseDto buildErrorResponse(String message) {
        return CommunicationTaskResponseDto.builder()
                .taskId(null)
                .message(message)
                .status(TaskStateEnum.OTHER_ERROR.getCode())
                .build();
    }

    /**
     * 发送 HTTP 请求并处理响应
     */
    private CommunicationTaskResponseDto sendHttpRequestAndProcessResponse(CommunicationTaskEntity communicationTaskEntity, String taskCaption, String data, String uri, Function<Request, Request> requestAppender, Function<ResponseBody, String> responseParser) {
        // Non-2xx gives NETWORK_ERROR. A 2xx with a non-blank body gives COMPLETED, a body that
        // fails JSON parsing gives UPSTREAM_ERROR, and any other IOException gives NETWORK_ERROR.
        // Headers and body are returned only on the 2xx path.
        Integer state4Update = null;
        String message4Update = null;
        Map<String, List<String>> responseHeaders = null;

        Request request = buildRequest(uri, data, requestAppender);
        String responseBody = null;
        // 发送请求
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                state4Update = TaskStateEnum.NETWORK_ERROR.getCode();
                message4Update = "上报错误：通信错误！" + response.message();
                logError(taskCaption, communicationTaskEntity.getId(), message4Update);
            } else {
                // 响应体
                responseHeaders = response.headers().toMultimap();
                responseBody = handleSuccessfulResponse(response, taskCaption, communicationTaskEntity, responseParser);
                // The upstream success flag does not affect the state. For example, a body of
                // {"success":false,"code":1} parses, is logged as an upstream error, and is still
                // stored as COMPLETED.
                state4Update = StringUtils.isNotBlank(responseBody) ? TaskStateEnum.COMPLETED.getCode() : TaskStateEnum.UPSTREAM_ERROR.getCode();
            }
        } catch (JsonProcessingException jsonException) {
            // 网络正常但响应不是合法 JSON：记为上游错误，不触发网络重试
            state4Update = TaskStateEnum.UPSTREAM_ERROR.getCode();
            // JsonProcessingException extends IOException, so this catch must stay above the
            // IOException catch. Otherwise bad JSON would be recorded as a network error and
            // become eligible for retry.
            message4Update = "上报错误：上游响应格式错误！" + jsonException.getMessage();
            logError(taskCaption, communicationTaskEntity.getId(), message4Update, jsonException);
        } catch (IOException ioException) {
            log.error(ioException.getMessage());
            // An expired callTimeout also arrives here as an IOException, so timeouts count as
            // network errors.
            state4Update = TaskStateEnum.NETWORK_ERROR.getCode();
            message4Update = "上报错误：通信错误！" + ioException.getMessage();
            logError(taskCaption, communicationTaskEntity.getId(), message4Update, ioException);
            this.updateReportTaskStatus(communicationTaskEntity, state4Update, message4Update);
        }
        // 更新上报任务状态
        this.updateReportTaskStatus(communicationTaskEntity, state4Update, message4Update);
        // 构建响应对象
        return buildResponseDto(communicationTaskEntity, message4Update, state4Update, responseBody, responseHeaders);
    }

    /**
     * 构建请求对象
     */
    private Request buildRequest(String uri, String data, Function<Request, Request> requestAppender) {
        // The request is a GET unless data is non-blank, in which case it becomes a POST with a
        // UTF-8 JSON body. The appender runs last, so it can add headers, change the method or
        // return a different request. OkHttp's url() throws IllegalArgumentException for strings
        // that are not http or https URLs.
        Request request = new Request.Builder()
                .url(uri)
                .build();
        // 添加请求体
        if (StringUtils.isNotBlank(data)) {
            request = request.newBuilder()
                    .post(RequestBody.create(data, MediaType.get("application/json; charset=utf-8")))
                    .build();
        }

        // 添加其他请求参数
        if (requestAppender != null) {
            request = requestAppender.apply(request);
        }
        return request;
    }

    /**
     * 处理成功响应
     */
    private String handleSuccessfulResponse(Response response, String taskCaption, CommunicationTaskEntity reportTaskEntity, Function<ResponseBody, String> responseParser) throws IOException {
        // 解析响应内容
        String responseMessage = responseParser.apply(response.body());
        // 处理响应
        UpstreamResDto upstreamRes = mapper.readValue(responseMessage, UpstreamResDto.class);
        // true：处理成功；0：同步成功
        if ((null != upstreamRes.getSuccess() && upstreamRes.getSuccess()) || 0 == upstreamRes.getCode()) {
            // Success means either success is true or code is 0. The check only chooses the log
            // line.
            log.info("{}-请求成功，请求任务ID: {}", taskCaption, reportTaskEntity.getId());
        } else {
            logError(taskCaption, reportTaskEntity.getId(), "上游发生错误：" + responseMessage);
        }
        // The raw text is returned unchanged, so the caller's state depends only on whether it is
        // blank.
        return responseMessage;
    }

    /**
     * 更新上报任务状态
     */
    private void updateReportTaskStatus(CommunicationTaskEntity reportTaskEntity, Integer state, String message) {
        // Writes state, message and a counter of entity value plus one in a single update, without
        // changing the entity. Repeated calls for one send therefore write the same counter, for
        // example 0 becomes 1 on a fresh task. A failed update is only logged.
        if (!this.update(new UpdateWrapper<CommunicationTaskEntity>().lambda()
                .set(CommunicationTaskEntity::getState, state)
                .set(CommunicationTaskEntity::getAutoRetryTimes, reportTaskEntity.getAutoRetryTimes() + 1)
                .set(CommunicationTaskEntity::getMessage, message)
                .eq(CommunicationTaskEntity::getId, reportTaskEntity.getId()))) {
            log.error("{}-更新报告任务状态失败！状态: {} 消息: {}", reportTaskEntity.getId(), state, message);
        }
    }

    /**
     * 构建响应对象
     */
    private CommunicationTaskResponseDto buildResponseDto(CommunicationTaskEntity reportTaskEntity, String message, Integer state, String data, Map<String, List<String>> headers) {
        // data holds the raw response text and headers the response multimap. Both stay null on
        // the error paths.
        return CommunicationTaskResponseDto.builder()
                .taskId(reportTaskEntity.getId())
                .message(message)
                .data(data)
                .headers(headers)
                .status(state)
                .build();
    }

    /**
     * 创建 OkHttpClient 实例（按系统信任库校验证书与主机名）
     */
    private static OkHttpClient createClient() {
        // callTimeout bounds the whole call, covering connect, write and read. All other settings
        // keep OkHttp defaults.
        return new OkHttpClient.Builder()
                .callTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 记录错误日志
     */
    private void logError(String taskCaption, Long reportId, String message) {
        log.error("[reportId={}] {}-上报失败，错误: {}", reportId, taskCaption, message);
    }

    /**
     * 记录异常日志
     */
    private void logError(String taskCaption, Long reportId, String message, Exception exception) {
        // SLF4J uses three placeholders here and treats the trailing exception as the throwable,
        // so its stack trace is printed.
        log.error("[reportId={}] {}-上报失败，错误: {}", reportId, taskCaption, message, exception);
    }
}
