package com.velreto.rcs.domain.upstream.dto.res;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * @Description: 上游接口 - 登录 - 响应 DTO
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResDto {

    /** 会话 cookie（取自响应头 Set-Cookie） */
    private String cookie;
}
