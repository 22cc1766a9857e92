package com.velreto.rcs.domain.scada.dto.upstream;

import lombok.Data;

/**
 * 报警信息 DTO
 */
@Data
public class AlarmDto {

  /** 报警等级 */
  private String level;

  /** 报警类型 */
  private Integer type;

  /** 错误码 */
  private String errorCode;

  /** 报警来源 */
  private String sourceName;

  /** 开始时间 yyyyMMddHHmmss */
  private String startTime;

  /** 报警描述 */
  private String description;
}
