package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 包裹置入请求 DTO
 */
@Data
public class ParcelSetReqDto {

    /** 请求 id */
    private String requestId;

    /**
     * 货格编号
     * 说明：通知机器人到agc区置入货格item_num的包裹
     */
    private String chuteCode;
}
