package com.velreto.rcs.domain.upstream.dto.req;

import lombok.Data;

/**
 * @Description: 运行状态变更请求 DTO 类
 */
@Data
public class EquipmentStartReqDto {

    /** 请求 id */
    private String requestId;

    /**
     * 操作类型 :continuous-连续上件 stop-停止
     * 说明：连续上件-开始分拣作业，机器人装载集包分拣机空闲时，机器人立即生成分拣任务；
     *     停止-装载空闲停止分拣作业，机器人装载集包分拣机空闲时不会立即生成分拣任务，仍会处理装载集包分拣机上剩余的包裹。
     */
    private String operationType;
}
