package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 上行接口 - 格口状态回传 - 请求 DTO
 */
@Data
public class ChuteStateReqDto {

    /** 请求 id */
    private String requestId;

    /** 格口编码 */
    private String chuteCode;

    /** 格口状态 */
    private Integer status;

    /** 渠道 */
    private String channel;
}
