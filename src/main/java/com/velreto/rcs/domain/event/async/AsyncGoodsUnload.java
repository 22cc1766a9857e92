package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 商品卸载事件（木马上报 10）
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncGoodsUnload extends AsyncEvent {

    /**
     * RCS任务号
     */
    private Long taskId;

    /**
     * 运输车编码
     */
    private String vehicleNo;

    /**
     * 流通圈数
     */
    private Integer circulationCount;

}
