/*
 * Calls the upstream system's HTTP endpoints for sort configuration, chute address requests, sort
 * and chute state reports, parcel sets, OCR, chute state sync, equipment state reports, login,
 * logout and menu. Every public method follows the same path: serialize the request DTO to JSON if
 * there is one, then pass it to CommunicationTaskService.httpReport with a task type, business
 * type, request id, endpoint URL, optional request rewriter and body reader. It throws
 * RcsException unless the returned status equals COMPLETED, and otherwise parses the returned data
 * string into the typed response. The endpoint URLs come from an upstream config that is loaded on
 * first use and then cached, and the OCR calls switch between two endpoints through a shared flag.
 * Login also copies a session cookie from the response headers, while logout and menu send a
 * caller-supplied cookie string.
 */
package com.velreto.rcs.domain.upstream.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velreto.rcs.domain.communication.dto.CommunicationTaskResponseDto;
import com.velreto.rcs.domain.communication.enums.TaskStateEnum;
import com.velreto.rcs.domain.communication.enums.TaskTypeEnum;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.domain.system.config.dto.UpstreamUrlDto;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.domain.upstream.dto.req.ChuteReqDto;
import com.velreto.rcs.domain.upstream.dto.req.ChuteStateReqDto;
import com.velreto.rcs.domain.upstream.dto.req.EquipmentStateReportDto;
import com.velreto.rcs.domain.upstream.dto.req.LoginReqDto;
import com.velreto.rcs.domain.upstream.dto.req.OcrReqDto;
import com.velreto.rcs.domain.upstream.dto.req.ParcelSetReqDto;
import com.velreto.rcs.domain.upstream.dto.req.SortReportReqDto;
import com.velreto.rcs.domain.upstream.dto.res.ChuteResDto;
import com.velreto.rcs.domain.upstream.dto.res.ChuteStateDto;
import com.velreto.rcs.domain.upstream.dto.res.LoginResDto;
import com.velreto.rcs.domain.upstream.dto.res.OcrResDto;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.domain.upstream.enums.BusinessTypeEnum;
import com.velreto.rcs.domain.upstream.service.RequestUpstreamService;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.system.Helper;
import com.velreto.rcs.framework.util.RequestIdGenerator;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "upstreamService". The instance holds mutable state (the cached
 * URL config and the OCR flag) that every caller of the bean shares.
 */
@Service("upstreamService")
public class RequestUpstreamServiceImpl implements RequestUpstreamService {

    private static final Logger log = LoggerFactory.getLogger(RequestUpstreamServiceImpl.class);

    /**
     * Performs the actual HTTP exchange for every method here and returns a status plus the body
     * text, or error text, in its data field.
     */
    @Resource
    private CommunicationTaskService communicationTaskService;

    /**
     * ObjectMapper.configure changes the mapper it is called on and returns it. With
     * unknown-property failure turned off, extra fields in upstream JSON are ignored instead of
     * making readValue throw.
     */
    private final ObjectMapper objectMapper = Helper.getObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Null until getUpstreamConfig first loads it. After that it is reused for every call and
     * never reloaded.
     */
    private UpstreamUrlDto upstreamUrlDto;

    /**
     * Source of the "upstream_api" config that supplies every endpoint URL used by this class.
     */
    @Resource
    private SystemConfigService systemConfigService;

    /**
     * True means the next OCR call goes to the master endpoint. Each ocr call flips it, so
     * successive calls alternate between master and slave.
     */
    private final AtomicBoolean requestOcrMaster = new AtomicBoolean(true);

