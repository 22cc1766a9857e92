package com.velreto.rcs.domain.upstream.dto.res;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * @Description: 上游接口通用响应 DTO（上游应答与本系统对上游的应答共用）
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpstreamResDto<T> {

    /** 是否成功 */
    private Boolean success;

    /** 响应码 */
    private Integer code;

    /** 错误信息 */
    private String errMsg;

    /** 响应数据 */
    private T data;
}
