package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * 包裹放行事件（木马指令 91）
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@ToString
public class AsyncPassThrough extends AsyncEvent {

    /**
     * 工作站号
     */
    private String workstationNo;

    /**
     * RCS任务号
     */
    private Long taskId;

    /**
     * 申请ID
     */
    private Long applyId;

    /**
     * 放行许可 0放行
     */
    private Integer pass;

}
