package com.velreto.rcs.domain.scada.dto.upstream;

import lombok.Data;

/**
 * SCADA 接口响应
 */
@Data
public class Response<T> {

  /** 是否成功 */
  private Boolean success;

  /** 响应码 */
  private Integer code;

  /** 错误信息 */
  private String errMsg;

  /** 响应数据 */
  private T payload;
}
