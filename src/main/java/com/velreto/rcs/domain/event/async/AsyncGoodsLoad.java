package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 商品装载事件（木马上报 20）
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncGoodsLoad extends AsyncEvent {

    /**
     * 工作站号
     */
    private String workstationNo;

    /**
     * RCS任务号
     */
    private Long taskId;

    /**
     * 运输车编码
     */
    private String vehicleNo;

    /**
     * 逻辑号
     */
    private String logicNo;

}
