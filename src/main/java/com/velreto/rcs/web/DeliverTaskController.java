/*
 * REST endpoints for delivery tasks: a paged list of current tasks, a paged list of task history,
 * and a lookup of one task by parcel barcode. Each handler wraps the service result in Response.
 * For paging, every request parameter is collected into a map and handed to Query, which builds
 * the paging and filter criteria for the matching service's findPage.
 */
package com.velreto.rcs.web;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskEntity;
import com.velreto.rcs.domain.deliver.task.entity.DeliverTaskHistoryEntity;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskHistoryService;
import com.velreto.rcs.domain.deliver.task.service.DeliverTaskService;
import com.velreto.rcs.framework.web.Query;
import com.velreto.rcs.framework.web.Response;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "投递任务", description = "投递任务相关接口")
@RestController
@RequestMapping("rcs/api/v1/deliver_task")
public class DeliverTaskController {

    @Resource
    private DeliverTaskService deliverTaskService;

    @Resource
    private DeliverTaskHistoryService deliverTaskHistoryService;

    /**
     * All query-string parameters arrive in the map, so paging and filter keys are whatever Query
     * reads from it.
     */
    @Operation(summary = "任务分页列表")
    @GetMapping("/page")
    public Response<IPage<DeliverTaskEntity>> page(@RequestParam Map<String, Object> params) {
        Query<DeliverTaskEntity> query = new Query<>(params);
        IPage<DeliverTaskEntity> result = deliverTaskService.findPage(query);
        return Response.from(result);
    }

    /**
     * This path has no leading slash; Spring still joins it under the class-level mapping.
     */
    @Operation(summary = "分页列表-历史")
    @GetMapping("deliver_task_page_history")
    public Response<IPage<DeliverTaskHistoryEntity>> pageHistory(@RequestParam Map<String, Object> params) {
        // Same paging flow as the current-task list, but it reads from the history service and
        // history entity.
        Query<DeliverTaskHistoryEntity> query = new Query<>(params);
        IPage<DeliverTaskHistoryEntity> result = deliverTaskHistoryService.findPage(query);
        return Response.from(result);
    }

    /**
     * The barcode parameter is required; omitting it makes Spring reject the request before this
     * method runs.
     */
    @Operation(summary = "根据包裹条码查询任务")
    @GetMapping("/get_task_by_barcode")
    public Response<DeliverTaskHistoryEntity> getTaskByBarcode(@RequestParam String barcode) {
        // The current-task service is asked here, yet it returns a history entity, so callers get
        // the history shape.
        return Response.from(deliverTaskService.getTaskByBarcode(barcode));
    }

}