    /**
     * Fetches sort configuration with a GET request whose only input is a freshly generated
     * request id. This method and chuteStateSync are the only callers that build the query string
     * themselves.
     */
    @Override
    public UpstreamResDto<SortConfigResDto> getSortConfig() {
        // The same id is passed to httpReport and appended to the URL, so the task record and the
        // upstream request carry one identifier.
        String requestId = RequestIdGenerator.generateRequestId();
        // No body is passed (null), so the rewriter below has to turn the request into a GET and
        // add the requestId parameter.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.DOWNWARD.getCode(),
                BusinessTypeEnum.SORT_CONFIG_GET.getCode(),
                "获取分拣配置",
                false,
                null,
                getUpstreamConfig().getSyncConfig(),
                requestId,
                request -> {
                    HttpUrl newUrl = request.url().newBuilder().addQueryParameter("requestId", requestId).build();
                    // Forces the GET method, so whatever method httpReport built the request with
                    // is replaced.
                    return request.newBuilder().url(newUrl).get().build();
                },
                responseBody -> {
                    try {
                        // OkHttp's ResponseBody.string() reads the whole body into memory. An
                        // IOException here is rethrown as RcsException.
                        return responseBody.string();
                    } catch (IOException e) {
                        throw new RcsException("获取分拣配置响应失败", e);
                    }
                });
        // Any status other than COMPLETED is treated as a failure, and the data field, which then
        // holds error text, is put into the exception message.
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("获取分拣配置失败：" + responseDto.getData());
        }
        try {
            // The anonymous TypeReference keeps the generic type so that the data field is read as
            // SortConfigResDto rather than a map.
            return objectMapper.readValue(responseDto.getData(),
                    new TypeReference<UpstreamResDto<SortConfigResDto>>() {
                    });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化获取分拣配置响应失败", e);
        }
    }

    /**
     * Asks the upstream for a chute address for a parcel. The DTO is sent as the JSON body to the
     * destRequest URL.
     */
    @Override
    public UpstreamResDto<ChuteResDto> chuteRequest(ChuteReqDto chuteReqDto) {
        // Serialization happens before any network call, so a DTO that cannot be written fails
        // fast with RcsException and no task is sent.
        String data = null;
        try {
            data = objectMapper.writeValueAsString(chuteReqDto);
        } catch (JsonProcessingException e) {
            throw new RcsException("序列化请求格口地址失败", e);
        }
        // An empty request id and a null rewriter mean the request is sent as httpReport builds it
        // by default.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.UPWARD.getCode(),
                BusinessTypeEnum.DEST_REQUEST.getCode(),
                "请求格口地址",
                false,
                data,
                getUpstreamConfig().getDestRequest(),
                "",
                null,
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("请求格口地址响应失败", e);
                    }
                }
        );
        // Same COMPLETED check as the other methods: a non-completed task raises RcsException
        // carrying the data text.
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("请求格口地址失败：" + responseDto.getData());
        }
        try {
            // A response body that is not valid JSON for this shape raises RcsException. Unknown
            // fields are ignored because of the mapper setting.
            return objectMapper.readValue(responseDto.getData(), new TypeReference<UpstreamResDto<ChuteResDto>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化请求格口地址响应失败", e);
        }
    }

    /**
     * Reports a finished sort result. This is the only method that passes true as the fourth
     * httpReport argument; every other method passes false.
     */
    @Override
    public UpstreamResDto<Boolean> sortReport(SortReportReqDto sortReportReqDto) {
        String data = null;
        try {
            data = objectMapper.writeValueAsString(sortReportReqDto);
        } catch (JsonProcessingException e) {
            throw new RcsException("序列化分拣结果回传失败", e);
        }
        // Uses the sortReport URL and an empty request id. The upstream answers with a Boolean in
        // its data field.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.UPWARD.getCode(),
                BusinessTypeEnum.SORT_REPORT.getCode(),
                "分拣结果回传",
                true,
                data,
                getUpstreamConfig().getSortReport(),
                "",
                null,
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("分拣结果回传响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("分拣结果回传相应失败：" + responseDto.getData());
        }
        try {
            return objectMapper.readValue(responseDto.getData(), new TypeReference<UpstreamResDto<Boolean>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化分拣结果回传失败", e);
        }
    }

    /**
     * Reports chute state. The request id is taken from the DTO itself, so the caller decides how
     * the task is identified.
     */
    @Override
    public UpstreamResDto<Boolean> chuteStateReport(ChuteStateReqDto chuteStateReqDto) {
        String data = null;
        try {
            data = objectMapper.writeValueAsString(chuteStateReqDto);
        } catch (JsonProcessingException e) {
            throw new RcsException("序列化格口状态回传请求失败", e);
        }
        // A null id from getRequestId is passed through to httpReport as-is.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.UPWARD.getCode(),
                BusinessTypeEnum.CHUTE_STATUS.getCode(),
                "格口状态回传",
                false,
                data,
                getUpstreamConfig().getChuteStatus(),
                chuteStateReqDto.getRequestId(),
                null,
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("格口状态回传响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("格口状态回传响应失败：" + responseDto.getData());
        }
        // Parsed as UpstreamResDto<Boolean>, the same response shape used by sortReport, parcelSet
        // and equipmentStateChangeReport.
        try {
            return objectMapper.readValue(responseDto.getData(), new TypeReference<UpstreamResDto<Boolean>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化格口状态回传失败", e);
        }
    }

    /**
     * Requests a parcel set (bagging) from the upstream and, like chuteStateReport, uses the DTO's
     * own request id.
     */
    @Override
    public UpstreamResDto<Boolean> parcelSet(ParcelSetReqDto parcelSetReqDto) {
        String data = null;
        try {
            data = objectMapper.writeValueAsString(parcelSetReqDto);
        } catch (JsonProcessingException e) {
            throw new RcsException("序列化请求集包失败", e);
        }
        // The body is sent to the parcelSet URL with the default request built by httpReport.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.UPWARD.getCode(),
                BusinessTypeEnum.PARCEL_SET.getCode(),
                "请求集包",
                false,
                data,
                getUpstreamConfig().getParcelSet(),
                parcelSetReqDto.getRequestId(),
                null,
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("请求集包响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("请求集包响应失败：" + responseDto.getData());
        }
        try {
            return objectMapper.readValue(responseDto.getData(), new TypeReference<UpstreamResDto<Boolean>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化请求集包失败", e);
        }
    }

    /**
     * Sends a batch of OCR requests as one JSON array and returns OcrResDto directly, without the
     * UpstreamResDto wrapper.
     */
    @Override
    public OcrResDto ocr(List<OcrReqDto> ocrReqDtoList) {
        String data = null;
        try {
            data = objectMapper.writeValueAsString(ocrReqDtoList);
        } catch (JsonProcessingException e) {
            throw new RcsException("序列化OCR请求失败", e);
        }
        // Alternate between the master and slave OCR endpoints on each call
        String url = "";
        // getAndSet reads the flag and clears it in one atomic step. Trace: the flag starts true,
        // so call 1 goes to master and leaves it false.
        if (requestOcrMaster.getAndSet(false)) {
            url = getUpstreamConfig().getOcrMaster();
        } else {
            // Call 2 finds false, so it uses the slave URL and the next line sets the flag back to
            // true, which sends call 3 to master again.
            url = getUpstreamConfig().getOcrSlave();
            requestOcrMaster.set(true);
        }
        // The chosen URL is passed directly here, and there is no retry on the other endpoint if
        // this one fails.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.UPWARD.getCode(),
                BusinessTypeEnum.OCR.getCode(),
                "OCR识别",
                false,
                data,
                url,
                "",
                null,
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("OCR识别响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("OCR识别响应失败：" + responseDto.getData());
        }
        try {
            // The body is read as a bare OcrResDto, so the upstream OCR response is expected
            // without the common wrapper.
            return objectMapper.readValue(responseDto.getData(), new TypeReference<OcrResDto>() {
            });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化OCR识别失败", e);
        }
    }

    /**
     * Reports a change in equipment state to the equipmentStatusReport URL, using the DTO's
     * request id.
     */
    @Override
    public UpstreamResDto<Boolean> equipmentStateChangeReport(EquipmentStateReportDto equipmentStateReportDto) {
        String data = null;
        try {
            data = objectMapper.writeValueAsString(equipmentStateReportDto);
        } catch (JsonProcessingException e) {
            throw new RcsException("序列化上报设备状态失败", e);
        }
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.UPWARD.getCode(),
                BusinessTypeEnum.EQUIPMENT_STATE_REPORT.getCode(),
                "设备状态上报",
                false,
                data,
                getUpstreamConfig().getEquipmentStatusReport(),
                equipmentStateReportDto.getRequestId(),
                null,
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("请求设备状态上报响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("请求设备状态上报响应失败：" + responseDto.getData());
        }
        try {
            return objectMapper.readValue(responseDto.getData(), new TypeReference<UpstreamResDto<Boolean>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化设备状态上报失败", e);
        }
    }

    /**
     * Pulls the current state of all chutes. Like getSortConfig, it uses a GET with a generated
     * requestId query parameter and no body.
     */
    @Override
    public UpstreamResDto<List<ChuteStateDto>> chuteStateSync() {
        String requestId = RequestIdGenerator.generateRequestId();
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.DOWNWARD.getCode(),
                BusinessTypeEnum.CHUTE_STATE_SYNC.getCode(),
                "格口状态同步",
                false,
                null,
                getUpstreamConfig().getChuteStateSync(),
                requestId,
                request -> {
                    // Appends requestId to the chuteStateSync URL so the upstream can match the
                    // call to the id passed to httpReport.
                    HttpUrl newUrl = request.url().newBuilder().addQueryParameter("requestId", requestId).build();
                    return request.newBuilder().url(newUrl).get().build();
                },
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("格口状态同步响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("格口状态同步响应失败：" + responseDto.getData());
        }
        try {
            // The data field is read as a list of ChuteStateDto. An empty JSON array gives an
            // empty list.
            return objectMapper.readValue(responseDto.getData(),
                    new TypeReference<UpstreamResDto<List<ChuteStateDto>>>() {
                    });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化格口状态同步失败", e);
        }
    }

    /**
     * Logs in to the upstream with the serialized credentials DTO and returns the result with a
     * session cookie attached when one is found.
     */
    @Override
    public UpstreamResDto<LoginResDto> login(LoginReqDto loginReqDto) {
        String requestId = RequestIdGenerator.generateRequestId();
        String data = null;
        try {
            // Credentials are serialized before the call, so a serialization failure stops the
            // login before any request is made.
            data = objectMapper.writeValueAsString(loginReqDto);
        } catch (JsonProcessingException e) {
            throw new RcsException("序列化上报设备状态失败", e);
        }
        // Recorded as a DOWNWARD task even though a body is sent. No rewriter is given, so the
        // default request carries the JSON.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.DOWNWARD.getCode(),
                BusinessTypeEnum.LOGIN.getCode(),
                "登录",
                false,
                data,
                getUpstreamConfig().getLogin(),
                requestId,
                null,
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("登录上游响应失败", e);
                    }
                }
        );
        // A failed login task throws here before any header parsing, so the cookie is only
        // extracted from completed responses.
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("登录响应失败：" + responseDto.getData());
        }
        try {
            // The body is parsed first because the cookie is stored on the parsed data object.
            UpstreamResDto<LoginResDto> loginResDtoUpstreamResDto = objectMapper.readValue(responseDto.getData(),
                    new TypeReference<UpstreamResDto<LoginResDto>>() {
                    });
            // Take the session cookie from the Set-Cookie response headers
            if (!responseDto.getHeaders().isEmpty()) {
                // Headers map a name to its list of values, since Set-Cookie can appear several
                // times in one response.
                responseDto.getHeaders().forEach((k, v) -> {
                    // The match uses equals, so it is case-sensitive: only a key spelled exactly
                    // "Set-Cookie" is examined.
                    if (k.equals("Set-Cookie")) {
                        for (String s : v) {
                            // Every value containing "SESSION" overwrites the cookie, so if there
                            // are several the last one wins. When data is null, no cookie is
                            // stored and the result is returned without one.
                            if (s.contains("SESSION") && loginResDtoUpstreamResDto.getData() != null) {
                                loginResDtoUpstreamResDto.getData().setCookie(s);
                            }
                        }
                    }
                });
            }
            // The whole Set-Cookie value, including any attributes such as Path, is what setCookie
            // receives.
            return loginResDtoUpstreamResDto;
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化登录结果失败", e);
        }
    }

    /**
     * Logs out the session identified by the given cookie string, using a GET request with no
     * body.
     */
    @Override
    public UpstreamResDto<Void> logout(String cookie) {
        String requestId = RequestIdGenerator.generateRequestId();
        // No query parameter is added. The request id is only passed to httpReport.
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.DOWNWARD.getCode(),
                BusinessTypeEnum.LOGOUT.getCode(),
                "登出",
                false,
                null,
                getUpstreamConfig().getLogout(),
                requestId,
                request -> {
                    // The cookie argument is sent unchanged as the value of the Cookie header.
                    return request.newBuilder().addHeader("Cookie", cookie).get().build();
                },
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("登出响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("登出响应失败：" + responseDto.getData());
        }
        try {
            // Parsed with a Void payload type because only the status fields of the wrapper are
            // used.
            return objectMapper.readValue(responseDto.getData(), new TypeReference<UpstreamResDto<Void>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化登出失败", e);
        }
    }

    /**
     * Fetches the menu for the session in the given cookie. Each entry is kept as a raw JsonNode
     * instead of being mapped to a DTO.
     */
    @Override
    public UpstreamResDto<List<JsonNode>> menu(String cookie) {
        String requestId = RequestIdGenerator.generateRequestId();
        CommunicationTaskResponseDto responseDto = communicationTaskService.httpReport(
                TaskTypeEnum.DOWNWARD.getCode(),
                BusinessTypeEnum.MENU.getCode(),
                "菜单",
                false,
                null,
                getUpstreamConfig().getMenu(),
                requestId,
                request -> {
                    // Same cookie handling as logout: the string is added as the Cookie header and
                    // the request is forced to GET.
                    return request.newBuilder().addHeader("Cookie", cookie).get().build();
                },
                responseBody -> {
                    try {
                        return responseBody.string();
                    } catch (Exception e) {
                        throw new RcsException("菜单响应失败", e);
                    }
                }
        );
        if (!(Objects.equals(responseDto.getStatus(), TaskStateEnum.COMPLETED.getCode()))) {
            throw new RcsException("菜单响应失败：" + responseDto.getData());
        }
        try {
            // JsonNode entries accept any JSON structure, so menu items with differing shapes all
            // parse without error.
            return objectMapper.readValue(responseDto.getData(),
                    new TypeReference<UpstreamResDto<List<JsonNode>>>() {
                    });
        } catch (JsonProcessingException e) {
            throw new RcsException("反序列化菜单失败", e);
        }
    }

    /**
     * Lazy accessor used by every public method to read endpoint URLs.
     */
    private UpstreamUrlDto getUpstreamConfig() {
        // The check is not synchronized, so concurrent first calls may each load the config. The
        // last assignment is the one kept.
        if (upstreamUrlDto == null) {
            // Reads the "upstream_api" system config and maps it to UpstreamUrlDto. If getConfig
            // returns null, the next call tries again.
            upstreamUrlDto = systemConfigService.getConfig("upstream_api", new TypeReference<UpstreamUrlDto>() {
            });
        }
        // Once a non-null value is cached, later config changes are not seen by this bean.
        return upstreamUrlDto;
    }
}
