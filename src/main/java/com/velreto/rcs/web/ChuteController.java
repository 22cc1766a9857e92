/*
 * Exposes read-only REST endpoints under rcs/api/v1/chute. Each endpoint hands its work to
 * ChuteService and wraps the result with Response.from. One returns a paged chute list built from
 * query-string parameters; the other returns every chute group, with no paging.
 */
package com.velreto.rcs.web;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;
import com.velreto.rcs.domain.chute.service.ChuteService;
import com.velreto.rcs.framework.web.Query;
import com.velreto.rcs.framework.web.Response;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "格口", description = "格口相关接口")
@RestController
@RequestMapping("rcs/api/v1/chute")
public class ChuteController {

    @Resource
    private ChuteService chuteService;

    @Operation(summary = "分页列表")
    @GetMapping("/page")
    public Response<IPage<ChuteEntity>> page(@RequestParam Map<String, Object> params) {
        // Every query-string parameter is passed through as a map, and Query decides which keys
        // drive paging and filtering.
        Query<ChuteEntity> query = new Query<>(params);
        IPage<ChuteEntity> result = chuteService.findPage(query);
        return Response.from(result);
    }

    @Operation(summary = "格口组列表")
    @GetMapping("/chute_group_list")
    public Response<List<ChuteGroupEntity>> listChuteGroup() {
        // Takes no parameters and returns the group list from the service as it is.
        List<ChuteGroupEntity> result = chuteService.listChuteGroup();
        return Response.from(result);
    }

}
