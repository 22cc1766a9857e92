/*
 * Wraps a list of emergency-stop button entries; Lombok @Data generates getters, setters, equals
 * and toString.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import java.util.List;
import lombok.Data;

/**
 * 急停按钮信息 DTO
 */
@Data
public class EmergencyStopDto {

  /** 急停按钮数组 */
  private List<EmergencyStopInfo> buttonList;

  /**
   * Static nested, so entries exist without an outer instance.
   */
  @Data
  public static class EmergencyStopInfo {
    /** 按钮编号，如 E-Stop11 */
    private String buttonNo;

    /** 按钮模式 */
    private int buttonMode;

    /** 该按钮触发急停的时间 */
    private long emergencyStoppedTime;
  }
}
