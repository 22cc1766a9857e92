/*
 * Exposes a paged listing of warning entities at rcs/api/v1/warning/page. It follows the same path
 * as the system configuration listing: raw request parameters become a Query,
 * WarningService.findPage loads the page and the result is wrapped in a Response.
 */
package com.velreto.rcs.web;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velreto.rcs.domain.warning.entity.WarningEntity;
import com.velreto.rcs.domain.warning.service.WarningService;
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

/**
 * 告警信息相关接口
 * @package com.velreto.rcs.web
 */
@Tag(name = "告警信息", description = "告警信息相关接口")
@RestController
@RequestMapping("rcs/api/v1/warning")
public class WaringController {

    @Resource
    private WarningService warningService;

    /**
     * 分页列表
     * @param params 参数
     * @return 分页列表
     */
    @Operation(summary = "告警信息分页列表")
    @GetMapping("/page")
    public Response<IPage<WarningEntity>> page(@RequestParam Map<String, Object> params) {
        // No try block surrounds these calls, so an exception from the service is left to Spring's
        // handling instead of becoming an error Response.
        Query<WarningEntity> query = new Query<>(params);
        IPage<WarningEntity> page = this.warningService.findPage(query);
        return Response.from(page);
    }
}
