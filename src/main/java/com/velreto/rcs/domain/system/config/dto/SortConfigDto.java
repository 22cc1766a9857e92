/*
 * Carries a sorting configuration: a request id, a maximum cycle count, the sort mode and work
 * mode as plain strings, and a list of exception chutes.
 */
package com.velreto.rcs.domain.system.config.dto;

import com.velreto.rcs.domain.upstream.dto.res.ExceptionChuteDto;

import java.util.List;

import lombok.Data;

@Data
public class SortConfigDto {

    private String requestId;

    /**
     * 最大循环次数
     */
    private Integer maxCycle;

    /**
     * 分拣模式
     */
    private String sortMode;

    /**
     * 工作模式
     */
    private String workMode;

    /**
     * 异常口岸集合
     */
    private List<ExceptionChuteDto> exceptionChutes;

}
