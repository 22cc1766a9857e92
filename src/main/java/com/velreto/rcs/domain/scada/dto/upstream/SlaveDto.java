/*
 * Wraps a list of slave-station entries, each giving number, IP, port and a boxed mode that may be
 * null.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import java.util.List;
import lombok.Data;

/**
 * 从站信息 DTO
 */
@Data
public class SlaveDto {

  /** 从站列表 */
  private List<SlaveInfo> slaveList;

  @Data
  public static class SlaveInfo {
    /** 从站编号 */
    private String slaveNo;

    /** ip地址 */
    private String ip;

    /** 状态 */
    private Integer slaveMode;

    /** 端口 */
    private String port;
  }
}
