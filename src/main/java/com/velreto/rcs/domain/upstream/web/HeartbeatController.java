/*
 * Answers GET /heartbeat with a fixed success envelope so callers can check the service is
 * reachable; it reads no state and calls nothing else.
 */
package com.velreto.rcs.domain.upstream.web;

import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;

import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "心跳接口", description = "心跳接口")
@RestController
@RequestMapping("/")
public class HeartbeatController {


    @GetMapping(value = "/heartbeat")
    public UpstreamResDto<Boolean> heartbeat() {
        // A new envelope is built per request, so concurrent calls never share or mutate one
        // instance.
        UpstreamResDto<Boolean> upstreamResDto = new UpstreamResDto<>();
        upstreamResDto.setSuccess(true);
        upstreamResDto.setData(true);
        upstreamResDto.setCode(1);
        upstreamResDto.setErrMsg("");
        return upstreamResDto;
    }
}
