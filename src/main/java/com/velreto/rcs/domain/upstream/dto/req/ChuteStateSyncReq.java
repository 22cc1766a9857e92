package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 格口状态同步 - 请求参数（GET 查询参数）
 */
@Data
public class ChuteStateSyncReq {

    /** 请求 id */
    private String requestId;
}
