/*
 * Exposes REST endpoints under rcs/api/v1/communication_task for retrying a single communication
 * task and paging through tasks. Retry loads the task by id through the service, then passes that
 * entity back to the service's httpRetry. Paging wraps the query-string parameters in a Query and
 * returns the service's page through Response.from.
 */
package com.velreto.rcs.web;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velreto.rcs.domain.communication.entity.CommunicationTaskEntity;
import com.velreto.rcs.domain.communication.service.CommunicationTaskService;
import com.velreto.rcs.framework.exception.RcsException;
import com.velreto.rcs.framework.web.Query;
import com.velreto.rcs.framework.web.Response;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "通信任务", description = "通信任务相关接口")
@RestController
@RequestMapping("rcs/api/v1/communication_task")
public class CommunicationTaskController {

    @Resource
    private CommunicationTaskService communicationTaskService;

    /**
     * Exceptions never leave this method. Success returns Response.success(). An RcsException
     * returns its own message as the error text. Any other exception returns the fixed code string
     * system_error_message_code, so the client does not see internal details.
     */
    @PatchMapping("retry/{id}")
    @Operation(summary = "任务重试接口")
    public Response<Void> retry(@PathVariable Long id) {
        try {
            // getById runs first, and its result, the task entity, is handed straight to
            // httpRetry.
            communicationTaskService.httpRetry(communicationTaskService.getById(id));
            return Response.success();
        } catch (RcsException rcsException) {
            return Response.error(rcsException.getMessage());
        } catch (Exception e) {
            return Response.error("system_error_message_code");
        }
    }

    @Operation(summary = "分页列表")
    @GetMapping("page")
    public Response<IPage<CommunicationTaskEntity>> page(@RequestParam Map<String, Object> params) {
        // Query reads paging and filter settings from the raw parameter map, as the chute page
        // endpoint does.
        Query<CommunicationTaskEntity> query = new Query<>(params);
        IPage<CommunicationTaskEntity> result = communicationTaskService.findPage(query);
        return Response.from(result);
    }

}
