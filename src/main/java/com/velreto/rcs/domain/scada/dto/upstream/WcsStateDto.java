package com.velreto.rcs.domain.scada.dto.upstream;

import lombok.Data;

/**
 * WCS连接状态 DTO
 */
@Data
public class WcsStateDto {

  /** WCS地址 */
  private String wcsUrl;

  /** 连接状态 */
  private int state;
}
