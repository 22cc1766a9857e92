package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 工作站登录 - 请求 DTO
 */
@Data
public class LoginReqDto {

    /** 工作站号 */
    private String workstationNo;
}
