package com.velreto.rcs.domain.upstream.dto.res;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * @Description: 上游接口 - 格口状态同步 - 格口状态 DTO
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChuteStateDto {

    /** 格口编码 */
    private String chuteCode;

    /** 是否已有合单 */
    private Boolean hasConsolidation;

    /** 锁定状态 lock-锁定 unlock-未锁 */
    private String status;
}
