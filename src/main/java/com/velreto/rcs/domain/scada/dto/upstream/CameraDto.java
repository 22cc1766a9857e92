/*
 * Camera status payload sent upstream. It is a list of cameras, each with its number, type, mode,
 * the time spent in its current state in milliseconds, and its IP address and port.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import java.util.List;
import lombok.Data;

/**
 * 相机信息 DTO
 */
@Data
public class CameraDto {

  /** 相机列表 */
  private List<CameraInfo> bcrList;

  @Data
  public static class CameraInfo {
    /** 相机编号 */
    private String bcrNo;

    /** 相机类型 */
    private Integer type;

    /** 相机状态 */
    private Integer bcrMode;

    /** 当前状态持续时间（毫秒） */
    private Long duration;

    /** ip地址 */
    private String ip;

    /** 端口 */
    private String port;
  }
}
