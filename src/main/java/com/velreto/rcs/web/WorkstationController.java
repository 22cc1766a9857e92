/*
 * Serves workstation HTTP endpoints under rcs/api/v1/workstation and hands the work to
 * WorkstationService, the system cache and SystemConfigService. The commit, cancel and login
 * handlers return an RcsException's message to the caller as the error text. Every try block turns
 * any other exception into a logged stack trace and the generic system_error_message_code. The
 * paging handler has no try block, so its exceptions go to the framework. Reading the current
 * manual input re-pushes it over the websocket instead of returning it in the body.
 */
package com.velreto.rcs.web;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.domain.upstream.dto.req.LoginReqDto;
import com.velreto.rcs.domain.workstation.dto.ManualInputDto;
import com.velreto.rcs.domain.workstation.entity.WorkstationEntity;
import com.velreto.rcs.domain.workstation.service.WorkstationService;
import com.velreto.rcs.framework.cache.SystemCacheServiceImpl;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.web.Query;
import com.velreto.rcs.framework.web.Response;
import com.velreto.rcs.framework.websocket.WebsocketMessage;
import com.velreto.rcs.framework.websocket.WsManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "工作站", description = "工作站相关接口")
@RestController
@RequestMapping("rcs/api/v1/workstation")
public class WorkstationController {
    private static final Logger log = LoggerFactory.getLogger(WorkstationController.class);
    @Resource
    private WorkstationService workstationService;
    @Resource
    private SystemCacheServiceImpl systemCacheService;
    @Resource
    private SystemConfigService systemConfigService;

    @Operation(summary = "工作站人工输入提交")
    @PostMapping("/manual_input_commit")
    public Response<Void> manualInputCommit(@RequestBody ManualInputDto manualInputDto) {
        try {
            workstationService.manualInputCommit(manualInputDto);
            return Response.success();
        } catch (RcsException rcsException) {
            // Business failures are logged with the workstation and task numbers, and the
            // exception message becomes the error text.
            log.error("人工输入包裹信息提交异常 工作站号：{} 任务号：{} 错误原因：{}",
                    manualInputDto.getWorkstationNo(),
                    manualInputDto.getTaskId(),
                    rcsException.getMessage());
            return Response.error(rcsException.getMessage());
        } catch (Exception e) {
            log.error("人工输入包裹信息提交异常!", e);
            return Response.error("system_error_message_code");
        }
    }

    @Operation(summary = "工作站分页列表")
    @GetMapping("/page")
    public Response<IPage<WorkstationEntity>> page(
            @RequestParam Map<String, Object> params) {
        // All request parameters go unfiltered into Query, which builds the page request passed to
        // the service.
        Query<WorkstationEntity> query = new Query<>(params);
        IPage<WorkstationEntity> result = workstationService.findPage(query);
        return Response.from(result);
    }

    @Operation(summary = "人工输入-取消上包")
    @PutMapping("/manual_input_cancel/{workstationNo}")
    public Response<Void> manualInputCancel(@PathVariable String workstationNo) {
        try {
            workstationService.manualInputCancel(workstationNo);
            return Response.success();
        } catch (RcsException rcsException) {
            log.error("人工输入-取消上包异常 工作站号：{} 错误原因：{}", workstationNo, rcsException.getMessage());
            return Response.error(rcsException.getMessage());
        } catch (Exception e) {
            log.error("人工输入-取消上包异常!", e);
            return Response.error("system_error_message_code");
        }
    }

    @Operation(summary = "获取分拣配置")
    @GetMapping("/sorting_config")
    public Response<Void> getSortingConfig() {
        try {
            // The service result is not passed back; the caller learns only whether the call
            // threw.
            workstationService.getSortingConfig();
            return Response.success();
        } catch (Exception e) {
            log.error("获取分拣配置异常!", e);
            return Response.error("system_error_message_code");
        }
    }

    @Operation(summary = "获取当前工作站人工输入信息")
    @GetMapping("/get_manual_input_info/{workstationNo}")
    public Response<Void> getManualInputInfo(@PathVariable String workstationNo) {
        try {
            // The cache key is workstation_inputting_ followed by the path number. When nothing is
            // cached, no message is sent and the call still succeeds. When a DTO is found, the
            // message is addressed with the workstation number stored in it, not the path value.
            ManualInputDto manualInputDto = systemCacheService.get("workstation_inputting_" + workstationNo, ManualInputDto.class);
            if (null != manualInputDto) {
                WsManager.send(WebsocketMessage.builder().workstationNo(manualInputDto.getWorkstationNo()).type("MANUAL_INPUT").payload(manualInputDto).build());
            }
            return Response.success();
        } catch (Exception e) {
            log.error("获取当前工作站人工输入信息异常!", e);
            return Response.error("system_error_message_code");
        }
    }

    @Operation(summary = "获取最大阈值")
    @GetMapping("/get_max_threshold")
    public Response<Map<String, Object>> getMaxThreshold() {
        try {
            // Reads the system_config entry as a generic map. The anonymous TypeReference subclass
            // keeps the map's type arguments for deserialization.
            Map<String, Object> maxThreshold = systemConfigService.getConfig("system_config", new TypeReference<Map<String, Object>>() {
            });
            return Response.from(maxThreshold);
        } catch (Exception e) {
            log.error("获取最大阈值异常!", e);
            return Response.error("system_error_message_code");
        }
    }

    @Operation(summary = "登录")
    @PostMapping("/login")
    public Response<Void> login(@RequestBody LoginReqDto loginReqDto) {
        try {
            workstationService.login(loginReqDto);
            return Response.success();
        } catch (RcsException rcsException) {
            // An RcsException from login is returned without logging, unlike the commit and cancel
            // handlers.
            return Response.error(rcsException.getMessage());
        } catch (Exception e) {
            log.error("登录异常!", e);
            return Response.error("system_error_message_code");
        }
    }

}
