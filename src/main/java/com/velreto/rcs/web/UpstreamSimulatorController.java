/*
 * Answers the upstream sort-system endpoints under sort/ with hard-coded UpstreamResDto responses,
 * so configuration and chute states can be fetched without a live upstream. Both methods build
 * fresh objects on each call and share no state. Every response has success true, code 200 and an
 * empty error message.
 */
package com.velreto.rcs.web;

import com.velreto.rcs.domain.dispatch.enums.WorkModeEnum;
import com.velreto.rcs.domain.upstream.dto.req.ChuteStateSyncReq;
import com.velreto.rcs.domain.upstream.dto.res.ChuteStateDto;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "模拟器接口", description = "模拟器接口")
@RestController
@RequestMapping("sort/")
public class UpstreamSimulatorController {

    @Operation(summary = "获取分拣配置")
    @GetMapping("/sync_config")
    public UpstreamResDto<SortConfigResDto> getSortingConfig() {
        SortConfigResDto sortConfigResDto = new SortConfigResDto();
        sortConfigResDto.setSortMode("Tracked");
        sortConfigResDto.setWorkMode(WorkModeEnum.TRACKED.getCode());
        sortConfigResDto.setMaxCycle(10);
        sortConfigResDto.setExceptionChutes(new ArrayList<>());
        UpstreamResDto<SortConfigResDto> upstreamResDto = new UpstreamResDto<>();
        upstreamResDto.setSuccess(true);
        upstreamResDto.setData(sortConfigResDto);
        upstreamResDto.setCode(200);
        upstreamResDto.setErrMsg("");
        return upstreamResDto;
    }

    @Operation(summary = "格口状态同步")
    @GetMapping("/chute_sync")
    public UpstreamResDto<List<ChuteStateDto>> chuteSync(ChuteStateSyncReq chuteStateSyncReq) {
        UpstreamResDto<List<ChuteStateDto>> upstreamResDto = new UpstreamResDto<>();
        List<ChuteStateDto> chuteStates = new ArrayList<>();
        // Builds 600 chutes coded "1" through "600", each with status unlock and consolidation
        // true, whatever the request parameters hold.
        for (int i = 1; i <= 600; i++) {
            ChuteStateDto chuteStateDto = new ChuteStateDto();
            chuteStateDto.setChuteCode(String.valueOf(i));
            chuteStateDto.setHasConsolidation(true);
            chuteStateDto.setStatus("unlock");
            chuteStates.add(chuteStateDto);
        }
        upstreamResDto.setData(chuteStates);
        upstreamResDto.setSuccess(true);
        upstreamResDto.setCode(200);
        upstreamResDto.setErrMsg("");
        return upstreamResDto;
    }
}
