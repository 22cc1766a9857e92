package com.velreto.rcs.domain.scada.dto.upstream;

import lombok.Data;

/**
 * 分拣机控制请求（请求体当前未被读取）
 */
@Data
public class CarouselControl {
}
