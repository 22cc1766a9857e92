package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 上行接口 - 格口锁 - 请求 DTO
 */
@Data
public class ChuteLockReqDto {

    /** 请求 id */
    private String requestId;

    /** 货格编码 */
    private String chuteCode;

    /** 命令类型 0-锁定 1-取消锁定  */
    private Integer commandType;
}
