/*
 * Provides the REST endpoints under rcs/api/v1/system_config for listing and saving system
 * configuration. The page endpoint turns the raw request parameters into a Query, asks
 * SystemConfigService for one page of entities and wraps it in a Response. The commit endpoint
 * copies the posted entity into a SystemConfigDto before passing it to the same service for save
 * or update.
 */
package com.velreto.rcs.web;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velreto.rcs.domain.system.config.dto.SystemConfigDto;
import com.velreto.rcs.domain.system.config.entity.SystemConfigEntity;
import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.framework.web.Query;
import com.velreto.rcs.framework.web.Response;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统配置相关接口
 * @package com.velreto.rcs.web
 */
@Tag(name = "系统配置", description = "系统配置相关接口")
@RestController
@RequestMapping("rcs/api/v1/system_config")
public class SystemConfigController {

    @Resource
    private SystemConfigService systemConfigService;

    /**
     * 分页列表
     * @param params 参数
     * @return 分页列表
     */
    @Operation(summary = "分页列表")
    @GetMapping("/page")
    public Response<IPage<SystemConfigEntity>> page(@RequestParam Map<String, Object> params) {
        // Every query-string parameter arrives in one map and is passed on unchanged, so paging
        // and filter keys are read by Query, not here.
        Query<SystemConfigEntity> query = new Query<>(params);
        IPage<SystemConfigEntity> page = this.systemConfigService.findPage(query);
        return Response.from(page);
    }

    /**
     * 提交系统配置信息
     * @param systemConfigEntity 系统配置信息
     * @return Response<Void>
     */
    @Operation(summary = "保存或更新")
    @PostMapping("/commit")
    public Response<Void> commit(@RequestBody SystemConfigEntity systemConfigEntity) {
        // BeanUtil.copyProperties creates a new SystemConfigDto and fills it from same-named
        // entity properties, so the service never receives the request object itself.
        try {
            //保存或更新
            this.systemConfigService.commit(BeanUtil.copyProperties(systemConfigEntity, SystemConfigDto.class));
            return Response.success();
        } catch (Exception e) {
            // Any exception from the copy or the service becomes this fixed message code, so the
            // caller never sees the exception detail.
            return Response.error("system_error_message_code");
        }
    }
}
