package com.velreto.rcs.domain.dispatch.service;

import com.velreto.rcs.domain.upstream.dto.req.PrintReqDto;

/**
 * 对外的命令类接口
 *
 */
public interface CarouselCommandService {

    /**
     * 打印接口
     *
     * @param printReqDto 打印请求参数dto
     */
    void print(PrintReqDto printReqDto);
}
