/*
 * Serves the /sort endpoints, which answer in an UpstreamResDto envelope with a success flag,
 * numeric code, error message and data. sync_config passes the posted SortConfigResDto to
 * SystemConfigService.sortConfigSync and reports the outcome in that envelope. heartbeat uses no
 * service and always returns the success envelope. Success is signalled as code 1 with an empty
 * message and failure as code -1 with a fixed message code; data is null in every reply.
 */
package com.velreto.rcs.web;

import com.velreto.rcs.domain.system.config.service.SystemConfigService;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统配置相关接口
 * @package com.velreto.rcs.web
 */
@Tag(name = "系统配置", description = "系统配置相关接口")
@RestController
@RequestMapping("/sort")
public class SystemController {

    @Resource
    private SystemConfigService systemConfigService;

    /**
     * 系统配置同步
     * @param sortConfigResDto 配置信息
     * @return UpstreamResDto<Void>
     */
    @PostMapping("/sync_config")
    @Operation(summary = "同步系统配置")
    public UpstreamResDto<Void> configSync(@RequestBody SortConfigResDto sortConfigResDto) {
        // The envelope is created before the try so that the success and failure branches both
        // fill, and then return, the same instance.
        UpstreamResDto<Void> upstreamResDto = new UpstreamResDto<>();
        try {
            //系统配置同步
            this.systemConfigService.sortConfigSync(sortConfigResDto);

            // The success values here are the same ones heartbeat returns, so a caller can check
            // both replies in one way.
            upstreamResDto.setSuccess(true);
            upstreamResDto.setData(null);
            upstreamResDto.setCode(1);
            upstreamResDto.setErrMsg("");
        } catch (Exception e) {
            // The method still returns normally on failure, so the error shows only in these body
            // fields with code -1.
            upstreamResDto.setSuccess(false);
            upstreamResDto.setData(null);
            upstreamResDto.setCode(-1);
            upstreamResDto.setErrMsg("system_error_message_code");
        }
        return upstreamResDto;
    }

    /**
     * 系统心跳接口
     *
     * @return UpstreamResDto<Void>
     */
    @GetMapping("/heartbeat")
    @Operation(summary = "系统心跳接口")
    public UpstreamResDto<Void> heartbeat() {
        // No service or shared state is touched, so a reply only shows that the application is
        // answering requests.
        UpstreamResDto<Void> upstreamResDto = new UpstreamResDto<>();
        upstreamResDto.setSuccess(true);
        upstreamResDto.setData(null);
        upstreamResDto.setCode(1);
        upstreamResDto.setErrMsg("");
        return upstreamResDto;
    }

}
