/*
 * Maps Chinese device-type labels to fixed error-code prefixes through a static lookup table
 * filled once at class load.
 */
package com.velreto.rcs.domain.scada.dto.upstream;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeMapping {
  /**
   * Written only by the static initializer below.
   */
  private static final Map<String, String> CODE_MAP = new HashMap<>();

  static {
    CODE_MAP.put("小车控制器", "C01");
    CODE_MAP.put("分拣小车", "D02");
    CODE_MAP.put("分拣系统", "D11");
    CODE_MAP.put("分拣主环驱动", "D20");
    CODE_MAP.put("供包台", "D31");
    CODE_MAP.put("变频器柜", "bpq1");
    CODE_MAP.put("输送线", "DC000");
    CODE_MAP.put("摆轮", "DB000");
    CODE_MAP.put("单件分离", "DS015");
    CODE_MAP.put("DWS", "DW000");
    CODE_MAP.put("从站", "B01");
    CODE_MAP.put("分拣区域急停", "S52");
  }

  /**
   * Exact-match lookup, so any unlisted or null type returns "UNKNOWN".
   */
  public static String getCode(String deviceType) {
    return CODE_MAP.getOrDefault(deviceType, "UNKNOWN");
  }
}
